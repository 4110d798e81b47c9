/*
 * Stores alarm clocks through the DAO and keeps the system AlarmManager in step with them. Each
 * save writes the entity, then either schedules its next wake-up or cancels it, and delete and
 * both reschedule methods reuse that path. An alarm is identified by a broadcast PendingIntent
 * built from the alarm id, so cancelAlarm rebuilds an equal one to remove it. The next trigger
 * time comes from stepping forward one day at a time from today to the first selected weekday
 * whose time is still ahead. getAlarmClocksAsJSON exports every entry as JSON.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.LiveData
import com.beust.klaxon.json
import org.threeten.bp.DayOfWeek
import org.threeten.bp.ZonedDateTime
import timber.log.Timber

class AlarmClockRepositoryImpl(
    val alarmClockDao: AlarmClockDao,
    val context: Context
) : AlarmClockRepository {

    companion object {
        const val EXTRAS_ALARM_ID: String = "alarmId"
        const val EXTRAS_STATION_KEY: String = "stationKey"
        const val EXTRAS_VOLUME_IN_PERCENT: String = "volumeInPercent"
    }

    override suspend fun getAll(): List<AlarmClockEntity> = alarmClockDao.getAll()

    override suspend fun get(id: Long) = alarmClockDao.get(id)

    override fun getAllAsLiveData(): LiveData<List<AlarmClockEntity>> = alarmClockDao.getAllAsLiveData()

    override fun getAsLiveData(id: Long): LiveData<AlarmClockEntity> = alarmClockDao.getAsLiveData(id)

    override suspend fun getAllActiveAlarms(): List<AlarmClockEntity> {
        // Loads every row and filters in memory rather than querying only active ones.
        return alarmClockDao.getAll().filter { alarmClock -> alarmClock.isActive }
    }

    override suspend fun save(alarmClock: AlarmClockEntity): Long {
        // Scheduling below uses the id returned by the DAO, not alarmClock.id.
        val id = alarmClockDao.save(alarmClock)

        if (alarmClock.isActive) {
            createAlarm(id, alarmClock)
        } else {
            cancelAlarm(alarmClock)
        }

        return id
    }

    override suspend fun rescheduleAllAlarmClocks() {
        getAll().forEach { alarmClock ->
            Timber.d(alarmClock.toString())
            // Cancels first, then save either schedules the alarm again or leaves it cancelled,
            // depending on isActive.
            cancelAlarm(alarmClock)
            save(alarmClock)
        }
    }

    /**
     * An unknown id does nothing; otherwise the station is replaced and the alarm rescheduled
     * through save.
     */
    override suspend fun rescheduleAlarmClockById(alarmClockId: Long, replaceStationKey: String) {
        get(alarmClockId)?.let { alarmClock ->
            save(alarmClock.copy(stationKey = replaceStationKey))
        }
    }

    override suspend fun delete(alarmClock: AlarmClockEntity) {
        // The alarm is cancelled before the row is removed, while its id and station are still at
        // hand.
        cancelAlarm(alarmClock)

        alarmClockDao.delete(alarmClock)
    }

    override suspend fun getAlarmClocksAsJSON(): String {
        val alarmClocks = getAll()
        return json {
            obj("alarms" to array(alarmClocks.map { alarmClock ->
                obj(
                    "selectedDays" to array(alarmClock.selectedDays),
                    "wakeupTime" to obj(
                        "hour" to alarmClock.wakeUpTime.substring(0, 2).toInt(),
                        "minute" to alarmClock.wakeUpTime.substring(3, 5).toInt()
                    ),
                    "isActive" to alarmClock.isActive,
                    "stationKey" to alarmClock.stationKey
                )
            })
            )
        }.toJsonString()
    }

    private fun createAlarm(alarmClockId: Long, alarmClock: AlarmClockEntity) {
        // there are no scheduled days, nothing to schedule and no earlier alarm to keep
        if (alarmClock.selectedDays.isEmpty()) {
            cancelAlarm(alarmClock)
            return
        }

        // The Long id is truncated to Int to serve as the PendingIntent request code.
        val alarmIntent: PendingIntent = createPendingIntent(alarmClockId.toInt(), alarmClock)
        val wakeUpTime: Long = nextAlarmTimeForAlarmClockInEpochMillis(alarmClock)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        val showIntent = Intent(context, AlarmClockEntryListActivity::class.java)
        val showPendingIntent = PendingIntent.getActivity(
            context,
            alarmClockId.toInt(),
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // The show intent opens the alarm list when the user taps the system's alarm clock
        // display.
        val alarmClockInfo = AlarmManager.AlarmClockInfo(wakeUpTime, showPendingIntent)

        alarmManager?.setAlarmClock(alarmClockInfo, alarmIntent)
    }

    private fun createPendingIntent(alarmId: Int, alarmClock: AlarmClockEntity):
        PendingIntent {
        val intent = Intent(context, OnAlarmReceiver::class.java)
        // unique data uri so each alarm gets its own PendingIntent
        intent.data = Uri.parse("data:alarm/$alarmId")
        intent.putExtra(EXTRAS_ALARM_ID, alarmId)
        intent.putExtra(EXTRAS_STATION_KEY, alarmClock.stationKey)
        intent.putExtra(EXTRAS_VOLUME_IN_PERCENT, alarmClock.volumeInPercent)
        Timber.d("createPendingIntent: volumeInPercent ${alarmClock.volumeInPercent} ")

        // FLAG_UPDATE_CURRENT replaces the extras of a matching existing PendingIntent, so a
        // changed station or volume reaches the receiver.
        return PendingIntent.getBroadcast(
            context,
            alarmId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun cancelAlarm(alarmClock: AlarmClockEntity) {
        Timber.d("cancelAlarm: id=${alarmClock.id} stationKey=${alarmClock.stationKey}")

        // AlarmManager matches on request code and the intent's data and component, not its
        // extras, so rebuilding this intent finds the scheduled one.
        val alarmIntent = createPendingIntent(alarmClock.id.toInt(), alarmClock)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager

        alarmManager?.cancel(alarmIntent)
    }

    private fun nextAlarmTimeForAlarmClockInEpochMillis(alarmClock: AlarmClockEntity): Long {
        // Splits "07:30" into 7 and 30; destructuring needs at least two parts.
        val (hour, minute) = alarmClock.wakeUpTime.split(":").map { it.toInt() }

        // Starts from today at the wake-up time, even if that time has already passed.
        var wakeUpTime: ZonedDateTime = ZonedDateTime.now().withHour(hour).withMinute(minute)
            .withSecond(0)
        val now: ZonedDateTime = ZonedDateTime.now()

        // selectedDays counts Monday as 0 through Sunday as 6. Example: on Wednesday at 08:00 with
        // 07:00 and days {2, 4}, Wednesday matches but is past, Thursday is skipped, and Friday
        // 07:00 is returned.
        while (true) {
            val day = wakeUpTime.dayOfWeek

            // checks if selected day is possible
            if (alarmClock.selectedDays.contains(
                    when (day) {
                        DayOfWeek.MONDAY -> 0
                        DayOfWeek.TUESDAY -> 1
                        DayOfWeek.WEDNESDAY -> 2
                        DayOfWeek.THURSDAY -> 3
                        DayOfWeek.FRIDAY -> 4
                        DayOfWeek.SATURDAY -> 5
                        DayOfWeek.SUNDAY -> 6
                        else -> -1
                    }
                )
            ) {
                // if the time is still in the future return this time
                if (wakeUpTime.isAfter(now)) {
                    // Converts seconds to the milliseconds AlarmManager expects.
                    return wakeUpTime.toEpochSecond() * 1000
                }
            }

            wakeUpTime = wakeUpTime.plusDays(1)
        }
    }
}
