/*
 * Turns the alarm broadcast into a start command for AlarmWakeupService with ACTION_PREPARE_ALARM.
 * It copies the alarm id, station key and volume extras across under the same keys.
 */
package de.garmemex.hitradioffh.alarmclock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepositoryImpl.Companion.EXTRAS_ALARM_ID
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepositoryImpl.Companion.EXTRAS_STATION_KEY
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepositoryImpl.Companion.EXTRAS_VOLUME_IN_PERCENT
import timber.log.Timber

/**
 * Receives the alarm set by AlarmClockRepositoryImpl and wakes the player through AlarmWakeupService.
 */
class OnAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onReceive :: ${intent.data}")
        val serviceIntent = Intent(context, AlarmWakeupService::class.java).apply {
            action = AlarmWakeupService.ACTION_PREPARE_ALARM
            // Absent extras fall back to -1 for the alarm id and 50 for the volume; a missing
            // station key is passed on as null.
            putExtra(EXTRAS_ALARM_ID, intent.getIntExtra(EXTRAS_ALARM_ID, -1))
            putExtra(EXTRAS_STATION_KEY, intent.getStringExtra(EXTRAS_STATION_KEY))
            putExtra(EXTRAS_VOLUME_IN_PERCENT, intent.getIntExtra(EXTRAS_VOLUME_IN_PERCENT, 50))
        }
        // From Android 8.0 on, ContextCompat calls startForegroundService, so the started service
        // has to call startForeground shortly after it starts.
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
