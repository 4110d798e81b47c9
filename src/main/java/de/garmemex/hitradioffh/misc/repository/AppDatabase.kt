/*
 * Declares the Room database that keeps stations, alarm clocks, logins, menu items and global
 * values in one schema. It hands out one DAO per area, and Room generates the code behind the
 * abstract accessors.
 */
package de.garmemex.hitradioffh.misc.repository

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.garmemex.hitradioffh.alarmclock.AlarmClockDao
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntity
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.login.repository.LoginDao
import de.garmemex.hitradioffh.login.repository.LoginEntity
import de.garmemex.hitradioffh.menu.repository.GlobalValueEntity
import de.garmemex.hitradioffh.menu.repository.MenuDao
import de.garmemex.hitradioffh.menu.repository.MenuItemsEntity

/**
 * Room checks the stored schema against these entities, so changing an entity's columns needs a
 * higher version and a migration.
 */
@Database(
    entities = [StationEntity::class, AlarmClockEntity::class, LoginEntity::class, MenuItemsEntity::class, GlobalValueEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Lets Room store List<String> and List<Int> values as JSON text columns.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun alarmClockDao(): AlarmClockDao

    abstract fun loginDao(): LoginDao

    abstract fun menuDao(): MenuDao

    abstract fun stationDao(): StationDao
}
