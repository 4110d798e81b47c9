/*
 * Runs the data-layer repositories and APIs, built from Koin definitions, against a local HTTPS
 * server run by a Python script. Each test checks what they write to Room and the default shared
 * preferences, and how they handle tokens. The server is started once for the class and stopped
 * after it. Koin is rebuilt before each test and stopped after it, so no singleton keeps state
 * from one test to the next. Token tests seed access_token and refresh_token in preferences, and
 * the server's answers decide whether the refresh succeeds.
 */
package de.garmemex.hitradioffh.data

import android.app.Application
import android.preference.PreferenceManager
import android.os.Looper
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import de.garmemex.hitradioffh.*
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.auto.AndroidAutoApi
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.LogoutException
import de.garmemex.hitradioffh.tracking.TrackingApi
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinComponent
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.get
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The data layer as App's Koin module builds it, against the FFH stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest : KoinComponent {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun koin() {
        stopKoin()
        startKoin {
            androidContext(app)
            modules(module {
                // Only this definition is built with the application passed in; the others are
                // used as plain values.
                single(definition = AppOnCreateAppModuleClosure1x2(app))
                single(definition = AppOnCreateAppModuleClosure1x5)
                single(definition = AppOnCreateAppModuleClosure1x7)
                single(definition = AppOnCreateAppModuleClosure1x9)
                single(definition = AppOnCreateAppModuleClosure1x10)
                single(definition = AppOnCreateAppModuleClosure1x11)
                single(definition = AppOnCreateAppModuleClosure1x12)
                single(definition = AppOnCreateAppModuleClosure1x16)
                single(definition = AppOnCreateAppModuleClosure1x17)
                single(definition = AppOnCreateAppModuleClosure1x18)
                single(definition = AppOnCreateAppModuleClosure1x19)
                single(definition = AppOnCreateAppModuleClosure1x21)
                single(definition = AppOnCreateAppModuleClosure1x22)
                single(definition = AppOnCreateAppModuleClosure1x24)
            })
        }
    }

    @After
    fun noKoin() = stopKoin()

    @Test
    fun stationRefreshFillsRoomAndPrefsAndSkipsAnUnchangedList() = runBlocking {
        // The first refresh fills Room with three stations and writes the ad, car and cache
        // preferences from the same response.
        get<StationRepository>().updateStations()
        assertEquals(listOf("ffh", "80er", "lounge"), get<StationDao>().getAllStationsSuspend().map { it.key })
        assertEquals(30, prefs.getInt("adPrerollDelay", 0))
        assertEquals(600, prefs.getInt("adPrerollCapping", 0))
        assertEquals("ffh lounge", prefs.getString("autoModeStations", null))
        assertTrue(prefs.getString("stationPlaylistUrlJson", "")!!.contains("playlist.json"))
        // The exact string is compared, so key order and the value written for each station
        // matter.
        assertEquals("{\"ffh\":\"1\",\"80er\":\"1\",\"lounge\":\"1\"}", prefs.getString("stationsCacheJson", null))

        // same ETag: the server answers 304 and nothing is written
        prefs.edit().putString("autoModeStations", "unchanged").commit()
        get<StationRepository>().updateStations()
        assertEquals("unchanged", prefs.getString("autoModeStations", null))
    }

    @Test
    fun menuRefreshStoresItemsGlobalValuesAndTabs() = runBlocking {
        val repo = get<MenuRepository>()
        repo.updateMenu(app)
        // Menu URLs are expected to be the server base joined with the item's path.
        assertEquals("${FfhApiServer.BASE}/web/login", repo.getUrlForMenuKey("login"))
        assertEquals(listOf("Radio", "Podcasts"), repo.getTabsConfig(app).map { it.tabTitle })
        val items = repo.get()
        // Observing makes the LiveData active.
        items.observeForever {}
        // The first value can arrive later, so the loop idles the looper and sleeps 20 ms, up to
        // 100 times, about two seconds in all.
        repeat(100) { if (items.value == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals(listOf("Startseite", "Radio", "Wecker"), items.value!!.map { it.label })
    }

    @Test
    fun appConfigWritesThePrefsItsReadersUse() = runBlocking {
        get<AppConfigRepository>().updateAppConfig()
        // The expected keys show interstitial settings stored under dotted names, with the capping
        // stored as a Long.
        assertEquals("/ffh/app_start", prefs.getString("interstitials.startapp_zone", null))
        assertEquals(3600L, prefs.getLong("interstitials.startapp_capping_in_sec", 0L))
        assertEquals("app_startstream", prefs.getString("startStream", null))
    }

    @Test
    fun serverSideTrackingPostsItsForms() = runBlocking {
        prefs.edit().putString("rtffh_cookie", "c-1").commit()
        val api = get<TrackingApi>()
        api.sendVolumeChange("ffh", "up", 80, true)
        api.sendShare("ffh", "4711")
        // The server records each received form under /_received/, and the test reads it back.
        api.sendCurrentPlaybackPosition("comedy-1", 12000)
        val volume = FfhApiServer.get("/_received/volume.json")
        // The body is the failure message. The last argument true is expected to show as the
        // context androidauto.
        assertTrue(volume, volume.contains("\"volume\": \"80\"") && volume.contains("\"context\": \"androidauto\""))
        assertTrue(FfhApiServer.get("/_received/share.json").contains("\"songId\": \"4711\""))
        // The position of 12000 ms is expected as seconds, "12.0".
        assertTrue(FfhApiServer.get("/_received/tracking/audio.json").contains("\"currentPlaybackPosition\": \"12.0\""))
    }

    @Test
    fun anExpiredTokenIsRefreshedOnceAndTheRequestRetried() = runBlocking {
        // Expired access token, valid refresh token. A new access token must be stored, and the
        // retried request must still fill all three stations.
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "example-refresh-token").commit()
        get<StationRepository>().updateStations()
        assertNotEquals("expired", prefs.getString("access_token", null))
        assertEquals(3, get<StationDao>().getAllStationsSuspend().size)
    }

    @Test
    fun theCarsRootAndSubviewAreFetchedAgainWithTheRefreshedToken() = runBlocking {
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "example-refresh-token").commit()
        val api = get<AndroidAutoApi>()
        assertNotNull(api.fetchAutoRootStructureJson(null))

        // Expires the token again, so the subview fetch also takes the refresh path.
        prefs.edit().putString("access_token", "expired").commit()
        val urls = mutableListOf<String>()
        // A Fuel interceptor that records each URL and passes the request on unchanged. It is
        // removed in finally because FuelManager.instance is shared.
        val record: ((Request) -> Request) -> ((Request) -> Request) = { next -> { request -> urls += request.url.toString(); next(request) } }
        FuelManager.instance.addRequestInterceptor(record)
        try {
            assertNotNull(api.fetchSubviewJson("podcast-comedy", null, 0))
        } finally {
            FuelManager.instance.removeRequestInterceptor(record)
        }
        // A URL without a token yields "none". Exactly two subview calls are expected: first with
        // the expired token, then the retry with the refreshed one.
        val tokens = urls.filter { it.contains("/auto/subview.json") }.map { it.substringAfter("access_token=", "none") }
        assertEquals(listOf("expired", prefs.getString("access_token", null)), tokens)
    }

    @Test
    fun carNewsThatAreNoListAreEmpty() = runBlocking {
        val api = get<AutoTrafficNewsApi>()
        // The news view is expected to give the single item news-1.
        assertEquals(listOf("news-1"), api.getTrafficNewsData("news").map { it.key })
        // a body that is not a list (here the car's root object) gives no news, as a failed request does
        assertTrue(api.getTrafficNewsData("root").isEmpty())
    }

    @Test(expected = LogoutException::class)
    fun aRejectedRefreshLogsOut() = runBlocking {
        // A refresh token the server rejects must end in LogoutException.
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit()
        get<StationRepository>().updateStations()
    }

    @Test(expected = LogoutException::class)
    fun a401AgainAfterTheRefreshLogsOut() = runBlocking {
        // Here the refresh succeeds but the retried request is rejected again, which must also end
        // in LogoutException.
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "locked-account-refresh-token").commit()
        get<StationRepository>().updateStations()
    }

    @Test
    fun withoutNetworkTheRefreshFailsAndTheLookupIsEmpty() = runBlocking {
        // With the server stopped, connections fail. It is restarted in finally so the tests that
        // follow still have it.
        FfhApiServer.stop()
        try {
            assertTrue(runCatching { get<StationRepository>().updateStations() }.exceptionOrNull() is FuelError)
            // The station refresh is expected to pass the FuelError on. The playlist event lookup
            // instead returns null.
            assertNull(get<PlaylistEventApi>().fetchPlaylistEvent(4711, "ffh"))
        } finally {
            FfhApiServer.start()
        }
    }

    /**
     * One server process for the whole class; its start may poll up to 100 times, 100 ms apart.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
