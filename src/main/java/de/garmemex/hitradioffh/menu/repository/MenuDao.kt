/*
 * Stores the menu as one JSON row under id 0, which can be read once or observed as LiveData, plus
 * a GlobalValues table that maps menu keys to URLs.
 */
package de.garmemex.hitradioffh.menu.repository

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
abstract class MenuDao {
    /**
     * Replace overwrites the stored row when the entity keeps the default id 0.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun saveMenuItems(menuItems: MenuItemsEntity)

    @Query("SELECT * FROM menu_items WHERE id = 0")
    abstract suspend fun getMenuItems(): MenuItemsEntity

    @Query("SELECT * FROM menu_items WHERE id = 0")
    abstract fun getMenuItemsAsLiveData(): LiveData<MenuItemsEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun saveAllGlobalValues(globalValueEntityList: List<GlobalValueEntity>)

    @Query("DELETE FROM GlobalValues")
    abstract suspend fun deleteAllGlobalValues()

    /**
     * Returns null when no row matches the key.
     */
    @Query("SELECT url FROM GlobalValues WHERE menuKey = :menuKey")
    abstract suspend fun getGlobalValue(menuKey: String?): String?
}
