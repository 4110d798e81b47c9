package de.garmemex.hitradioffh.alarmclock

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Puts the alarm clocks back with the AlarmManager (App enqueues it at every start).
 */
class RescheduleAlarmClocksWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params), KoinComponent {

    private val alarmClockRepo: AlarmClockRepository by inject()

    override suspend fun doWork(): Result {
        alarmClockRepo.rescheduleAllAlarmClocks()
        return Result.success()
    }
}
