/*
 * Handles a pick from the sleep-timer list dialog by reporting the full player screen to
 * analytics, reading the chosen entry as minutes, storing it in preferences, sending it to
 * MediaPlayerService as a sleep-timer action and tracking the event.
 */
package de.garmemex.hitradioffh.player

import android.content.SharedPreferences
import android.content.Intent
import android.os.Build
import com.afollestad.materialdialogs.MaterialDialog
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.tracking.trackSleepTimer
import timber.log.Timber

internal class PlayerFragmentChooseSleepTimerInlinedShowLambda1(
        private val sleepTimerDialog: MaterialDialog,
        private val fragment: PlayerFragment,
        private val sleepTimerValues: Array<String>,
        private val sharedPrefs: SharedPreferences
) : (MaterialDialog, Int, CharSequence) -> Unit {
    override fun invoke(dialog: MaterialDialog, index: Int, text: CharSequence) {
        fragment.firebaseAnalytics?.setCurrentScreen(
                fragment.requireActivity(),
                "FullPlayer",
                PlayerFragment::class.java.simpleName
        )

        Timber.d("chooseSleepTimer: index $index")

        // An index outside sleepTimerValues or a non-numeric entry gives null, which skips the
        // whole block below.
        val value: Int? = sleepTimerValues.getOrNull(index)?.toIntOrNull()

        value?.let {
            // commit writes synchronously, so the stored minutes are saved before the service
            // starts.
            sharedPrefs.edit().putInt("sleeptimer_minutes", it).commit()
            Timber.d("chooseSleepTimer: minutes for intent $value")
            val intent = Intent(sleepTimerDialog.context, MediaPlayerService::class.java)
            intent.putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_SLEEP_TIMER_MINUTES)
            intent.putExtra(MediaPlayerService.EXTRAS_KEY_SLEEP_TIMER_MINUTES, it)

            // From API 26 on, the service must be started as a foreground service.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                sleepTimerDialog.context.startForegroundService(intent)
            } else {
                sleepTimerDialog.context.startService(intent)
            }

            // track timer event: sender = current station name, label = timer value in seconds
            val stationName =
                    fragment.playerFragmentViewModel.viewState.value?.currentStation?.name ?: ""
            // The label is in seconds, so 15 minutes sends "900"; the station name is empty when
            // there is no view state.
            trackSleepTimer((fragment.requireActivity().application as App).tracker, stationName, (it * 60).toString())
        }
    }
}
