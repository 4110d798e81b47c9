/*
 * Tests the launch path: LaunchActivity, built with Robolectric, loads from FfhApiServer and then
 * starts either the onboarding or the main screen. The choice depends on the stored preferences
 * app_openings and onboarding_do_not_show_again, which the tests write before building the
 * activity. nextScreen waits for the activity's next started intent. The last test stops the
 * server to make the load fail, then restarts it before tapping retry. The server runs for the
 * whole class, from before the first test to after the last.
 */
package de.garmemex.hitradioffh.launch

import android.app.Activity
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.TextView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.onboarding.OnboardingActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import de.garmemex.hitradioffh.awaitOnMainLooper
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import de.garmemex.hitradioffh.HostApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlinx.coroutines.runBlocking

// App → LaunchActivity → LaunchViewModel → next screen, against the FFH API stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class StartTest {

    /**
     * The application's default preferences, the store the launch code reads its opening count and
     * onboarding flag from.
     */
    private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** Runs the main looper, giving the loads on their own threads real time, until [done] answers. */
    private fun <T : Any> await(done: () -> T?): T = awaitOnMainLooper(30, done)

    /**
     * nextStartedActivity is null until the activity starts a screen, so it is polled; the shadow
     * hands that intent out only once.
     */
    private fun nextScreen(activity: Activity): Intent = await { shadowOf(activity).nextStartedActivity }

    @Test
    fun firstOpeningLoadsStationsMenuAndConfigThenShowsOnboarding() {
        // No openings are stored, so this counts as the first opening.
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        val next = nextScreen(activity)
        assertEquals(OnboardingActivity::class.java.name, next.component?.className)
        // Besides the screen choice, the stations from the server must have reached the
        // StationDao.
        assertTrue(runBlocking { GlobalContext.get().koin.get<StationDao>().getAllStationsSuspend() }.isNotEmpty())
    }

    @Test
    fun laterOpeningsShowPageThreeOrGoThroughTheInterstitialStepToTheMainScreen() {
        // One stored opening makes this a later opening: onboarding opens straight at page 3.
        prefs().edit().putLong("app_openings", 1).commit()
        var activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertTrue(nextScreen(activity).getBooleanExtra(OnboardingActivity.EXTRA_OPEN_PAGE_3, false))

        // With the do-not-show-again flag set, the launch goes to MainHostActivity instead.
        prefs().edit().putBoolean("onboarding_do_not_show_again", true).commit()
        activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        assertEquals(MainHostActivity::class.java.name, nextScreen(activity).component?.className)
    }

    @Test
    fun failedLoadShowsRetrySnackbarAndRetryLoadsAgain() {
        // Stopping the server before the activity is built makes its load fail.
        FfhApiServer.stop()
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        // Polls for the snackbar's text view by the Material library's id until the error snackbar
        // is shown.
        val message = await { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) }
        assertEquals(activity.getString(R.string.launch_error_loading_configuration), message.text.toString())
        // The server must be back before the retry is tapped, or the retry fails too.
        FfhApiServer.start()
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(OnboardingActivity::class.java.name, nextScreen(activity).component?.className)
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
