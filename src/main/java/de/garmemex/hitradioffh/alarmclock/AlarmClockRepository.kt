/*
 * Storage contract for alarm clocks. It offers suspend reads for one-off queries and LiveData
 * reads that the view models observe. save returns a Long id, which the list view model uses to
 * open the new entry.
 */
package de.garmemex.hitradioffh.alarmclock

import androidx.lifecycle.LiveData

interface AlarmClockRepository {
    suspend fun getAll(): List<AlarmClockEntity>
    suspend fun get(id: Long): AlarmClockEntity?
    fun getAllAsLiveData(): LiveData<List<AlarmClockEntity>>
    fun getAsLiveData(id: Long): LiveData<AlarmClockEntity>
    suspend fun getAllActiveAlarms(): List<AlarmClockEntity>
    suspend fun save(alarmClock: AlarmClockEntity): Long
    suspend fun rescheduleAllAlarmClocks()
    suspend fun rescheduleAlarmClockById(alarmClockId: Long, replaceStationKey: String)
    suspend fun delete(alarmClock: AlarmClockEntity)
    suspend fun getAlarmClocksAsJSON(): String
}
