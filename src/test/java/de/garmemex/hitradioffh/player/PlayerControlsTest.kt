package de.garmemex.hitradioffh.player

import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import android.preference.PreferenceManager
import org.junit.BeforeClass
import de.garmemex.hitradioffh.awaitOnMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import android.content.Intent
import com.google.android.gms.cast.framework.shadows.ShadowCastContext
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import org.junit.Assert.assertArrayEquals
import android.view.MotionEvent
import androidx.core.view.isVisible
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

// PlayerFragment's native controls on the main screen, against the FFH API stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class PlayerControlsTest {

    private fun <T : Any> await(done: () -> T?): T = awaitOnMainLooper(done = done)

    private fun start(): PlayerFragment {
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val activity = Robolectric.buildActivity(MainHostActivity::class.java).setup().get()
        return await { activity.playerFragment?.takeIf { it.isResumed } }
    }

    /** Plays through the activity's controller until the song the stream's ICY event names shows */
    private fun playUntilTheStreamsSongShows(fragment: PlayerFragment) {
        await { fragment.lifecycleActivity?.media3Controller }.play()
        await { fragment.binding.artistTextView.text.toString().takeIf { it == "Nena" } }
    }

    @Test
    fun theCarouselShowsTheStationsNowPlayingFollowsTheSessionAndASwipeSwitchesStation() {
        val fragment = start()
        val adapter = fragment.binding.viewPager.adapter as StationAdapter
        await { adapter.stations.takeIf { it.size == 3 } }
        assertEquals("HIT RADIO FFH", fragment.binding.stationNameTextView.text.toString())
        // the background takes the station's colours
        assertArrayEquals(intArrayOf(Color.parseColor("#003c8c"), Color.parseColor("#0a5ac8")),
            (fragment.binding.background.background as GradientDrawable).colors)
        // play follows the session, and so does the song of the stream's ICY event
        playUntilTheStreamsSongShows(fragment)
        assertEquals("99 Luftballons", fragment.binding.songTitleTextView.text.toString())
        assertEquals(1f, fragment.binding.playButton.progress, 0.05f)
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        // a swipe to the next page
        fragment.binding.viewPager.setCurrentItem(fragment.binding.viewPager.currentItem + 1, false)
        await { prefs.getString("last_station_key", null)?.takeIf { it == "80er" } }
        await { fragment.binding.stationNameTextView.text.toString().takeIf { it == "FFH 80er" } }
        val tracked = await { FfhApiServer.get("/_received/matomo.php").takeIf { it.contains("webradio_swipe") } }
        assertTrue(tracked, tracked.contains("\"e_n\": \"HIT RADIO FFH\""))
        assertEquals(IOLViewEvent.IOLViewEventType.Appeared, IOLSession.getSessionForType(IOLSessionType.SZM).loggedEvents.last().type)
    }

    @Test
    fun theFullPlayerShowsTheArtistImagesWhilePlayingUnlessOnlyAllowedOnWifi() {
        val fragment = start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        prefs.edit().putBoolean("slideShowOnlyInWLANEnabled", true).commit()
        fragment.binding.viewPagerOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        fragment.binding.viewPagerOverlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        await { fragment.binding.fullScreenPlayer.takeIf { it.isVisible } }
        playUntilTheStreamsSongShows(fragment)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        // not on wifi: no slideshow
        assertTrue(!fragment.binding.artistImageView.isVisible)
        prefs.edit().putBoolean("slideShowOnlyInWLANEnabled", false).commit()
        fragment.playerFragmentViewModel.emitViewState()
        await { fragment.binding.artistImageView.takeIf { it.isVisible } }
    }

    @Test
    fun overflowShareSendsTheSongToTheApiAndTheChooser() {
        val fragment = start()
        playUntilTheStreamsSongShows(fragment)
        fragment.binding.overflowInvisibleButton.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(R.id.menu_item_share))
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Nena - 99 Luftballons", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        await { FfhApiServer.get("/_received/share.json").takeIf { it.contains("\"station\": \"ffh\", \"songId\": \"4711\"") } }
    }

    @Test
    fun aPrerollShowsItsCountdownAndImageWhoseTapOpensItsLinkUntilItEnds() {
        val fragment = start()
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        // what MediaPlayerService hands over while the ad plays
        queue.adsWizzAd = runBlocking { fetchAdsWizzAd("${FfhApiServer.BASE}/vast.xml") }
        queue.prerollCountDownSeconds = 75
        await { fragment.binding.songTitleTextView.text.toString().takeIf { it.endsWith(" 1:15") } }
        assertTrue(fragment.binding.songTitleTextView.text.startsWith(fragment.getString(R.string.preroll_remaining_time_prefix)))
        val image = await { fragment.requireView().findViewById<android.view.View>(R.id.adsWizzImageView).takeIf { it.isVisible } }
        image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        image.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
        val tab = await { generateSequence { shadowOf(fragment.requireActivity()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } }
        assertEquals("${FfhApiServer.BASE}/web/preroll", tab.dataString)
        queue.adsWizzAd = null
        await { image.takeIf { !it.isVisible } }
    }

    @Test
    fun thePagesCastPlaysTheCurrentStationOnTheConnectedDevice() {
        val fragment = start()
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        (shadowOf(fragment.binding.webView).getJavascriptInterface("Android") as WebViewJavaScriptApi).playChromecast("p1", """{"audio":{}}""")
        val media = await { session.remoteMediaClient?.mediaInfo }
        assertEquals("ffh", media.customData!!.getJSONObject("data").getString("webradio"))
    }

    @Test
    fun thumbsUpSendsTheVoteAndShowsTheNotification() {
        val fragment = start()
        fragment.songMasterId = "m4711"
        fragment.songId = "4711"
        fragment.binding.thumbsUpButton.performClick()
        assertEquals(fragment.getString(R.string.voting_notification_like), fragment.binding.votingNotificationText.text.toString())
        await { FfhApiServer.get("/_received/vote.json").takeIf { it.contains("\"songId\": \"4711\"") } }
    }

    @Test
    fun heartAsksToLogInWhenLoggedOut() {
        val fragment = start()
        fragment.binding.heartButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(fragment.getString(R.string.bookmark_not_logged_in_message),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun heartLoggedInBookmarksTheSongAndFollowsIt() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("access_token", "example-access-token").putString("refresh_token", "example-refresh-token").commit()
        runBlocking { GlobalContext.get().koin.get<LoginRepository>().update() }
        val fragment = start()
        playUntilTheStreamsSongShows(fragment)
        fragment.binding.heartButton.performClick()
        assertEquals(fragment.getString(R.string.bookmark_added), fragment.binding.votingNotificationText.text.toString())
        await { FfhApiServer.get("/_received/bookmarks.json").takeIf { it.contains("\"bookmark\": \"4711-13711\"") } }
        assertTrue(fragment.playerFragmentViewModel.isBookmarked("4711", "13711"))
        assertEquals(R.drawable.ic_heart_filled, shadowOf(fragment.binding.heartButton.drawable).createdFromResId)
    }

    @Test
    fun sleepTimerChoiceStartsTheServicesTimer() {
        val fragment = start()
        fragment.chooseSleepTimer()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.getRecyclerView()
        val exactly = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY)
        list.measure(exactly, exactly)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val intent = generateSequence { app.nextStartedService }.first { it.getIntExtra("action", 0) == 1005 }
        assertEquals(MediaPlayerService::class.java.name, intent.component?.className)
        assertNotEquals(0, intent.getIntExtra("sleepTimerMinutes", 0))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
