/*
 * Robolectric tests of MediaPlayerService's playback, driven through a media3 MediaController once
 * StationRepository has loaded stations from FfhApiServer, which the companion starts once for the
 * class. Preferences written before connecting set the listener id, cookie, consent string, stream
 * quality and last station that the tests expect in the service's requests. Each test then waits
 * on the main looper for what playback leaves behind: the last_station_key preference, requests
 * recorded under /_received, session metadata or MediaQueueRepository state. The sleep-timer test
 * instead starts the service directly and advances the main looper's clock.
 */
package de.garmemex.hitradioffh.audio

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.provider.Settings
import android.preference.PreferenceManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.utils.createPodcastFromJson
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment
import android.os.Looper
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class MediaPlayerServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Default preferences that the service reads; tests write them with commit so the values are
     * stored before the controller connects.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /** The stations loaded and a media3 controller connected to the service, as MainHostActivity connects it. */
    private fun connectWithStations(): MediaController {
        // Stations are loaded before connecting so the session has items to play.
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, MediaPlayerService::class.java))).buildAsync()
        // Polls the connection future on the main looper; get does not block because the future is
        // already done.
        val controller = awaitOnMainLooper { future.takeIf { it.isDone }?.get() }
        // Waits until the session has set a current item.
        awaitOnMainLooper { controller.currentMediaItem }
        return controller
    }

    /**
     * Sends the action as a custom session command without awaiting the returned future.
     */
    private fun MediaController.command(action: String) = sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle.EMPTY)

    @Test
    fun stationPlaysWithItsNowPlayingAndNextPreviousWrapAround() {
        prefs.edit().putString("listener_id", "L-1").putString("rtffh_cookie", "C-1").putBoolean("highQualityStreamEnabled", false).commit()
        val controller = connectWithStations()
        controller.play()
        // the host's audio output takes the stream as fast as it comes: what stays is what playing left behind
        awaitOnMainLooper { prefs.getString("last_station_key", null) }
        // No last station is stored, so playback starts with "ffh" and records it.
        assertEquals("ffh", prefs.getString("last_station_key", null))
        // the low-quality stream, personalised
        val requested = FfhApiServer.get("/_received/audio/ffh-lq.wav")
        // The recorded request holds the stored listener id and cookie.
        assertTrue(requested, requested.contains("\"listenerid\": \"L-1\", \"cookie\": \"C-1\""))
        // the stream's ICY StreamUrl names the playlist event: its song becomes the session's metadata
        awaitOnMainLooper { controller.mediaMetadata.artist?.toString()?.takeIf { it == "Nena" } }
        assertEquals("99 Luftballons", controller.mediaMetadata.title.toString())

        // Previous from "ffh" gives "lounge", and the two nexts that follow end on "80er", passing
        // "ffh" on the way.
        controller.command(MediaPlayerService.ACTION_PREV)
        awaitOnMainLooper { prefs.getString("last_station_key", null)?.takeIf { it == "lounge" } }
        controller.command(MediaPlayerService.ACTION_NEXT)
        controller.command(MediaPlayerService.ACTION_NEXT)
        // The "80er" low-quality stream has been requested once its record is no longer "[]".
        awaitOnMainLooper { FfhApiServer.get("/_received/audio/80er-lq.wav").takeIf { it != "[]" } }
        assertEquals("80er", prefs.getString("last_station_key", null))
        controller.release()
    }

    @Test
    fun aStationSetWhilePlayingIsRequestedPersonalised() {
        prefs.edit().putString("last_station_key", "80er").putString("listener_id", "L-2").putString("rtffh_cookie", "C-2").putBoolean("highQualityStreamEnabled", false).commit()
        val controller = connectWithStations()
        controller.play()
        // Ready or ended both count, since the host's output may already have played the stream
        // through.
        awaitOnMainLooper { controller.playbackState.takeIf { it == Player.STATE_READY || it == Player.STATE_ENDED } }
        // a swipe while playing hands the station's id to the session
        controller.setMediaItem(MediaItem.Builder().setMediaId("ffh").build())
        val requested = awaitOnMainLooper { FfhApiServer.get("/_received/audio/ffh-lq.wav").takeIf { it.contains("C-2") } }
        // The request carries the stored values and no unreplaced "[listenerid]" token.
        assertTrue(requested, requested.contains("\"listenerid\": \"L-2\", \"cookie\": \"C-2\"") && !requested.contains("[listenerid]"))
        controller.release()
    }

    @Test
    fun aVolumeChangeIsSentWithTheStationAndTracked() {
        val audio = app.getSystemService(AudioManager::class.java)
        // Volume 10 before connecting is the level the service starts from.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0)
        val controller = connectWithStations()
        // the first change is measured from the volume the service started with: a lower one goes down
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0)
        // Android tells the settings' observers of a volume change
        app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        val lowered = awaitOnMainLooper { FfhApiServer.get("/_received/volume.json").takeIf { it != "[]" } }
        // Lowering from 10 to 5 is sent for station "ffh" with volume "33" and direction "down".
        assertTrue(lowered, lowered.contains("\"station\": \"ffh\", \"volume\": \"33\", \"direction\": \"down\""))
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0)
        app.contentResolver.notifyChange(Settings.System.CONTENT_URI, null)
        // Raising to the maximum is expected as volume "100".
        val sent = awaitOnMainLooper { FfhApiServer.get("/_received/volume.json").takeIf { it.contains("\"volume\": \"100\"") } }
        assertTrue(sent, sent.contains("\"station\": \"ffh\", \"volume\": \"100\", \"direction\": \"up\""))
        val tracked = awaitOnMainLooper { FfhApiServer.get("/_received/matomo.php").takeIf { it.contains("\"e_v\": \"100.0\"") } }
        // The change is also tracked, with the station's name as action and 100.0 as value.
        assertTrue(tracked, tracked.contains("\"e_c\": \"set_volume\", \"e_a\": \"HIT RADIO FFH\"") && tracked.contains("\"e_v\": \"100.0\""))
        controller.release()
    }

    @Test
    fun podcastsPlayInTurnReportTheirPositionsAndGiveBackTheRadio() {
        val controller = connectWithStations()
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        // The radio is marked as playing before the podcasts, so the service returns to it after
        // the last episode.
        queue.webRadioWasPlaying = true
        // Two episodes built with createPodcastFromJson, each pointing to a sound on FfhApiServer.
        queue.setPodcasts(listOf("a", "b").map {
            JSONObject().put("audioId", "ep-$it").put("sound", "${FfhApiServer.BASE}/audio/$it.wav").createPodcastFromJson(app)
        }, true)
        // Snapshot of the radio stream's requests, so a later change shows that the radio was
        // requested again.
        val radio = FfhApiServer.get("/_received/audio/ffh.wav")
        controller.play()
        // the episodes in turn, each reported with its end, then the radio again
        val reports = awaitOnMainLooper { FfhApiServer.get("/_received/tracking/audio.json").takeIf { it.contains("\"audioId\": \"ep-b\", \"currentPlaybackPosition\": \"3.0\"") } }
        assertTrue(reports, reports.contains("\"audioId\": \"ep-a\", \"currentPlaybackPosition\": \"3.0\""))
        assertTrue(FfhApiServer.get("/_received/audio/a.wav") != "[]")
        awaitOnMainLooper { FfhApiServer.get("/_received/audio/ffh.wav").takeIf { it != radio } }
        // The queue has left podcast mode after the last episode.
        assertTrue(!queue.isPodcastMode)
        controller.release()
    }

    @Test
    fun aPrerollPlaysBeforeTheStationOnceWithinItsCapping() {
        prefs.edit().putString("last_station_key", "lounge").putString("listener_id", "L-1").putString("IABTCF_TCString", "TC-1").commit()
        val controller = connectWithStations()
        controller.play()
        // the station's VAST, personalised, then the ad's sound and pixels, then the stream
        awaitOnMainLooper { FfhApiServer.get("/_received/audio/lounge.wav").takeIf { it != "[]" } }
        val vast = FfhApiServer.get("/_received/vast.xml")
        // The VAST request carries the consent string and listener id.
        assertTrue(vast, vast.contains("\"consent\": \"TC-1\", \"listenerid\": \"L-1\""))
        assertTrue(FfhApiServer.get("/_received/audio/preroll.wav") != "[]")
        // Both the impression and the start pixel were requested.
        assertTrue(FfhApiServer.get("/_received/ad/impression") != "[]" && FfhApiServer.get("/_received/ad/start") != "[]")
        // within adPrerollCapping the station plays at once
        controller.command(MediaPlayerService.ACTION_NEXT)
        controller.command(MediaPlayerService.ACTION_PREV)
        // Two '{' split the record into three pieces, so the lounge stream has been requested a
        // second time.
        awaitOnMainLooper { FfhApiServer.get("/_received/audio/lounge.wav").takeIf { it.split("{").size == 3 } }
        // The VAST record is unchanged, so no second ad was requested.
        assertEquals(vast, FfhApiServer.get("/_received/vast.xml"))
        controller.release()
    }

    /**
     * Start intent that sets a sleep timer of the given minutes; 0 cancels it.
     */
    private fun sleepTimer(minutes: Int) = Intent()
        .putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_SLEEP_TIMER_MINUTES)
        .putExtra(MediaPlayerService.EXTRAS_KEY_SLEEP_TIMER_MINUTES, minutes)

    @Test
    fun sleepTimerCountsDownStopsPlaybackAndZeroCancelsIt() {
        // Started directly with a one-minute timer, with no controller and no station load.
        val controller = Robolectric.buildService(MediaPlayerService::class.java, sleepTimer(1)).create().startCommand(0, 1)
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        // The wrapped player is set to play directly.
        val player = controller.get().player!!.basePlayer
        player.playWhenReady = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After 5 s of a 60 s timer about 55 seconds remain, and the range allows for when the
        // countdown began.
        assertTrue(queue.sleepTimerSeconds in 50..59)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // After 65 s the minute is over, so the timer has ended and reports -1.
        assertEquals(-1, queue.sleepTimerSeconds)
        // the timer's end stops playback
        assertFalse(player.playWhenReady)

        // A new one-minute timer, followed by 0 after 5 s, must leave the timer cancelled at -1.
        controller.withIntent(sleepTimer(1)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.withIntent(sleepTimer(0)).startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(-1, queue.sleepTimerSeconds)
        controller.destroy()
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
