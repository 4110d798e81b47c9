/*
 * Room access to stations_table, offering one id-ordered read as observable LiveData, a suspend
 * call or a blocking call.
 */
package de.garmemex.hitradioffh.audio.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class StationDao {

    /**
     * The delete and insert share one transaction, so a failed insert rolls back the delete.
     */
    @Transaction
    open suspend fun updateStations(entities: List<StationEntity>) {
        deleteAll()
        saveAll(entities)
    }

    @Query("DELETE FROM stations_table")
    abstract suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun saveAll(entities: List<StationEntity>)

    @Query("SELECT * FROM stations_table ORDER BY id ASC")
    abstract fun getAllStations(): LiveData<List<StationEntity>>

    @Query("SELECT * FROM stations_table ORDER BY id ASC")
    abstract suspend fun getAllStationsSuspend(): List<StationEntity>

    /**
     * This call does not suspend, so Room rejects it on the main thread unless main-thread queries
     * are allowed.
     */
    @Query("SELECT * FROM stations_table ORDER BY id ASC")
    abstract fun getAllStationsFromDb(): List<StationEntity>

}
