/*
 * Runs the app's startup screen. It records start statistics in the default shared preferences,
 * plays a launch animation and reports its end to LaunchViewModel, then reacts to the view model's
 * one-shot events. Those events open onboarding or the main screen, show an error snackbar with
 * retry, or request a start interstitial. On the interstitial path, the ad load races a
 * three-second timer. mAdIsLoading and publisherInterstitialAd are the shared state that lets the
 * load callbacks and the timer settle on a single outcome, which is then sent back to the view
 * model.
 */
package de.garmemex.hitradioffh.launch

import android.animation.Animator
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.CountDownTimer
import android.preference.PreferenceManager
import android.view.View
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.car.app.connection.CarConnection
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.material.snackbar.Snackbar
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.databinding.ActivityLaunchBinding
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.onboarding.OnboardingActivity
import de.garmemex.hitradioffh.tracking.trackInterstitialAppStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import java.util.Date

/**
 * An activity that plays the launch animation and, depending on the
 * view model's launch events, shows a start interstitial and then
 * starts either the onboarding or the main activity.
 */
class LaunchActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any other method reads its views.
     */
    private lateinit var binding: ActivityLaunchBinding

    /**
     * Holds the loaded ad from onAdLoaded until onAdShowedFullScreenContent clears it; while it is
     * non-null, the timer treats the load as having succeeded.
     */
    private var publisherInterstitialAd: AdManagerInterstitialAd? = null
    /**
     * True from the load request until a callback or the timer's onFinish settles it; both load
     * callbacks return early when it is false.
     */
    private var mAdIsLoading: Boolean = false

    /**
     * Created in onCreate, read by isCarConnected and dropped in onDestroy.
     */
    private var carConnection: CarConnection? = null

    /**
     * Kept so that a repeated error dismisses the previous snackbar before showing the new one.
     */
    private var snackbar: Snackbar? = null

    val viewModel: LaunchViewModel by viewModel()

    //Fallback timeout while the start interstitial is loading
    val timeOutTimer: CountDownTimer = object : CountDownTimer(3000, 1000) {
        // Runs about every second during the 3000 ms window. A loaded ad only stops the timer,
        // because onAdLoaded already shows it. No ad while not loading means the load ended
        // without one, so the view model hears of the failure.
        override fun onTick(millisUntilFinished: Long) {
            Timber.d("timeOutTimer: onTick $millisUntilFinished")
            if (publisherInterstitialAd != null) {
                cancel() // stop the timer, Ad loaded in InterstitialAdLoadCallback
            }
            if (!mAdIsLoading && publisherInterstitialAd == null) {
                cancel() // stop the timer, adLoad failed in InterstitialAdLoadCallback
                viewModel.onAdFailedToLoad()
            }
        }

        // Reached only if no tick or callback cancelled the timer. Clearing mAdIsLoading makes any
        // later load callback return early, so the launch never continues twice.
        override fun onFinish() {
            Timber.d("timeOutTimer: onFinished")
            if (mAdIsLoading && publisherInterstitialAd == null) {
                //ad not loaded: the launch goes on without it, a late answer is dropped
                mAdIsLoading = false
                viewModel.onAdFailedToLoad()
            }
        }
    }

    /**
     * Increments the "app_openings" counter synchronously; with no stored value it starts from 0,
     * so the first launch stores 1.
     */
    private fun updateAppOpenings() {
        val prefManager = PreferenceManager.getDefaultSharedPreferences(this)
        val currentOpenings = prefManager.getLong("app_openings", 0)
        val editor = prefManager.edit()
        editor.putLong("app_openings", currentOpenings + 1)
        editor.commit()

    }

    /**
     * The observer is registered before showLaunchAnimation, so the events that follow the
     * animation's end reach this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLaunchBinding.inflate(layoutInflater)
        setContentView(binding.root)


        carConnection = CarConnection(this)


        // The chosen status bar icon style depends on how dark this colour is, as judged by
        // isDark.
        val statusBarColor = ContextCompat.getColor(this, R.color.statusBar)
        window.statusBarColor = statusBarColor
        if (!isDark(statusBarColor)) showLightStatusBar() else showDarkStatusBar()


        // Runs on a background coroutine, so the rest of onCreate continues without waiting for
        // the advertising id.
        updateListenerId()
        updateAppOpenings()
        // Here apply is Kotlin's scope function on the editor, not SharedPreferences.apply, so the
        // single commit writes both the start time and the reset sleep timer.
        PreferenceManager.getDefaultSharedPreferences(this).also {
            it.edit()
                .putLong("app_start_ms_since_epoch", Date().time)
                .apply {
                    putInt("sleeptimer_minutes", 0) //reset sleep timer
                }.commit()

        }


        // Each event is unwrapped with getContentIfNotHandled; a null result falls into the empty
        // branch and does nothing.
        viewModel.launchEvent.observe(this) {

            val event = it.getContentIfNotHandled()
            Timber.d("observe: $event")
            when (event) {
                LaunchViewModel.LaunchEvent.SWITCH_TO_MAIN_SCREEN -> switchToMainScreen()
                LaunchViewModel.LaunchEvent.SHOW_INTERSTITIAL -> showInterstitial()
                LaunchViewModel.LaunchEvent.SHOW_ERROR -> showError()
                LaunchViewModel.LaunchEvent.SWITCH_TO_ONBOARDING -> {
                    switchToOnboarding()
                }
                // Same target as plain onboarding, but the intent carries EXTRA_OPEN_PAGE_3.
                LaunchViewModel.LaunchEvent.SWITCH_TO_ONBOARDING_PAGE_3 -> {
                    switchToOnboarding(true)
                }
                null -> {}
            }
        }

        showLaunchAnimation()
    }

    /**
     * True when CarConnection's current type is projection, or when the UI mode is car; a null
     * type value fails the takeIf check and leaves the decision to the UI mode.
     */
    private fun isCarConnected(): Boolean {
        return carConnection?.type?.value?.takeIf {
            it == CarConnection.CONNECTION_TYPE_PROJECTION
        } != null || isCarUiMode(this)
    }

    private fun isCarUiMode(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

    override fun onStart() {
        super.onStart()
        Timber.d("onStart - LaunchActivity")
        // Re-evaluated on every start, so the view model gets the current car state each time.
        viewModel.clearAutoPlaylistMode(isCarConnected())
    }

    override fun onDestroy() {
        super.onDestroy()
        carConnection = null
    }

    /**
     * Posting with zero delay defers the switch until the current message has finished. finish
     * removes the launch screen from the back stack, and the fade transition applies to that exit.
     */
    private fun switchToMainScreen() {
        binding.launchAnimation.postDelayed({

            val intent = Intent(this, MainHostActivity::class.java)
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "radioPlaysAtStartupEnabled", false)
            ) {
                (application as App).shouldPlayAtStartup = true
            }
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, 0)
    }

    /**
     * Works like switchToMainScreen, but targets OnboardingActivity and sets no playback flag.
     */
    private fun switchToOnboarding(openPageThree: Boolean = false) {
        binding.launchAnimation.postDelayed({

            val intent = Intent(this, OnboardingActivity::class.java)
            if (openPageThree) {
                intent.putExtra(OnboardingActivity.EXTRA_OPEN_PAGE_3, true)
            }
            startActivity(intent)
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, 0)
    }


    /**
     * The message depends on connectivity: with a connected network it reports a configuration
     * loading error, otherwise the offline text. Both snackbars stay until dismissed.
     */
    private fun showError() {
        snackbar?.dismiss()

        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = cm.activeNetworkInfo

        snackbar = if (activeNetwork != null && activeNetwork.isConnected) {
            Snackbar.make(
                findViewById(R.id.main_content),
                R.string.launch_error_loading_configuration,
                Snackbar.LENGTH_INDEFINITE
            )
        } else {
            Snackbar.make(
                findViewById(R.id.main_content),
                R.string.offline_snackbar_message,
                Snackbar.LENGTH_INDEFINITE
            )
        }

        // Retry calls onLaunchAnimationFinished again, so the view model repeats the step it runs
        // after the animation.
        snackbar?.setAction(R.string.launch_error_snackbar_retry_button) {
            Timber.d( "showError: Retry button tapped")
            viewModel.onLaunchAnimationFinished()
            snackbar?.dismiss()

        }

        // White is used for both the message text and the action text.
        val color = ContextCompat.getColor(this, android.R.color.white)

        snackbar?.setTextColor(color)
        snackbar?.setActionTextColor(color)
        snackbar?.show()

    }

    /**
     * Shows the launch animation
     */
    private fun showLaunchAnimation() {
        // Images referenced by the animation are read from this assets folder.
        binding.launchAnimation.setImageAssetsFolder("launchimages")



        // Only the end callback matters here: it hands control to the view model, whose event then
        // drives navigation.
        binding.launchAnimation.addAnimatorListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                Timber.d( "onAnimationEnd")
                viewModel.onLaunchAnimationFinished()
            }

            override fun onAnimationStart(animation: Animator) {
                Timber.d( "onAnimationStart")
            }

            override fun onAnimationCancel(animation: Animator) {
                // empty
            }

            override fun onAnimationRepeat(animation: Animator) {
                // empty
            }

        })

        // Playback is posted so it starts after the view has been attached and laid out.
        binding.launchAnimation.postDelayed({
            binding.launchAnimation.playAnimation()
        }, 0)

    }

    /**
     * Both early exits report the interstitial as closed, so the launch continues without an ad.
     */
    private fun showInterstitial() {

        val pref = PreferenceManager.getDefaultSharedPreferences(this)
        val startAppAdUnitId = pref.getString("interstitials.startapp_zone", "")


        if (startAppAdUnitId.isNullOrBlank()) {
            Timber.d( "showInterstitial: adUnitId is empty or null, skipping interstitial")
            viewModel.onInterstitialClosed()
            return
        }

        val lastShownMillis =
            pref.getLong("last_interstitial_startapp_ms_since_epoch", 0L)
        // The capping is stored in seconds; the default of 3600 becomes 3,600,000 ms. If an ad was
        // last shown at time T, no new one is loaded before T + 3,600,000. With no stored time
        // (0), capping never blocks.
        val cappingMillis = pref.getLong("interstitials.startapp_capping_in_sec", 3600L) * 1000
        if (Date().time < (lastShownMillis + cappingMillis)) {
            Timber.d( "showInterstitial: Capping prevented start interstitial")
            //capping blocks start-interstitial display
            viewModel.onInterstitialClosed()
            return
        }

        Timber.d( "showInterstitial: adUnitId: '$startAppAdUnitId'")

        val publisherAdRequest: AdManagerAdRequest = AdManagerAdRequest.Builder().build()
        Timber.d( "showInterstitial: publisherAdRequest $publisherAdRequest")

        // The flag and the timer are set right after this request; each callback first checks
        // mAdIsLoading so that it cannot act after the timer has given up.
        AdManagerInterstitialAd.load(this, startAppAdUnitId, publisherAdRequest,
            object : AdManagerInterstitialAdLoadCallback() {

                // Failure clears the load state, stops the timer and reports the failure, so the
                // timer cannot report it again.
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    if (!mAdIsLoading) return
                    mAdIsLoading = false
                    publisherInterstitialAd = null
                    Timber.e("domain: ${adError.domain}, code: ${adError.code}, message: ${adError.message}")
                    timeOutTimer.cancel()
                    viewModel.onAdFailedToLoad()

                }

                // Success stores the ad before showAd reads it, and stops the timer first.
                override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
                    if (!mAdIsLoading) return
                    publisherInterstitialAd = interstitialAd
                    mAdIsLoading = false
                    timeOutTimer.cancel()
                    showAd()
                }
            })

        mAdIsLoading = true
        timeOutTimer.start()
        Timber.d( "showInterstitial: loadAd called")

    }

    /**
     * The content callback is attached before show. Dismissal continues the launch, and a show
     * failure is reported like a load failure.
     */
    private fun showAd() {
        publisherInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Timber.d( "Ad was dismissed")
                viewModel.onInterstitialClosed()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Timber.d( "Ad failed")
                viewModel.onAdFailedToLoad()
            }

            // Records the show time that showInterstitial's capping check reads, and tracks the
            // impression only when both the tracker and the ad unit id exist.
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                Timber.d( "Ad showed")
                publisherInterstitialAd = null

                val pref = PreferenceManager.getDefaultSharedPreferences(this@LaunchActivity)
                pref.edit()
                    .putLong("last_interstitial_startapp_ms_since_epoch", Date().time)
                    .commit()

                val tracker = (application as App).tracker
                val adUnitId = pref.getString("interstitials.startapp_zone", null)
                if (tracker != null && adUnitId != null)
                    trackInterstitialAppStart(tracker, adUnitId)
            }
        }
        publisherInterstitialAd?.show(this)
    }

    /**
     * Returns the advertising id, or an empty string on any Throwable or a null id. The underlying
     * call blocks, which is why it runs on Dispatchers.IO.
     */
    private fun getAdvertisementId(): String {
        return try {
            val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(
                this)
            adInfo.id
        } catch (t: Throwable) {
            Timber.e( t)
            ""
        } ?: ""
    }

    /**
     * Stores the advertising id as listener id in the default preferences.
     */
     fun updateListenerId() {
        // Stores the result under "listener_id"; an empty string is stored when no id could be
        // read.
        lifecycleScope.launch(Dispatchers.IO) {
            val id = getAdvertisementId()
            PreferenceManager.getDefaultSharedPreferences(this@LaunchActivity).edit()
                .putString("listener_id", id)
                .commit()
            Timber.d( "updateListenerId: PREFS_LISTENER_ID = $id")
        }
    }


    override fun onPostResume() {
        super.onPostResume()




    }


    /**
     * Uses relative luminance from 0 to 1: black (0) counts as dark, white (1) does not, and
     * anything below 0.25 is treated as dark.
     */
    fun isDark(@ColorInt color: Int): Boolean {
        return ColorUtils.calculateLuminance(color) < 0.25
    }

    /**
     * Shows light status bar elements
     */
    private fun showLightStatusBar() {
        Timber.d("light status bar")
        val decorView = this.window.decorView
        var vis = decorView.systemUiVisibility
        // Setting this flag requests dark icons, suited to a light status bar colour; the other
        // visibility bits are kept.
        vis = vis or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        decorView.systemUiVisibility = vis

    }

    /**
     * Shows dark status bar elements
     */
    private fun showDarkStatusBar() {
        Timber.d("dark status bar")
        val decorView = this.window.decorView
        var vis = decorView.systemUiVisibility
        // Clearing only this bit restores light icons and leaves the other visibility flags
        // unchanged.
        vis = vis and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        decorView.systemUiVisibility = vis
    }

}
