/*
 * Robolectric tests that browse, play, search and send custom commands to MediaPlayerService
 * through a media3 MediaBrowser, with FfhApiServer started before each test and stopped after it.
 * connect stores the news and traffic preferences before building the browser and keeps the
 * browser so stopServer can release it. The MediaBrowser extensions wrap each call in await, which
 * pumps the main looper until the future is done. Most tests first walk browseToComedy, which also
 * waits for the radio tab's stations and loads the tree that the later choices and searches use.
 * Results are checked on the browser, in MediaQueueRepository's Auto playlist and in what
 * FfhApiServer recorded under /_received.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.preference.PreferenceManager
import android.service.media.MediaBrowserService
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.SettableFuture
import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_DISABLE_BOOKMARK
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_ENABLE_BOOKMARK
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_FAST_FORWARD
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_NEWS_BUTTON
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_REWIND
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_THUMB_DOWN
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_THUMB_UP
import de.garmemex.hitradioffh.audio.MediaPlayerService.Companion.ACTION_TRAFFIC_BUTTON
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.player.PlayerFragment
import java.io.File
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MediaPlayerService as the car's media library, against the FFH stand-in */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class AndroidAutoTest {
    /**
     * Getters, so each reference reads the current test's application and Koin graph.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val component get() = ComponentName(app, MediaPlayerService::class.java)
    private val queue get() = GlobalContext.get().koin.get<MediaQueueRepository>()
    /**
     * Set by connect and released after the test; it stays null when a test never connects.
     */
    private var browser: MediaBrowser? = null

    @Before
    fun startServer() = FfhApiServer.start()

    @After
    fun stopServer() {
        // Released before the server stops, so no test leaves a connected controller behind.
        browser?.release()
        FfhApiServer.stop()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        // Up to 1000 rounds of a main-looper idle plus a 15 ms sleep, then the test fails with a
        // message naming what was awaited.
        repeat(1000) {
            if (check()) return
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(15)
        }
        fail("no $what")
    }

    private fun <T> await(future: Future<T>): T {
        // The future completes only once the main looper delivers its result, so it is polled
        // instead of blocked on.
        waitFor("result") { future.isDone }
        // The future is already done, so the zero timeout returns the value or rethrows its
        // failure without waiting.
        return future.get(0, TimeUnit.SECONDS)
    }

    private fun connect(newsAndTraffic: Boolean = false): MediaBrowser {
        // commit writes synchronously, so both flags are stored before the session connects.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("autonews", newsAndTraffic).putBoolean("autotraffic", newsAndTraffic).commit()
        return await(MediaBrowser.Builder(app, SessionToken(app, component)).buildAsync()).also { browser = it }
    }

    /**
     * Asks for the first page of up to 100 children; value!! fails the test on an error result.
     */
    private fun MediaBrowser.children(parentId: String) = await(getChildren(parentId, 0, 100, null)).value!!

    /**
     * Custom commands carry only the action name, with empty arguments.
     */
    private fun MediaBrowser.send(action: String) = await(sendCustomCommand(SessionCommand(action, Bundle.EMPTY), Bundle.EMPTY))

    /**
     * Only the media id is sent; the checks that follow expect the session to turn it into the
     * playing item with its title.
     */
    private fun MediaBrowser.choose(mediaId: String) {
        setMediaItem(MediaItem.Builder().setMediaId(mediaId).build())
        prepare()
        play()
    }

    // the session's item (a controller shows the item it has set at once, with no metadata)
    private fun MediaBrowser.playing(mediaId: String, title: String) =
        currentMediaItem?.mediaId == mediaId && currentMediaItem?.mediaMetadata?.title == title && playWhenReady

    /**
     * The custom actions of the session's button layout in order; a button without a session
     * command maps to null.
     */
    private fun MediaBrowser.layout() = customLayout.map { it.sessionCommand?.customAction }

    // the car's way down to the comedy episodes: root, the tabs (the stations once their list is loaded), the subview
    private fun MediaBrowser.browseToComedy(): List<MediaItem> {
        // The Auto root has two tabs, "radio" followed by "podcasts".
        assertEquals(listOf("radio", "podcasts"), children(AutoUtils.getAutoRootItem(app).mediaId).map { it.mediaId })
        // The radio tab fills only after the stations have loaded, so it is polled until it holds
        // two.
        waitFor("stations in the radio tab") { children("radio").size == 2 }
        assertEquals(listOf("podcast-comedy"), children("podcasts").map { it.mediaId })
        return children("podcast-comedy")
    }

    @Test
    fun carBrowsesTheAutoRootItsTabsAndSubviews() {
        // mapUri gives the content URI under which AlbumArtContentProvider serves a cached copy,
        // and its path also names the file in the cache directory.
        val cachedArtwork = AlbumArtContentProvider.mapUri(Uri.parse("${FfhApiServer.BASE}/img/comedy-1.png"), app)
        // Writing three bytes to that file makes the first episode's artwork count as cached.
        File(app.cacheDir, cachedArtwork.path!!).writeBytes(byteArrayOf(1, 2, 3))
        val browser = connect()

        val episodes = browser.browseToComedy()
        assertEquals(listOf("ffh", "lounge"), browser.children("radio").map { it.mediaId })
        // The comedy entry is a browsable folder, and its episodes are playable items.
        assertTrue(browser.children("podcasts")[0].mediaMetadata.isBrowsable == true)
        assertEquals(listOf("Folge 1", "Folge 2"), episodes.map { it.mediaMetadata.title.toString() })
        assertTrue(episodes.all { it.mediaMetadata.isPlayable == true })
        // cached artwork goes through AlbumArtContentProvider, the rest stays on the web
        assertEquals(cachedArtwork, episodes[0].mediaMetadata.artworkUri)
        // Reading through the provider returns exactly the bytes written to the cache.
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(cachedArtwork)!!.use { it.readBytes() })
        // The second episode has no cache file, so its artwork URI stays unchanged.
        assertEquals(Uri.parse("${FfhApiServer.BASE}/img/comedy-2.png"), episodes[1].mediaMetadata.artworkUri)

        // a car connects with a legacy media browser from Android Auto's package: it gets the Auto root
        val legacyIntent = Intent(MediaBrowserService.SERVICE_INTERFACE).setComponent(component)
        // Robolectric binds the legacy browser intent to the binder that the running service
        // returns for it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(legacyIntent, component, HostApp.boundService!!.get().onBind(legacyIntent))
        // The calling uid is registered with both the app's package and CAR.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName, CAR)
        // A context whose package name is CAR, so the legacy browser connects as that package.
        val car = object : ContextWrapper(app) { override fun getPackageName() = CAR }
        val connected = SettableFuture.create<Unit>()
        // Connection is signalled through the future, which await polls while the main looper runs
        // the callback.
        val carBrowser = android.media.browse.MediaBrowser(car, component, object : android.media.browse.MediaBrowser.ConnectionCallback() {
            override fun onConnected() { connected.set(Unit) }
        }, null)
        carBrowser.connect()
        await(connected)
        assertEquals(AutoUtils.getAutoRootItem(app).mediaId, carBrowser.root)
        // The car's connect also marks Android Auto as used and sends a tracking event that
        // FfhApiServer records.
        assertTrue(AutoUtils.isAndroidAutoUsedAtleastOnce(app))
        waitFor("the car's connect tracked") { FfhApiServer.get("/_received/matomo.php").contains("\"e_c\": \"car\", \"e_a\": \"connect\"") }
        carBrowser.disconnect()
    }

    @Test
    fun choosingAStationOrAnEpisodeInTheCarPlaysIt() {
        val browser = connect()
        browser.browseToComedy()

        // a browse outside the Auto tree leaves the car's items as they were: the station plays in the Auto playlist
        browser.children("elsewhere")
        browser.choose("lounge")
        waitFor("the station") { browser.playing("lounge", "FFH Lounge") }
        // Choosing the station also makes it the queue's current station.
        assertEquals("lounge", queue.currentStationAsLiveData.value?.key)
        // The Auto playlist holds the radio tab's two stations.
        assertEquals(listOf("ffh", "lounge"), queue.getAutoPlaylistItems().map { it.key })

        browser.choose("comedy-2")
        waitFor("the episode") { browser.playing("comedy-2", "Folge 2") }
        // Choosing an episode replaces the playlist with its podcast's episodes, and position 1 is
        // comedy-2's index.
        assertEquals(listOf("comedy-1", "comedy-2"), queue.getAutoPlaylistItems().map { it.key })
        assertEquals(1, queue.getAutoPlaylistPosition())
    }

    @Test
    fun anEpisodeTheCarPlaysShowsInThePhonesPlayerWhichKeepsItsStation() {
        // The activity is set up before the car connects, so its player fragment observes the
        // session from the start.
        val player = Robolectric.buildActivity(MainHostActivity::class.java).setup().get().playerFragment as PlayerFragment
        val browser = connect()
        browser.browseToComedy()
        browser.choose("lounge")
        // The fragment's view model takes up the station chosen in the car.
        waitFor("the station in the player") { player.playerFragmentViewModel.viewState.value?.currentStation?.key == "lounge" }
        browser.choose("comedy-2")
        waitFor("the episode in the player") { player.binding.songTitleTextView.text.toString() == "Folge 2" }
        // The episode changes the player's title but leaves the view model's current station at
        // "lounge".
        assertEquals("lounge", player.playerFragmentViewModel.viewState.value?.currentStation?.key)
    }

    @Test
    fun anEndedEpisodeIsReportedAndTheNextOnePlays() {
        val browser = connect()
        browser.browseToComedy()
        // The first episode starts, and reaching the second shows that it ran to its end.
        browser.choose("comedy-1")
        // the episode plays on the main looper's clock to its end
        awaitOnMainLooper { browser.playing("comedy-2", "Folge 2").takeIf { it } }
        val reports = awaitOnMainLooper { FfhApiServer.get("/_received/tracking/audio.json").takeIf { it.contains("comedy-1") } }
        // The report for the finished episode gives 3.0 seconds as its position, its full length.
        assertTrue(reports, reports.contains("\"audioId\": \"comedy-1\", \"currentPlaybackPosition\": \"3.0\""))
    }

    @Test
    fun carSearchFindsStationsAndEpisodesByName() {
        val browser = connect()
        browser.browseToComedy()
        // Searching takes two steps: search announces the query, and getSearchResult reads its
        // first page of up to 100.
        fun search(query: String): List<String> {
            await(browser.search(query, null))
            return await(browser.getSearchResult(query, 0, 100, null)).value!!.map { it.mediaId }
        }
        assertEquals(listOf("lounge"), search("lounge"))
        // Lower-case "folge" finds both episode titles, so matching ignores case.
        assertEquals(listOf("comedy-1", "comedy-2"), search("folge"))
        // A fuller query narrows the result to one episode.
        assertEquals(listOf("comedy-2"), search("Folge 2"))
    }

    @Test
    fun carThumbsAndBookmarkSendTheSongOnAir() {
        val browser = connect(newsAndTraffic = true)
        browser.browseToComedy()
        // With news and traffic enabled, a station shows five buttons: thumbs up, thumbs down,
        // bookmark on, news and traffic.
        waitFor("the station's buttons") {
            browser.layout() == listOf(ACTION_THUMB_UP, ACTION_THUMB_DOWN, ACTION_ENABLE_BOOKMARK, ACTION_NEWS_BUTTON, ACTION_TRAFFIC_BUTTON)
        }
        // Has the service load the on-air metadata for station "ffh" with the given id.
        HostApp.boundService!!.get().updateMetadataFromApi(4711, "ffh")
        waitFor("the song on air") { queue.eventMetadata.value?.playlistEventResponse != null }

        // Each command is awaited before the next is sent, so like, dislike, bookmark on and
        // bookmark off go out in that order.
        listOf(ACTION_THUMB_UP, ACTION_THUMB_DOWN, ACTION_ENABLE_BOOKMARK, ACTION_DISABLE_BOOKMARK).forEach { browser.send(it) }
        waitFor("both votes sent") { FfhApiServer.get("/_received/vote.json").let { it.contains("\"like\"") && it.contains("\"dislike\"") } }
        // Splitting on the bookmark key gives three or more pieces once the key occurs twice, once
        // for enabling and once for disabling.
        waitFor("the bookmark sent twice") { FfhApiServer.get("/_received/bookmarks.json").split("4711-13711").size >= 3 }
        val sent = FfhApiServer.get("/_received/vote.json")
        assertTrue(sent, sent.contains("\"action\": \"like\"") && sent.contains("\"action\": \"dislike\"") && sent.contains("\"songId\": \"4711\""))
        val bookmarks = FfhApiServer.get("/_received/bookmarks.json")
        assertTrue(bookmarks, bookmarks.contains("\"bookmark\": \"4711-13711\"") && bookmarks.contains("\"context\": \"androidauto\""))
    }

    @Test
    fun carSeeksEpisodesAndPlaysNewsAndTrafficAtTheCurrentItem() {
        val browser = connect(newsAndTraffic = true)
        browser.browseToComedy()
        // Set and prepared without play, so the episode's buttons and seekability can be checked
        // while it is paused.
        browser.setMediaItem(MediaItem.Builder().setMediaId("comedy-1").build())
        browser.prepare()
        waitFor("the episode's buttons") {
            // An episode has rewind and fast forward in place of the thumbs and bookmark, and
            // keeps news and traffic.
            browser.layout() == listOf(ACTION_REWIND, ACTION_FAST_FORWARD, ACTION_NEWS_BUTTON, ACTION_TRAFFIC_BUTTON)
        }
        waitFor("a seekable episode") { browser.isCurrentMediaItemSeekable }
        // the stand-in's episodes are 3 s long: 10 s on is their end
        browser.send(ACTION_FAST_FORWARD)
        // Fast forward stops at the episode's end, and the range lets the position land just short
        // of 3000 ms.
        waitFor("the episode's end") { browser.currentPosition in 2_900L..3_000L }
        browser.send(ACTION_REWIND)
        // Rewinding from near 3 s stops at the start.
        waitFor("the episode's start") { browser.currentPosition == 0L }

        browser.play()
        waitFor("the episode") { browser.playing("comedy-1", "Folge 1") }
        browser.send(ACTION_NEWS_BUTTON)
        // The news item plays in place of the episode.
        waitFor("the news") { browser.playing("news-1", "Nachrichten 12 Uhr") }
        browser.send(ACTION_TRAFFIC_BUTTON)
        waitFor("the traffic") { browser.playing("traffic-1", "Verkehr aktuell") }
        // Each insertion goes ahead of the current item, so traffic comes before news, followed by
        // the two episodes.
        assertEquals(listOf("traffic-1", "news-1", "comedy-1", "comedy-2"), queue.getAutoPlaylistItems().map { it.key })
    }

    companion object {
        /**
         * Package name that the legacy car browser reports and that the uid is registered with.
         */
        const val CAR = "com.google.android.projection.gearhead"
    }
}
