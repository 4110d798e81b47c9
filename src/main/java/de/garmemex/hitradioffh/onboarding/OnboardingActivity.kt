/*
 * Shows a three-slide ViewPager2 onboarding whose adapter reports button taps through an
 * OnboardingCallback, which the activity turns into page changes, tracking events, a stored
 * preference and view model calls. The "app_openings" count in the default shared preferences
 * decides whether the adapter shows the do-not-show-again checkbox, and whether tracking labels
 * say "Slide 3b" or "Slide 3a". The view model replies with view effects, and a SwitchToWebView
 * effect finishes this activity and starts MainHostActivity with the effect's URL. The selected
 * page is kept in currentPosition and saved across recreation, unless the intent asks to open
 * directly on the third slide.
 */
package de.garmemex.hitradioffh.onboarding

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.tracking.trackOnboarding
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Basic activity to show app intro and features.
 * If the parameter EXTRA_OPEN_PAGE_3 is set, the activity directly opens on the 3rd slide (log in).
 */
class OnboardingActivity : AppCompatActivity() {
    /**
     * Written by the page change callback and by the restore step in onCreate, and saved into the
     * instance state bundle.
     */
    var currentPosition: Int = 0
    val viewModel by viewModel<OnboardingViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        val indicator = findViewById<WormDotsIndicator>(R.id.indicatorOnboardingSlide)
        val viewPager = findViewById<ViewPager2>(R.id.viewPagerOnboarding)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        val appOpenings = sharedPref.getLong("app_openings", 0)
        // The checkbox appears only from the second recorded opening on: a count of 0 or 1 gives
        // false, 2 gives true.
        val showDoNotShowAgainCheckbox = (appOpenings > 1)

        val tracker = (application as App).tracker
        val adapter = OnboardingSlideAdapter(showDoNotShowAgainCheckbox,
            object :OnboardingCallback {
                override fun onNext(currentPosition: Int) {
                    // Positions 0 and 1 each advance one slide; any other position does nothing,
                    // so the last slide has no next step here.
                    when (currentPosition) {
                        0 -> {
                            viewPager.setCurrentItem(1, true)
                            trackOnboarding(tracker, "Slide 1", "Weiter", null)
                        }
                        1 -> {
                            viewPager.setCurrentItem(2, true)
                            trackOnboarding(tracker, "Slide 2", "Weiter", null)
                        }
                    }
                }

                override fun onLoginRegisterTapped() {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@OnboardingActivity)
                    val tracker = (application as App).tracker
                    trackOnboarding(
                        matomoTracker = tracker,
                        label = (if (showDoNotShowAgainCheckbox) "Slide 3b" else "Slide 3a"),
                        action = "Login / Registrieren",
                        value = if (showDoNotShowAgainCheckbox) (if (sharedPref.getBoolean("onboarding_do_not_show_again", false)) 1 else 0) else null,
                    )
                    this@OnboardingActivity.viewModel.onLoginRegisterTapped()
                }

                // The flag is written with apply and read back when either slide 3 button is
                // tracked.
                override fun onDoNotShowAgain(isChecked: Boolean) {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@OnboardingActivity)
                    val editor = sharedPref.edit()
                    editor.putBoolean("onboarding_do_not_show_again", isChecked)
                    editor.apply()
                }

                override fun onContinueWithoutLogin() {
                    val sharedPref = PreferenceManager.getDefaultSharedPreferences(this@OnboardingActivity)
                    val tracker = (application as App).tracker
                    trackOnboarding(
                        matomoTracker = tracker,
                        label = (if (showDoNotShowAgainCheckbox) "Slide 3b" else "Slide 3a"),
                        action = "Weiter ohne Login",
                        value = if (showDoNotShowAgainCheckbox) (if (sharedPref.getBoolean("onboarding_do_not_show_again", false)) 1 else 0) else null,
                    )
                    this@OnboardingActivity.viewModel.onContinueWithoutLogin()
                }
            }
        )
        viewPager.adapter = adapter
        viewPager.offscreenPageLimit = 1
        indicator.attachTo(viewPager)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                currentPosition = position
            }
        })

        // Effects are read through contentIfNotHandled, and a null result skips the effect.
        viewModel.viewEffect.observe(this) { event ->
            event.contentIfNotHandled?.let { effect ->
                when (effect) {
                    is OnboardingViewModel.ViewEffect.SwitchToWebView -> {
                        switchToWebView(effect)
                    }
                }
            }
        }

        // Recall current position; jump to slide 3 when requested
        var savedPosition = savedInstanceState?.getInt(EXTRA_POSITION, 0) ?: 0
        // The extra is removed after use so later reads of this intent no longer request slide 3.
        if (intent.getBooleanExtra(EXTRA_OPEN_PAGE_3, false)) {
            // The jump is posted to the view's queue, so it runs after onCreate returns, and the
            // adapter then rebinds its slides.
            viewPager.post {
                viewPager.setCurrentItem(2, false)
                adapter.notifyDataSetChanged()
            }
            intent.removeExtra(EXTRA_OPEN_PAGE_3)
        } else {
            // With no saved state the position falls back to 0, so a first launch opens on slide
            // 1.
            this.currentPosition = savedPosition
            viewPager.post {
                viewPager.setCurrentItem(currentPosition, false)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun switchToWebView(viewEffect: OnboardingViewModel.ViewEffect.SwitchToWebView) {
        val intent = Intent(this, MainHostActivity::class.java)
        intent.putExtra(MainHostActivity.EXTRA_ONBOARDING_LAUNCH_URL, viewEffect.url)
        // Onboarding is closed while the main screen opens with the URL from the effect.
        finish()
        startActivity(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Stores the page index under EXTRA_POSITION so onCreate can restore it after recreation.
        outState.putInt(EXTRA_POSITION, currentPosition)
        super.onSaveInstanceState(outState)
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    companion object {
        /**
         * Bundle key for the saved page index.
         */
        const val EXTRA_POSITION = "de.boostix.app.android.radio.harmonyfm.position"
        // Opens the onboarding directly on slide 3 (login/registration)
        const val EXTRA_OPEN_PAGE_3 = "de.boostix.app.android.radio.harmonyfm.open_page_3"
    }
}
