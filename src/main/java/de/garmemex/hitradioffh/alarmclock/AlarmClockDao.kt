/*
 * Gives Room access to the AlarmClock table: suspend methods for one-off reads and writes, and
 * LiveData queries that emit again when the table changes.
 */
package de.garmemex.hitradioffh.alarmclock

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class AlarmClockDao {
    /**
     * wakeUpTime is stored as text, so rows are ordered by string comparison.
     */
    @Query("SELECT * FROM AlarmClock Order By wakeUpTime ASC")
    abstract suspend fun getAll(): List<AlarmClockEntity>

    @Query("SELECT * FROM AlarmClock Order By wakeUpTime ASC")
    abstract fun getAllAsLiveData(): LiveData<List<AlarmClockEntity>>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM AlarmClock where id = :id")
    abstract suspend fun get(id: Long): AlarmClockEntity?

    @Query("SELECT * FROM AlarmClock where id = :id")
    abstract fun getAsLiveData(id: Long): LiveData<AlarmClockEntity>

    /**
     * An existing id overwrites that row; id 0 gets a generated key, which is returned.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun save(alarmClockEntity: AlarmClockEntity): Long

    @Delete
    abstract suspend fun delete(alarmClockEntity: AlarmClockEntity)

    @Query("DELETE FROM AlarmClock")
    abstract suspend fun deleteAll()

}
