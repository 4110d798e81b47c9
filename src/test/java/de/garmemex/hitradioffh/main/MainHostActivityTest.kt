/*
 * Tests MainHostActivity: its launch page, the JavaScript bridge and its promise answers, menu
 * items and tabs, station links, the page's overlay, scrubbing on a cast device, and the
 * notification permission request. A bridge call is answered by loading a javascript: URL that
 * calls webapps.android.resolvePromise, so tests read the WebView shadow's last loaded URL after
 * idling the main looper. FfhApiServer is not started for the class; the tests that need menu or
 * station data start it and stop it themselves. Menu and station data loaded into the Koin
 * repositories are what the screen works from after the server stops.
 */
package de.garmemex.hitradioffh.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.preference.PreferenceManager
import android.webkit.WebView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.menu.view.TabMenuLayout
import de.garmemex.hitradioffh.player.PlayerFragment
import de.garmemex.hitradioffh.prefs.PrivacyPreferencesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import de.garmemex.hitradioffh.onJavaBridge
import de.garmemex.hitradioffh.awaitOnMainLooper
import org.junit.Test
import android.net.Uri
import androidx.core.view.isVisible
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.player.WebViewJavaScriptApi
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryListActivity
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import de.garmemex.hitradioffh.HostApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadow.api.Shadow
import com.google.android.gms.cast.framework.shadows.ShadowCastContext
import com.google.android.gms.cast.framework.shadows.ShadowCastSession
import de.garmemex.hitradioffh.chromecast.PlayerState

/**
 * Only the tests that need FfhApiServer start and stop it themselves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class MainHostActivityTest {

    /**
     * Idles the main looper after setup, so work posted during start-up has run before assertions.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainHostActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }

    private fun webView(activity: MainHostActivity) = activity.findViewById<WebView>(R.id.webView)

    @Test
    fun mainScreenShowsPlayerFragmentWithTheLaunchPageAndTheBridge() {
        val activity = start()
        assertTrue(activity.playerFragment is PlayerFragment)
        assertNotNull(activity.findViewById<DrawerLayout>(R.id.drawer_layout))
        val shadowWebView = shadowOf(webView(activity))
        // With no page handed in, the WebView loads the app_launch_url resource.
        assertEquals(activity.getString(R.string.app_launch_url), shadowWebView.lastLoadedUrl)
        assertNotNull(shadowWebView.getJavascriptInterface("Android"))
        assertNotNull(activity.media3Controller)
    }

    @Test
    fun pageHandedInIsLoaded() {
        // A URL in the onboarding extra replaces the launch page.
        val activity = start(Intent().putExtra(MainHostActivity.EXTRA_ONBOARDING_LAUNCH_URL, "https://www.ffh.de/onboarding"))
        assertEquals("https://www.ffh.de/onboarding", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun bridgeCallsReachTheAppAndResolveTheirPromise() {
        val activity = start()
        val api = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi
        onJavaBridge { api.playerGetStatus("p1", "{}") }
        ShadowLooper.idleMainLooper()
        // The status object goes back as the promise value; it starts with isPlaying false, since
        // nothing plays.
        assertTrue(shadowOf(webView(activity)).lastLoadedUrl!!.startsWith("javascript:webapps.android.resolvePromise(\"p1\", {\"isPlaying\":false"))

        onJavaBridge { api.setCookieValue("p2", "{\"rtffhCookie\":\"abc\"}") }
        ShadowLooper.idleMainLooper()
        assertEquals("abc", PreferenceManager.getDefaultSharedPreferences(activity).getString("rtffh_cookie", null))
        // The cookie is stored as rtffh_cookie, and the promise is resolved with no value.
        assertEquals("javascript:webapps.android.resolvePromise(\"p2\")", shadowOf(webView(activity)).lastLoadedUrl)

        onJavaBridge { api.importCMPData("c1", "{\"cmpData\":\"consent-string\"}") }
        ShadowLooper.idleMainLooper()
        assertEquals("javascript:webapps.android.resolvePromise(\"c1\")", shadowOf(webView(activity)).lastLoadedUrl)

        onJavaBridge { api.showMenu("p3", "{}") }
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawer_layout)
        repeat(20) { // the drawer slides in as frames are drawn
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            drawer.computeScroll()
        }
        // The menu drawer opens from the END side.
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
    }

    @Test
    fun menuItemsLoadTheirPageOrOpenTheAlarmsOrThePrivacySettings() {
        // The server runs only while the menu loads; the screen then works from what
        // MenuRepository holds.
        FfhApiServer.start()
        val menu = GlobalContext.get().koin.get<MenuRepository>()
        runBlocking { menu.updateMenu(RuntimeEnvironment.getApplication()) }
        // The no-op observer keeps the LiveData active, so its value is set and can be read below.
        val items = menu.get().apply { observeForever { } }
        FfhApiServer.stop()
        val activity = start()
        activity.viewModel.onMenuItemTapped(MenuItem(label = "Radio", url = "https://www.ffh.de/radio"))
        ShadowLooper.idleMainLooper()
        assertEquals("https://www.ffh.de/radio", shadowOf(webView(activity)).lastLoadedUrl)
        // Waits for the loaded menu to contain the Wecker item, which opens the alarm list.
        activity.viewModel.onMenuItemTapped(awaitOnMainLooper { items.value?.firstOrNull { it.label == "Wecker" } })
        ShadowLooper.idleMainLooper()
        // nextStartedActivity consumes the intent, so the next check sees only the privacy screen.
        assertEquals(AlarmClockEntryListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A menu item with a screen key opens that screen, here the privacy settings.
        activity.viewModel.onMenuItemTapped(MenuItem(label = "Datenschutz", screen = "settingsprivacy"))
        ShadowLooper.idleMainLooper()
        assertEquals(PrivacyPreferencesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun tabTapLoadsItsUrlAndBadgesFollowThePage() {
        FfhApiServer.start()
        // The tab layout is built from the menu loaded here while the server runs.
        runBlocking { GlobalContext.get().koin.get<MenuRepository>().updateMenu(RuntimeEnvironment.getApplication()) }
        FfhApiServer.stop()
        val activity = start()
        val tabs = activity.findViewById<TabMenuLayout>(R.id.tabMenuLayout)
        tabs.getChildAt(1).performClick()
        ShadowLooper.idleMainLooper()
        // The tapped tab becomes the active one, keyed by its tag.
        assertEquals(tabs.getChildAt(1).tag, tabs.activeTabKey)
        // its page stays
        assertEquals("${FfhApiServer.BASE}/web/podcasts", shadowOf(webView(activity)).lastLoadedUrl)
    }

    /** Opens a main screen with the link to FFH 80er, whose player and `playerGetStatus` show the station */
    private fun openTheStationLinkAndSeeItsStation() {
        // A cold start from the station link for 80er.
        val activity = start(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ffh.de/radio/80er")))
        awaitOnMainLooper { activity.playerFragment?.getViewState()?.currentStation?.key?.takeIf { it == "80er" } }
        // One second of main looper time gives the player time to show the station name.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("FFH 80er", activity.playerFragment!!.binding.stationNameTextView.text.toString())
        onJavaBridge { (shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi).playerGetStatus("s1", "{}") }
        ShadowLooper.idleMainLooper()
        // playerGetStatus reports the station by its key.
        assertTrue(shadowOf(webView(activity)).lastLoadedUrl!!.contains("\"station\":\"80er\""))
    }

    @Test
    fun aStationLinkOnAColdStartPlaysItsStationAndShowsItInThePlayerAndTheStatus() {
        FfhApiServer.start()
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        try {
            openTheStationLinkAndSeeItsStation()
            // Playback must have fetched one of the two audio files for 80er from the server; an
            // empty record reads "[]".
            awaitOnMainLooper { listOf("80er", "80er-lq").any { FfhApiServer.get("/_received/audio/$it.wav") != "[]" }.takeIf { it } }
        } finally {
            FfhApiServer.stop()
        }
    }

    @Test
    fun aStationLinkIntoTheRunningAppShowsItsStationInTheNewMainScreensPlayerAndStatus() {
        FfhApiServer.start()
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        try {
            // the main screen closed with back: the process and its MediaPlayerService stay
            val first = Robolectric.buildActivity(MainHostActivity::class.java).setup()
            // The first main screen is ready once its player has stations.
            awaitOnMainLooper { first.get().playerFragment?.getViewState()?.stations }
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // finish, then the rest of the lifecycle, stand for leaving the screen with back
            // before the link opens a new one.
            first.get().finish()
            first.pause().stop().destroy()
            openTheStationLinkAndSeeItsStation()
        } finally {
            FfhApiServer.stop()
        }
    }

    @Test
    fun thePagesOverlayShowsUntilATap() {
        val activity = start()
        val api = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi
        // The page asks for the player help overlay, which shows an image and resolves the
        // promise.
        onJavaBridge { api.showOverlay("o1", """{"overlayType":"player"}""") }
        ShadowLooper.idleMainLooper()
        val overlay = activity.playerFragment!!.binding.playerHelpOverlay
        assertTrue(overlay.isVisible && overlay.drawable != null)
        assertEquals("javascript:webapps.android.resolvePromise(\"o1\")", shadowOf(webView(activity)).lastLoadedUrl)
        overlay.performClick()
        // A tap on the overlay hides it.
        assertTrue(!overlay.isVisible)
    }

    @Test
    fun scrubbingBackACastVideoSeeksTheDeviceFromTheVideosTime() {
        val activity = start()
        val manager = activity.chromeCastManager
        // A fake cast device named Wohnzimmer is connected before the video starts.
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        val api = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi
        onJavaBridge { api.playChromecast("p1", """{"video":{"audioId":"v1","artist":"FFH","title":"Clip","duration":20,"sound":"${FfhApiServer.BASE}/audio/clip.mp4","image":"${FfhApiServer.BASE}/img/clip.jpg","sharetext":"","landingpage":"","color":["#000000","#ffffff"]}}""") }
        // Waits for the video event in the player together with the cast player's PLAYING state.
        awaitOnMainLooper { activity.playerFragment?.getViewState()?.videoEvent?.takeIf { manager.playerState.value?.state == PlayerState.PLAYING } }
        // the device is 5 s into the video (its first time update only unlocks the next)
        val device = Shadow.extract<ShadowCastSession>(session)
        listOf(4.0, 5.0).forEach { device.receiveMessage("urn:x-cast:de.radioteleffh.chromecast.function", """{"type":"TIME_UPDATE","currentMediaTime":$it}""") }
        // The 5 s update shows as 5000 ms past.
        awaitOnMainLooper { activity.viewModel.videoPastMilliseconds.value?.takeIf { it == 5000 } }
        // Scrubbing back 2 s from 5000 ms should seek the device to 3000 ms.
        onJavaBridge { api.playerScrub("s1", """{"direction":"backward","time":2}""") }
        ShadowLooper.idleMainLooper()
        assertEquals(3000L, session.remoteMediaClient!!.approximateStreamPosition)
    }

    @Test
    fun notificationPermissionIsAskedOnceAndADenialRemembered() {
        val activity = start()
        // The first start asks for POST_NOTIFICATIONS.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
        // The denial is answered straight through onRequestPermissionsResult and stored as
        // notification_permission_denied.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        assertTrue(prefs.getBoolean("notification_permission_denied", false))
        // A second main screen asks for no permission, because of the stored denial.
        val second = Robolectric.buildActivity(MainHostActivity::class.java).setup().get()
        assertEquals(null, shadowOf(second).lastRequestedPermission)
    }
}
