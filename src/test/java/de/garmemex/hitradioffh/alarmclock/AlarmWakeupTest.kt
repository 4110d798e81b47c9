package de.garmemex.hitradioffh.alarmclock

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The alarm's broadcast wakes AlarmWakeupService in the foreground with the alarm's extras. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlarmWakeupTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun alarmBroadcastStartsTheWakeupServiceInTheForeground() {
        // the broadcast as AlarmClockRepositoryImpl.createPendingIntent builds it
        app.sendBroadcast(
            Intent(app, OnAlarmReceiver::class.java).setData(Uri.parse("data:alarm/3"))
                .putExtra("alarmId", 3).putExtra("stationKey", "80er").putExtra("volumeInPercent", 70)
        )
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(AlarmWakeupService::class.java.name, start.component!!.className)
        assertEquals(AlarmWakeupService.ACTION_PREPARE_ALARM, start.action)
        assertEquals(listOf(3, "80er", 70), listOf(start.getIntExtra("alarmId", 0), start.getStringExtra("stationKey"), start.getIntExtra("volumeInPercent", 0)))

        val service = Robolectric.buildService(AlarmWakeupService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(AlarmWakeupService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    }
}
