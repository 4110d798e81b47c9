/*
 * Reads, writes and deletes a single stored login row in the loginresponse table through Room,
 * always addressing it by id 0.
 */
package de.garmemex.hitradioffh.login.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class LoginDao {
    /**
     * REPLACE overwrites an existing row with the same id, so repeated saves keep only one row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE )
    abstract suspend fun save(entity: LoginEntity)

    @Query("SELECT * FROM loginresponse WHERE id = 0")
    abstract suspend fun get(): LoginEntity?

    @Query("SELECT * FROM loginresponse WHERE id = 0")
    abstract fun getLiveData(): LiveData<LoginEntity>

    @Query("DELETE FROM loginresponse WHERE id = 0")
    abstract suspend fun delete()
}
