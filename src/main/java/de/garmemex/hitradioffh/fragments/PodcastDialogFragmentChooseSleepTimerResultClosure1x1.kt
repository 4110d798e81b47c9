/*
 * Handles a pick from the sleep-timer list: the entry at the chosen index is read as a number of
 * minutes, saved in shared preferences, sent to MediaPlayerService as a sleep-timer action and
 * reported to the tracker with the current station name. Only the index is used; the dialog and
 * text arguments are ignored.
 */
package de.garmemex.hitradioffh.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import com.afollestad.materialdialogs.MaterialDialog
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.tracking.trackSleepTimer
import timber.log.Timber

internal class PodcastDialogFragmentChooseSleepTimerResultClosure1x1(
    private val sleepTimerValues: Array<String>,
    private val sharedPrefs: SharedPreferences,
    private val sleepTimerDialog: MaterialDialog,
    private val fragment: PodcastDialogFragment,
) : Function3<MaterialDialog, Int, CharSequence, Unit> {
    override fun invoke(
        dialog: MaterialDialog,
        index: Int,
        text: CharSequence,
    ) {
        Timber.d("chooseSleepTimer: index $index")
        // An index outside the array, or an entry that isn't a whole number, makes the handler do
        // nothing: no value is saved, sent or tracked.
        sleepTimerValues.getOrNull(index)?.toIntOrNull()?.let { minutes ->
            sharedPrefs.edit().putInt("sleeptimer_minutes", minutes).commit()
            Timber.d("chooseSleepTimer: minutes for intent $minutes")
            val intent = Intent(sleepTimerDialog.context, MediaPlayerService::class.java).apply {
                putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_SLEEP_TIMER_MINUTES)
                putExtra(MediaPlayerService.EXTRAS_KEY_SLEEP_TIMER_MINUTES, minutes)
            }
            // On API 26 and later, the service is started in the foreground only while the
            // fragment reports playback; otherwise it is started normally.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1 && fragment.isPlaying()) {
                sleepTimerDialog.context.startForegroundService(intent)
            } else {
                sleepTimerDialog.context.startService(intent)
            }
            // With no current station an empty name is sent; for example, 15 minutes is reported
            // as "900".
            val stationName = fragment.playerFragmentViewModel.getCurrentstation()?.name ?: ""
            // The tracker reports the sleep timer duration in seconds
            trackSleepTimer(
                (fragment.activity?.application as App).tracker!!,
                stationName,
                (minutes * 60).toString()
            )
        }
    }
}
