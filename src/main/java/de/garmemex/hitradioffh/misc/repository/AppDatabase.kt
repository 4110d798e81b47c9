package de.garmemex.hitradioffh.misc.repository

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import de.garmemex.hitradioffh.alarmclock.AlarmClockDao
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.login.repository.LoginDao
import de.garmemex.hitradioffh.menu.repository.MenuDao

@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun alarmClockDao(): AlarmClockDao

    abstract fun loginDao(): LoginDao

    abstract fun menuDao(): MenuDao

    abstract fun stationDao(): StationDao
}
