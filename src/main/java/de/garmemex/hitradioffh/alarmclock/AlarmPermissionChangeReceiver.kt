/*
 * Reacts to a change in the exact-alarm permission on Android 12 and later. Once alarms may be
 * scheduled again, it reactivates the alarms listed by AlarmUtils.getAppCancelledAlarmIds, clears
 * that list and reschedules every alarm clock through the injected repository. That work runs on
 * an IO coroutine while the broadcast is held open with goAsync.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class AlarmPermissionChangeReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Resolved lazily from Koin on first access, which happens inside the IO coroutine.
     */
    val alarmClockRepo: AlarmClockRepository by inject()

    override fun onReceive(context: Context?, intent: Intent?) {
        Timber.d("onReceive :: " + intent?.action)
        // Below Android 12 the broadcast is ignored, since the permission-change action exists
        // only from that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val alarmManager = context?.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            if (intent?.action.equals(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED)) {
                Timber.d("Alarm Permission Changed - onReceive")
                val applicationContext = context!!.applicationContext
                val canScheduleAlarm = AlarmUtils.canScheduleAlarm(alarmManager)
                // When the permission was revoked, nothing is done here.
                if (canScheduleAlarm) {
                    Timber.d("Alarm Permission Granted, check & reschedule all alarms")
                    // keep the receiver alive until the alarms are rescheduled
                    val pendingResult = goAsync()
                    // invokeOnCompletion runs whether the coroutine ends normally or with an
                    // error, so finish() always releases the hold taken by goAsync.
                    GlobalScope.launch(Dispatchers.IO) {
                        val cancelledAlarms = AlarmUtils.getAppCancelledAlarmIds(applicationContext)
                        Timber.d("App cancelled alarms :: $cancelledAlarms, activate them now!")
                        // Ids with no stored alarm clock are skipped; found ones are saved again
                        // as active copies.
                        cancelledAlarms.forEach { alarmId ->
                            val alarmClock = alarmClockRepo.get(alarmId)
                            alarmClock?.let {
                                alarmClockRepo.save(it.copy(isActive = true))
                            }
                        }
                        if (cancelledAlarms.isNotEmpty()) {
                            AlarmUtils.deleteAppCancelledAlarms(applicationContext)
                        }
                        // Runs after the saves above, so it sees the reactivated alarms.
                        alarmClockRepo.rescheduleAllAlarmClocks()
                    }.invokeOnCompletion { pendingResult.finish() }
                }
            }
        }
    }

}
