/*
 * Robolectric tests of the alarm's wake-up path. A broadcast to OnAlarmReceiver must start
 * AlarmWakeupService with the alarm's extras, and the service must go to the foreground with
 * NOTIF_ID. The second test loads stations from FfhApiServer, which the companion starts once for
 * the class, and saves an alarm whose station key is not among them. It waits on the main looper
 * until the bound MediaPlayerService's player holds two items with playback requested. It then
 * checks the stream request, the alarm's new station key "ffh" and the music volume derived from
 * the alarm's percentage.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.Application
import android.content.Intent
import android.media.AudioManager
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.data.FfhApiServer
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.koin.core.context.GlobalContext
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

/** The alarm's broadcast wakes AlarmWakeupService in the foreground, which has MediaPlayerService play the alarm. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class AlarmWakeupTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Looked up on each access from the global Koin context that the application started.
     */
    private val koin get() = GlobalContext.get().koin

    @Test
    fun alarmBroadcastStartsTheWakeupServiceInTheForeground() {
        // the broadcast as AlarmClockRepositoryImpl.createPendingIntent builds it
        app.sendBroadcast(
            Intent(app, OnAlarmReceiver::class.java).setData(Uri.parse("data:alarm/3"))
                .putExtra("alarmId", 3).putExtra("stationKey", "80er").putExtra("volumeInPercent", 70)
        )
        // Receivers run on the main looper, so idling delivers the broadcast before the started
        // service is read.
        shadowOf(Looper.getMainLooper()).idle()
        val start = shadowOf(app).nextStartedService
        assertEquals(AlarmWakeupService::class.java.name, start.component!!.className)
        assertEquals(AlarmWakeupService.ACTION_PREPARE_ALARM, start.action)
        // The receiver forwards all three extras unchanged: id 3, key "80er" and volume 70.
        assertEquals(listOf(3, "80er", 70), listOf(start.getIntExtra("alarmId", 0), start.getStringExtra("stationKey"), start.getIntExtra("volumeInPercent", 0)))

        // startCommand(0, 1) passes flags 0 and start id 1, so onStartCommand runs with the
        // forwarded intent.
        val service = Robolectric.buildService(AlarmWakeupService::class.java, start).create().startCommand(0, 1).get()
        assertEquals(AlarmWakeupService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
    }

    @Test
    fun wakeUpPlaysTheAlarmSoundThenTheStationAtTheAlarmVolume() {
        // Fetches the station list from FfhApiServer so that a replacement station exists.
        runBlocking { koin.get<StationRepository>().updateStations() }
        val alarms = koin.get<AlarmClockRepository>()
        // the alarm's station is no longer on air: the first station stands in and the alarm keeps it
        val id = runBlocking { alarms.save(AlarmClockEntity(stationKey = "gone", selectedDays = (0..6).toList(), wakeUpTime = "07:00", isActive = true, volumeInPercent = 70)) }
        val wakeUp = Intent(app, AlarmWakeupService::class.java).setAction(AlarmWakeupService.ACTION_PREPARE_ALARM)
            .putExtra("alarmId", id.toInt()).putExtra("stationKey", "gone").putExtra("volumeInPercent", 70)
        Robolectric.buildService(AlarmWakeupService::class.java, wakeUp).create().startCommand(0, 1)

        // the alarm sound, then the station's stream (played through as fast as the host's audio output takes it)
        val player = awaitOnMainLooper { HostApp.boundService?.get()?.player?.basePlayer?.takeIf { it.playWhenReady && it.mediaItemCount == 2 } }
        // The first item is an android.resource URI and the second an https stream.
        assertEquals(listOf("android.resource", "https"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).localConfiguration!!.uri.scheme })
        // Waits until the requests recorded for the ffh stream contain "event".
        awaitOnMainLooper { FfhApiServer.get("/_received/audio/ffh.wav").takeIf { it.contains("event") } }
        assertEquals("ffh", runBlocking { alarms.get(id) }!!.stationKey)
        val audio = app.getSystemService(AudioManager::class.java)
        // The volume is the stream maximum times the percentage in integer arithmetic: a maximum
        // of 15 gives 15 * 70 / 100 = 10.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
