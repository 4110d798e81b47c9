/*
 * Tests sign-in, sign-out, push messages, push tokens and app links on MainHostActivity and
 * MessagingService, with FfhApiServer answering API calls for the whole class. Login changes take
 * effect through workers on WorkManager threads, so waitUntil keeps the main looper running with a
 * 30 s limit. loginStatusChanged then looks for the intent they send to MediaPlayerService. The
 * logged-in user is read back from LoginRepository, and tokens from the default preferences. The
 * push test swaps the app's tracker for one that reports to a local HTTP server, so the tracked
 * notification tap can be read from the request query.
 */
package de.garmemex.hitradioffh.main

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.ExpandableListView
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.GamificationProgressView
import de.garmemex.hitradioffh.player.WebViewJavaScriptApi
import de.garmemex.hitradioffh.push.MessagingService
import de.garmemex.hitradioffh.tracking.EVENT_NOTIFICATION_OPEN
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import de.garmemex.hitradioffh.onJavaBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.matomo.sdk.Matomo
import org.matomo.sdk.TrackerBuilder
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Sign-in, sign-out, push messages and tokens, and app links, against the FFH stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class AccountsTest {
    /**
     * The Robolectric test application, shared by the preferences, the shadows and the package
     * manager calls below.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Blocks on LoginRepository.get() at every read; the tests expect null after a logout.
     */
    private val user get() = runBlocking { GlobalContext.get().koin.get<LoginRepository>().get() }

    /**
     * Defaults to an empty intent, a plain start without a link.
     */
    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(MainHostActivity::class.java, intent).setup().get()

    private fun webView(activity: MainHostActivity) = activity.findViewById<WebView>(R.id.webView)

    /**
     * Builds group 0's view anew on each call, with no view to reuse, so it shows the adapter's
     * current data; the adapter must already exist, or the !! throws.
     */
    private fun menuHeader(activity: MainHostActivity) =
        activity.adapter!!.getGroupView(0, false, null, activity.findViewById<ExpandableListView>(R.id.expandableListView))

    /** The workers run on WorkManager's threads; the main looper is given real time meanwhile. */
    private fun waitUntil(condition: () -> Boolean) {
        // Turns the boolean into a non-null value only when true, so awaitOnMainLooper keeps
        // polling while it is false.
        awaitOnMainLooper(seconds = 30) { condition().takeIf { it } }
    }

    /** A worker told MediaPlayerService that the login changed. */
    private fun loginStatusChanged() = generateSequence { shadowOf(app).nextStartedService }
        .any { it.getIntExtra("action", 0) == MediaPlayerService.ACTION_LOAD_STATIONS && it.getBooleanExtra("loginStatusChanged", false) }

    /**
     * Resolves the link as a browser would, with the BROWSABLE category; note that addCategory
     * changes the intent passed in. Returns the handling activity's class name, or null.
     */
    private fun resolves(intent: Intent) =
        app.packageManager.resolveActivity(intent.addCategory(Intent.CATEGORY_BROWSABLE), 0)?.activityInfo?.name

    @Test
    fun loginLinkStoresTheTokensRunsTheLoginAndTheMenuShowsTheUser() {
        // The push token is stored before the login, so the login can upload it.
        prefs.edit().putString("fcm_token", "fcm-login").commit()
        // the stand-in's sign-in page hands the tokens to the app through its login link
        val link = (URL("${FfhApiServer.BASE}/signin?scheme=${app.getString(R.string.applogin_scheme)}").openConnection() as HttpsURLConnection)
            .run { instanceFollowRedirects = false; getHeaderField("Location") }
        // The Location header of the server's sign-in redirect, read with redirects turned off, is
        // the app-login link carrying the tokens.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        assertEquals(MainHostActivity::class.java.name, resolves(intent))

        val activity = start(intent)
        waitUntil { loginStatusChanged() }
        // The stored access token must equal the one in the link's query.
        assertEquals(Uri.parse(link).getQueryParameter("access_token"), prefs.getString("access_token", null))
        assertEquals("ffh-hoerer", user!!.username)
        assertEquals("app_startstream", prefs.getString("startStream", null))
        // The station cache after login must include lounge.
        assertTrue(prefs.getString("stationsCacheJson", "")!!.contains("lounge"))
        // The stored push token reaches the server during the login.
        waitUntil { FfhApiServer.get("/_received/pushtoken.json").contains("fcm-login") }

        // The adapter may not exist yet, so it is checked before the header is built.
        waitUntil { activity.adapter != null && menuHeader(activity).findViewById<TextView>(R.id.user_name).text == "Erika" }
        val score = menuHeader(activity).findViewById<GamificationProgressView>(R.id.gamificationProgress)
        // progressInPoints is private, so it is read by reflection.
        assertEquals(120, GamificationProgressView::class.java.getDeclaredField("progressInPoints").apply { isAccessible = true }.getInt(score))
    }

    @Test
    fun pageLoginThenLogoutRemovesTheTokensAndTheLogin() {
        val activity = start()
        val api = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi
        // The page reports a login through the bridge with OAuth2 data; expiresIn is in seconds.
        onJavaBridge { api.loggedInWithOAuth2Data("p1", """{"accessToken":"example-access-token","refreshToken":"example-refresh-token","expiresIn":3600}""") }
        waitUntil { loginStatusChanged() }
        assertEquals("Erika", user!!.firstname)

        onJavaBridge { api.loggedOut("p2", "{}") }
        waitUntil { loginStatusChanged() }
        // The logout leaves no user and no stored tokens.
        assertNull(user)
        assertNull(prefs.getString("access_token", null))
        assertNull(prefs.getString("refresh_token", null))
        // The menu header shows its login container again once the logout is reflected.
        waitUntil { menuHeader(activity).findViewById<View>(R.id.navdraver_login_container).visibility == View.VISIBLE }
    }

    // the refresh of an expired token and the retry are DataLayerTest's; here a rejected refresh, or a 401 after it, ends the login
    @Test
    fun aRejectedRefreshOrA401AfterTheRefreshDuringTheLoginLogsOut() {
        val activity = start()
        val api = shadowOf(webView(activity)).getJavascriptInterface("Android") as WebViewJavaScriptApi
        // Each pass logs in with an expired access token and one of two refresh tokens; the
        // preceding comment describes the two outcomes, and both must end the login.
        for (refreshToken in listOf("revoked", "locked-account-refresh-token")) {
            onJavaBridge { api.loggedInWithOAuth2Data("p1", """{"accessToken":"expired","refreshToken":"$refreshToken","expiresIn":3600}""") }
            waitUntil { loginStatusChanged() }
            // The stored access token is removed, and the user is gone, once the login has been
            // ended.
            waitUntil { prefs.getString("access_token", null) == null }
            assertNull(user)
        }
    }

    @Test
    fun pushMessageIsPostedInItsChannelAndItsTapOpensThePageAndIsTracked() {
        // The data of a version 2 big-text push, with images on the test server and a smartlink to
        // a page.
        val data = mapOf("pushVersion" to "2", "type" to "bigText", "channel" to "news", "header" to "FFH Nachrichten",
            "title" to "Eilmeldung", "message" to "Der Text", "thumbnail" to "${FfhApiServer.BASE}/img/t.jpg",
            "picture" to "${FfhApiServer.BASE}/img/p.jpg", "smartlink" to "https://www.ffh.de/news/1")
        // Builds the RemoteMessage straight from a bundle of string extras.
        val message = RemoteMessage(Bundle().apply { data.forEach { (k, v) -> putString(k, v) } })
        val service = Robolectric.buildService(MessagingService::class.java).create().get()
        // The NotificationManager shadow records posted notifications and can report notifications
        // as disabled.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Firebase delivers on its own thread (the thumbnail is loaded synchronously there)
        fun deliver() = thread { service.onMessageReceived(message) }.let { t -> waitUntil { !t.isAlive } }

        // With notifications disabled nothing may be posted; then the same message is delivered
        // again with them enabled.
        notifications.setNotificationsEnabled(false)
        deliver()
        assertTrue(notifications.allNotifications.isEmpty())
        notifications.setNotificationsEnabled(true)
        deliver()
        // single also asserts that exactly one notification was posted.
        val notification = notifications.allNotifications.single()
        assertEquals(app.getString(R.string.default_push_notification_channel_id), notification.channelId)
        assertEquals("Eilmeldung", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("FFH Nachrichten", notification.extras.getString(Notification.EXTRA_SUB_TEXT))

        // Collects the raw query string of each tracking request.
        val requests = LinkedBlockingQueue<String>()
        // Port 0 lets the system choose a free port on the loopback address; the tracker below is
        // pointed at it.
        val matomo = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // Records the query, then answers 204 with no body, which is what -1 for the length
            // means.
            createContext("/matomo.php") { requests.add(it.requestURI.rawQuery); it.sendResponseHeaders(204, -1); it.close() }
            start()
        }
        try {
            // Replaces the app's private tracker by reflection, so the notification-open event
            // goes to the local server with site id 1.
            App::class.java.getDeclaredField("trackerInstance").apply { isAccessible = true }
                .set(app, TrackerBuilder.createDefault("http://localhost:${matomo.address.port}/matomo.php", 1).build(Matomo.getInstance(app)))
            // Starts the activity with the intent saved in the notification's content intent, as a
            // tap on it would.
            val activity = start(shadowOf(notification.contentIntent).savedIntent)
            waitUntil { shadowOf(webView(activity)).lastLoadedUrl == "https://www.ffh.de/news/1" }
            // Waits up to 10 s per request; a timeout ends the sequence, and first then throws,
            // failing the test.
            val opened = generateSequence { requests.poll(10, TimeUnit.SECONDS) }.first { it.contains("e_c=$EVENT_NOTIFICATION_OPEN") }
            assertTrue(opened, opened.contains("e_a=news") && opened.contains("e_n=Eilmeldung"))
        } finally {
            // Stops the local server even when an assertion fails.
            matomo.stop(0)
        }
    }

    @Test
    fun newPushTokenIsStoredSubscribedAndUploaded() {
        // With school turned off, the new token should lead to an unsubscribe from the school
        // topic.
        prefs.edit().putBoolean("school", false).commit()
        Robolectric.buildService(MessagingService::class.java).create().get().onNewToken("fcm-new")
        // The service must also be registered in the manifest for the Firebase messaging event.
        assertEquals(MessagingService::class.java.name, app.packageManager
            .queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo.name)
        assertEquals("fcm-new", prefs.getString("fcm_token", null))
        waitUntil { FfhApiServer.get("/_received/pushtoken.json").contains("\"token\": \"fcm-new\"") }
        // Firebase keeps the topic operations it has still to send in its store
        val topics = app.getSharedPreferences("com.google.android.gms.appid", 0)
        // Firebase queues topic operations with U! for unsubscribe and S! for subscribe; news is
        // subscribed here.
        waitUntil { topics.getString("topic_operation_queue", "")!!.contains("U!school") }
        assertTrue(topics.getString("topic_operation_queue", "")!!.contains("S!news"))
    }

    @Test
    fun appLinkOpensThePageOrPlaysTheStationTheRewriterNames() {
        // A link on applink_host2 opens the app's home page on the test server.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.applink_host2)}/radio/ffh"))
        assertEquals(MainHostActivity::class.java.name, resolves(intent))
        val activity = start(intent)
        waitUntil { shadowOf(webView(activity)).lastLoadedUrl == "${FfhApiServer.BASE}/web/home" }

        // Stations must be loaded before the second link, so the named station can be found and
        // played.
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        // A link on applink_host1 names station 80er, which the queue must then make current.
        val station = Intent(Intent.ACTION_VIEW, Uri.parse("https://${app.getString(R.string.applink_host1)}/radio/80er"))
        assertEquals(MainHostActivity::class.java.name, resolves(station))
        start(station)
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        waitUntil { queue.currentStationAsLiveData.value?.key == "80er" }
    }

    /**
     * The server runs for the whole class, from before the first test until after the last.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
