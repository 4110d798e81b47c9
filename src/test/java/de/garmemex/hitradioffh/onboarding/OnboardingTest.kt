/*
 * Drives OnboardingActivity under Robolectric with the app's HostApp, while FfhApiServer runs once
 * for the whole class. start builds and sets up the activity and idles the main looper. slide
 * finds the page ViewPager2 currently shows, and tap clicks a view inside that page and idles
 * again. The tests walk the three slides and check the URL handed to MainHostActivity with and
 * without login. They also check the do-not-show-again preference.
 */
package de.garmemex.hitradioffh.onboarding

import android.content.Intent
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.checkbox.MaterialCheckBox
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import de.garmemex.hitradioffh.HostApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

// Onboarding's three slides against the FFH API stand-in's menu.
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class OnboardingTest {

    /**
     * Robolectric's paused main looper runs posted work only when idled; advancing 500 ms lets
     * work scheduled up to half a second ahead run.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun start(intent: Intent = Intent()) =
        Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get().also { idle() }

    private fun OnboardingActivity.slide(): View {
        val pager = findViewById<ViewPager2>(R.id.viewPagerOnboarding)
        // ViewPager2 keeps its pages in a RecyclerView as its first child, so the holder at
        // currentItem is the visible slide; the double bang below fails if that page is not bound.
        val recycler = pager.getChildAt(0) as RecyclerView
        return recycler.findViewHolderForAdapterPosition(pager.currentItem)!!.itemView
    }

    /**
     * The lookup stays inside the current slide, so an id used on several slides reaches only the
     * visible one.
     */
    private fun OnboardingActivity.tap(id: Int) {
        slide().findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun threeSlidesThenContinueWithoutLoginOpensTheMainScreen() {
        val activity = start()
        val pager = activity.findViewById<ViewPager2>(R.id.viewPagerOnboarding)
        assertEquals(3, pager.adapter!!.itemCount)
        activity.tap(R.id.buttonNext)
        activity.tap(R.id.buttonNext)
        assertEquals(2, pager.currentItem)
        // With no app_openings stored the third slide hides the checkbox;
        // laterOpeningsOfferDoNotShowAgain stores 2 before clicking it.
        assertEquals(View.GONE, activity.slide().findViewById<View>(R.id.checkboxDoNotShowAgain).visibility)

        activity.tap(R.id.textViewContinueWithoutLogin)
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(MainHostActivity::class.java.name, next.component?.className)
        // Continuing without login hands over an empty string, not a missing extra.
        assertEquals("", next.getStringExtra(MainHostActivity.EXTRA_ONBOARDING_LAUNCH_URL))
    }

    @Test
    fun loginOrRegisterHandsTheOnboardingUrlToTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        val menuRepository = GlobalContext.get().koin.get<MenuRepository>()
        // The menu is loaded here so the expected URL for the key onboarding is known before the
        // activity asks for it.
        val url = runBlocking { menuRepository.updateMenu(app); menuRepository.getUrlForMenuKey("onboarding") }
        val activity = start(Intent().putExtra(OnboardingActivity.EXTRA_OPEN_PAGE_3, true))
        activity.tap(R.id.buttonLoginRegister)
        var next = shadowOf(activity).nextStartedActivity
        val end = System.currentTimeMillis() + 10_000 // the menu is read on another thread
        // Polls for up to ten seconds, idling the looper each round, until the activity started
        // from the menu's answer appears.
        while (next == null && System.currentTimeMillis() < end) {
            idle()
            next = shadowOf(activity).nextStartedActivity
        }
        assertEquals(MainHostActivity::class.java.name, next.component?.className)
        assertEquals(url, next.getStringExtra(MainHostActivity.EXTRA_ONBOARDING_LAUNCH_URL))
        // Guards against both sides being null or empty, which would also satisfy the equality
        // above.
        assertTrue(url!!.isNotEmpty())
    }

    @Test
    fun laterOpeningsOfferDoNotShowAgain() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        // commit writes synchronously, so the activity started next reads 2 openings.
        prefs.edit().putLong("app_openings", 2).commit()
        val activity = start(Intent().putExtra(OnboardingActivity.EXTRA_OPEN_PAGE_3, true))
        activity.slide().findViewById<MaterialCheckBox>(R.id.checkboxDoNotShowAgain).performClick()
        assertTrue(prefs.getBoolean("onboarding_do_not_show_again", false))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
