package de.garmemex.hitradioffh.alarmclock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import timber.log.Timber

/**
 * Receives the alarm set by AlarmClockRepositoryImpl and wakes the player through AlarmWakeupService.
 */
class OnAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Timber.d("onReceive :: ${intent.data}")
        val serviceIntent = Intent(context, AlarmWakeupService::class.java).apply {
            action = AlarmWakeupService.ACTION_PREPARE_ALARM
            putExtra("alarmId", intent.getIntExtra("alarmId", -1))
            putExtra("stationKey", intent.getStringExtra("stationKey"))
            putExtra("volumeInPercent", intent.getIntExtra("volumeInPercent", 50))
        }
        ContextCompat.startForegroundService(context, serviceIntent)
    }
}
