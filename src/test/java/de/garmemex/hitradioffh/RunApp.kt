/*
 * Drives the app under Robolectric from the manifest's launcher activity until a song plays or a
 * minute of wall time passes. The Koin repositories' station and menu LiveData are observed to
 * print what they load. Each pass of the loop idles the main looper and builds any activity the
 * current one started. On onboarding it continues without login. It prints changed snackbar text
 * and WebView URLs. Once MainHostActivity's media controller connects, it taps the mini player's
 * play button and waits for an artist to appear.
 */
package de.garmemex.hitradioffh

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.onboarding.OnboardingActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * Starts the app the way Android starts it, with Robolectric as its host (HostApp): the manifest's
 * launcher activity, then each screen the app opens. On the onboarding screen it does what a user
 * does first ("continue without login"). Prints what the screens show as it goes.
 *
 *     mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class RunApp {

    /**
     * Advances the looper clock by 100 ms and runs the tasks that fall due in that span.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        // Koin has already been started by App during HostApp's onCreate; GlobalContext.get throws
        // if it has not.
        val koin = GlobalContext.get().koin
        // observeForever has no lifecycle, so these print for the whole test; null or empty lists
        // are skipped.
        koin.get<StationRepository>().getAllStations().observeForever { stations ->
            if (!stations.isNullOrEmpty()) println("stations loaded: ${stations.joinToString { it.name }}")
        }
        koin.get<MenuRepository>().get().observeForever { menu ->
            if (!menu.isNullOrEmpty()) println("menu: ${menu.joinToString { it.label }}")
        }

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes the first activity matching the launcher intent and throws NoSuchElementException
        // if the manifest has none.
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        // setup drives the activity through create, start and resume until it is visible.
        var activity: Activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), main).setup().get()
        println("screen: ${activity.javaClass.simpleName}")

        var shown: CharSequence? = null
        var page: String? = null
        // A single one-minute deadline covers every step, including the final wait for an artist.
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            idle()
            // Reading nextStartedActivity consumes the intent, so each started screen is built
            // once, and from then on only the newest screen is watched.
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                activity = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
                println("screen: ${activity.javaClass.simpleName}")
                if (activity is OnboardingActivity) {
                    println("user: continue without login")
                    activity.viewModel.onContinueWithoutLogin()
                }
            }
            // Null when no snackbar is shown; the text is printed only when it changes.
            val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text
            if (text != null && text != shown) println("message: $text")
            shown = text
            if (activity is MainHostActivity) {
                // The URL is printed only when it differs from the last one seen.
                val url = activity.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }
                if (url != null && url != page) println("page: $url")
                page = url
                if (activity.media3Controller?.isConnected == true) {
                    // Twenty more idles give two seconds of looper time before the player is used.
                    repeat(20) { idle() }
                    println("player connected to MediaPlayerService")
                    val player = activity.playerFragment!!.binding
                    println("user: tap play on ${player.stationNameTextView.text}")
                    player.miniPlayerPlayButton.performClick()
                    // Polls until the artist text is not blank or the shared deadline runs out.
                    while (player.artistTextView.text.isBlank() && System.currentTimeMillis() < end) { idle(); Thread.sleep(50) }
                    println("now playing: ${player.artistTextView.text} - ${player.songTitleTextView.text}")
                    return
                }
            }
            Thread.sleep(50)
        }
        println("stopped after a minute")
    }
}
