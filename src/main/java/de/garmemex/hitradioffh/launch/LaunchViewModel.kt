/*
 * Runs the launch screen's startup flow. When the launch animation finishes, it reschedules alarm
 * clocks if AlarmUtils allows it, then refreshes stations, menu and app config in parallel. It
 * then emits one LaunchEvent through launchEvent to tell the view where to go next. If the view
 * shows an interstitial, its ad callbacks then post SWITCH_TO_MAIN_SCREEN. A LogoutException from
 * the refresh leads to a logout and one more refresh attempt, and every other failure ends in
 * SHOW_ERROR.
 */
package de.garmemex.hitradioffh.launch

import android.app.AlarmManager
import android.content.Context
import android.preference.PreferenceManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.alarmclock.AlarmUtils
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.Event
import de.garmemex.hitradioffh.misc.LogoutException
import de.garmemex.hitradioffh.misc.UpdateStationCoversWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import timber.log.Timber

class LaunchViewModel(
    private val stationRepository: StationRepository,
    private val menuRepository: MenuRepository,
    private val appConfigRepository: AppConfigRepository,
    private val alarmClockRepository: AlarmClockRepository,
    private val loginRepository: LoginRepository,
    private val mediaQueueRepository: MediaQueueRepository,
    private val context: Context,
) : ViewModel() {

    /**
     * Written with .value, which is fine because all writers run on the main thread: the ad
     * callbacks come from the view, and viewModelScope coroutines use the main dispatcher by
     * default.
     */
    private val _launchEvent = MutableLiveData<Event<LaunchEvent>>()
    val launchEvent: LiveData<Event<LaunchEvent>>
        get() = _launchEvent

    /**
     * Both ad outcomes lead to the main screen, so a closed or failed interstitial never leaves
     * the user on the launch screen.
     */
    fun onInterstitialClosed() {
        _launchEvent.value = Event(LaunchEvent.SWITCH_TO_MAIN_SCREEN)
    }

    fun onAdFailedToLoad() {
        _launchEvent.value = Event(LaunchEvent.SWITCH_TO_MAIN_SCREEN)
    }

    fun onLaunchAnimationFinished() {
        onUpdateConfiguration()
    }

    fun clearAutoPlaylistMode(isCarMode: Boolean) {
        mediaQueueRepository.clearAutoPlaylistMode(isCarMode)
    }

    enum class LaunchEvent {
        SWITCH_TO_MAIN_SCREEN,
        SHOW_INTERSTITIAL,
        SHOW_ERROR,
        SWITCH_TO_ONBOARDING,
        SWITCH_TO_ONBOARDING_PAGE_3
    }

    /**
     * Starts all three updates at once on IO and waits for all of them. viewModelScope has a
     * SupervisorJob, so a failed async does not cancel the scope. A LogoutException rethrown
     * inside one async makes awaitAll throw, and the exception reaches the catch in
     * onUpdateConfiguration.
     */
    private suspend fun refresh() {
        val startTime = System.currentTimeMillis()

        val refreshSuccessful = listOf(
            viewModelScope.async(Dispatchers.IO) {
                try {
                    stationRepository.updateStations()
                    true
                } catch (e: Exception) {
                    // Only a LogoutException escapes, as a new instance. Every other exception
                    // becomes false and is reported as SHOW_ERROR below.
                    if (e is LogoutException) {
                        throw LogoutException()
                    }

                    false
                }
            },
            viewModelScope.async(Dispatchers.IO) {
                try {
                    menuRepository.updateMenu(context)
                    true
                } catch (e: Exception) {
                    if (e is LogoutException) {
                        throw LogoutException()
                    }

                    false
                }
            },
            viewModelScope.async(Dispatchers.IO) {
                try {
                    appConfigRepository.updateAppConfig()
                    true
                } catch (e: Exception) {
                    if (e is LogoutException) {
                        throw LogoutException()
                    }

                    false
                }
            }
        ).awaitAll()

        // For example, results of [true, false, true] show the error and skip both the covers
        // worker and the navigation decision.
        if (refreshSuccessful.contains(false)) {
            _launchEvent.value = Event(LaunchEvent.SHOW_ERROR)
            return
        }

        Timber.d("refresh: refresh time ${System.currentTimeMillis() - startTime}ms")

        Timber.d("refresh: Starting UpdateStationCoversWorker")
        val workManager = WorkManager.getInstance(context)
        // The covers worker is enqueued only after all three updates have succeeded.
        workManager.enqueue(OneTimeWorkRequest.from(UpdateStationCoversWorker::class.java))

        val isLoggedIn = loginRepository.get() != null
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val appOpenings = prefs.getLong("app_openings", 0L)
        val doNotShowOnboardingAgain = prefs.getBoolean("onboarding_do_not_show_again", false)

        // This code only reads the opening counter. A value of 1 opens full onboarding. A value of
        // 2 or more while logged out opens onboarding page 3, unless the user opted out. Every
        // other case, including 0 or being logged in, shows the interstitial. For example, 3
        // openings while logged in leads to SHOW_INTERSTITIAL.
        if (appOpenings == 1L) {
            _launchEvent.value = Event(LaunchEvent.SWITCH_TO_ONBOARDING)
        } else if (appOpenings >= 2 && !isLoggedIn && !doNotShowOnboardingAgain) {
            _launchEvent.value = Event(LaunchEvent.SWITCH_TO_ONBOARDING_PAGE_3)
        } else if (appOpenings >= 2 && !isLoggedIn && doNotShowOnboardingAgain) {
            _launchEvent.value = Event(LaunchEvent.SHOW_INTERSTITIAL)
        } else {
            _launchEvent.value = Event(LaunchEvent.SHOW_INTERSTITIAL)
        }
    }

    private fun onUpdateConfiguration() {
        // Rescheduling runs before the refresh, so an exception while rescheduling skips the
        // refresh and goes straight to the catch below.
        viewModelScope.launch {
            try {
                val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                if (AlarmUtils.canScheduleAlarm(alarmManager)) {
                    alarmClockRepository.rescheduleAllAlarmClocks()
                }

                refresh()
            } catch (e: Throwable) {
                Timber.e(e, "LaunchViewModel catch")
                // Any failure of the retry, including a second LogoutException, is caught in the
                // inner block and shown as an error, so there is no retry loop.
                when (e) {
                    is LogoutException -> {
                        // Session expired: log out and retry the refresh once
                        try {
                            loginRepository.logout()
                            refresh()
                        } catch (e2: Throwable) {
                            Timber.e(e2, "LaunchViewModel catch2")
                            _launchEvent.value = Event(LaunchEvent.SHOW_ERROR)
                        }
                    }

                    else -> _launchEvent.value = Event(LaunchEvent.SHOW_ERROR)
                }
            }
        }
    }
}
