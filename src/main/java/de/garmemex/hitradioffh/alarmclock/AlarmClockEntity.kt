/*
 * Defines one row of the AlarmClock table; the default id 0 lets Room assign a new key on insert,
 * and volume defaults to 50 percent.
 */
package de.garmemex.hitradioffh.alarmclock

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "AlarmClock")
data class AlarmClockEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val stationKey: String,
    val selectedDays: List<Int>,
    val wakeUpTime: String,
    val isActive: Boolean,
    val volumeInPercent: Int = 50
)
