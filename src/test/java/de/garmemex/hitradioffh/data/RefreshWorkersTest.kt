/*
 * Runs the app's background workers through WorkManager under Robolectric with HostApp, against
 * the local server that the class starts. The application starts Koin and schedules the periodic
 * work the tests expect to find. run enqueues a one-time request for a worker class and runs the
 * main looper until that request's state is final. stationsChanged scans the services the app
 * started for the load-stations action. The last test serves a truncated image from a raw socket
 * and checks that a failed download leaves no cache file.
 */
package de.garmemex.hitradioffh.data

import android.app.Application
import android.net.Uri
import android.preference.PreferenceManager
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.UpdateStationsWorker
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.checkForCache
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.RefreshWorker
import de.garmemex.hitradioffh.misc.UpdateStationCoversWorker
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.IOException
import java.net.ServerSocket

/** The background refreshes App schedules, run by WorkManager against the FFH stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class RefreshWorkersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    private val workManager = WorkManager.getInstance(app)
    /**
     * A getter, so each use reads the Koin started for the current test's application.
     */
    private val koin get() = GlobalContext.get().koin

    private fun run(worker: Class<out androidx.work.ListenableWorker>): WorkInfo.State {
        val request = OneTimeWorkRequest.from(worker)
        workManager.enqueue(request)
        // The lambda gives null until the state is finished, meaning SUCCEEDED, FAILED or
        // CANCELLED.
        return awaitOnMainLooper { workManager.getWorkInfoById(request.id).get().state.takeIf { it.isFinished } }
    }

    /** A worker told MediaPlayerService that the station list changed. */
    private fun stationsChanged() = generateSequence { shadowOf(app).nextStartedService }.any { it.getIntExtra("action", 0) == MediaPlayerService.ACTION_LOAD_STATIONS }

    @Test
    fun updateStationsWorkerFillsTheStationsAndTellsThePlayer() {
        // The periodic station update is expected as unique work named updateStations, still
        // ENQUEUED, before the one-time run below.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("updateStations").get().single().state)
        assertEquals(WorkInfo.State.SUCCEEDED, run(UpdateStationsWorker::class.java))
        assertEquals(listOf("ffh", "80er", "lounge"), runBlocking { koin.get<StationDao>().getAllStationsSuspend() }.map { it.key })
        // nextStartedService removes each service it returns, so a later check sees only services
        // started after this one.
        assertTrue(stationsChanged())
    }

    @Test
    fun refreshWorkerKeepsAValidLoginAndAfterARejectedOneRefreshesEverything() {
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfosForUniqueWork("refresh").get().single().state)
        val login = koin.get<LoginRepository>()
        // A valid token pair and a loaded account, so the first run has a live login.
        prefs.edit().putString("access_token", "example-access-token").putString("refresh_token", "example-refresh-token").commit()
        runBlocking { login.update() }

        assertEquals(WorkInfo.State.SUCCEEDED, run(RefreshWorker::class.java))
        assertEquals("Erika", runBlocking { login.get() }!!.firstname)
        // With the login accepted, the app config is expected not to be fetched, so startStream
        // stays unset.
        assertNull(prefs.getString("startStream", null))

        // A rejected refresh token. The worker must still succeed, clear the login, refresh config
        // and stations, and notify the player service.
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit()
        assertEquals(WorkInfo.State.SUCCEEDED, run(RefreshWorker::class.java))
        assertNull(runBlocking { login.get() })
        assertEquals("app_startstream", prefs.getString("startStream", null))
        assertTrue(prefs.getString("stationsCacheJson", "")!!.contains("lounge"))
        assertTrue(stationsChanged())

        // the station logos are cached for the album art provider
        val covers = awaitOnMainLooper { workManager.getWorkInfosByTag(UpdateStationCoversWorker::class.java.name).get().singleOrNull()?.takeIf { it.state.isFinished } }
        assertEquals(WorkInfo.State.SUCCEEDED, covers.state)
        runBlocking { koin.get<StationDao>().getAllStationsSuspend() }.forEach { station ->
            val cached = File(app.cacheDir, AlbumArtContentProvider.mapUri(Uri.parse(station.logo), app).path!!)
            assertTrue(station.logo, cached.length() > 0)
        }
    }

    @Test
    fun aLogoCutOffMidwayIsNotKeptInTheCache() {
        // a server whose connection drops after the first bytes of the image
        val server = ServerSocket(0)
        thread {
            server.accept().use { socket ->
                val request = socket.getInputStream().bufferedReader()
                // Reads the request headers up to the blank line before answering.
                while (!request.readLine().isNullOrEmpty()) { }
                // The chunk header announces more bytes than the five that follow, and the socket
                // then closes, cutting the body short.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n12345".toByteArray())
            }
        }
        val logo = Uri.parse("http://localhost:${server.localPort}/img/logo.png")
        val cached = AlbumArtContentProvider.mapUri(logo, app)
        // The truncated body must surface as an IOException from checkForCache.
        assertThrows(IOException::class.java) { checkForCache(cached, app, logo) }
        server.close()
        // No partial file may remain at the mapped cache path.
        assertFalse(File(app.cacheDir, cached.path!!).exists())
    }

    /**
     * One server process for the whole class, shared by every test.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
