/*
 * Tests the media queue repository, resolved from Koin under Robolectric, in its three modes: a
 * live-station queue, a podcast queue and a car playlist. Before each test Koin is restarted with
 * the cast context, cast manager, tracking and queue definitions, and the queue is taken from it.
 * After each test Koin is stopped, so every test gets a new queue. Several calls post their
 * results to the main looper, so tests run it with idle() before reading those values. Each test
 * first loads the station list, and later steps expect the queue to return to a station from it.
 */
package de.garmemex.hitradioffh.audio.repository

import android.os.Looper
import com.google.android.gms.cast.framework.CastContext
import de.garmemex.hitradioffh.AppOnCreateAppModuleClosure1x22
import de.garmemex.hitradioffh.AppOnCreateAppModuleClosure1x27
import de.garmemex.hitradioffh.AppOnCreateAppModuleClosure1x4
import de.garmemex.hitradioffh.audio.api.playlistEvent.Current
import de.garmemex.hitradioffh.audio.api.playlistEvent.Dminfos
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.utils.createPodcastFromJson
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The plain Application is used, so the app's own Application subclass is never created and only
 * the Koin definitions below exist.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaQueueRepositoryTest {
    /**
     * A getter, so each use reads the current Robolectric application rather than one captured
     * when the test instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var repo: MediaQueueRepository

    /**
     * Three stations with indexes 0, 1 and 2 and keys ffh, 80er and 90er. Every URL embeds the
     * key, so a test can tell which station an item came from by its stream URL. The high-quality
     * URL is given with http, and stationQueue expects it back with https.
     */
    private val stations = listOf("ffh", "80er", "90er").mapIndexed { i, key ->
        StationEntity(i, key, "FFH $key", "https://www.ffh.de/$key", "http://streams.ffh.de/$key/mp3/lq",
            "http://streams.ffh.de/$key/mp3/hq", "https://static.ffh.de/$key.png", listOf("#e30613", "#ffffff"),
            "https://ads.ffh.de/vast?$key", "https://www.ffh.de/$key", "Ich höre $key")
    }

    @Before
    fun startKoinAsApp() {
        // startKoin throws if a global container is already running, so any leftover one is
        // stopped first.
        stopKoin()
        // the definitions of App.onCreate's module that the queue needs (App's CastContext definition takes the App itself)
        startKoin {
            androidContext(app)
            modules(module {
                // Koin singles are lazy, so getSharedInstance runs only when a definition asks for
                // a CastContext.
                single<CastContext> { CastContext.getSharedInstance(app) }
                single<ChromeCastManager>(definition = AppOnCreateAppModuleClosure1x4)
                single<TrackingApi>(definition = AppOnCreateAppModuleClosure1x22)
                // Resolving the queue with get() builds it together with any of these singles that
                // its definition asks for.
                single<MediaQueueRepository>(definition = AppOnCreateAppModuleClosure1x27)
            })
        }.koin.let { repo = it.get() }
    }

    @After
    fun tearDown() = stopKoin()

    /**
     * Runs all tasks now due on the main looper, so values posted by the queue are visible to the
     * asserts that follow.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun stationQueue() {
        // Only ffh gets a playlist URL. The start key 80er sits at index 1, so the expected queue
        // position is 1.
        repo.setFromStationEntities(stations, mapOf("ffh" to "https://www.ffh.de/playlist/ffh"), "80er")
        idle()
        assertEquals(listOf("ffh", "80er", "90er"), repo.stationKeys)
        assertEquals(1, repo.currentQueuePosition)
        assertEquals("80er", repo.currentStationAsLiveData.value?.key)
        assertEquals("80er", repo.stationsUpdate.value?.startStationKey)
        // The hq field with its scheme turned to https: the queue is expected to pick the
        // high-quality stream.
        assertEquals("https://streams.ffh.de/80er/mp3/hq", repo.getCurrentMediaItem().localConfiguration?.uri.toString())

        // an unknown start key falls back to the first station
        repo.setFromStationEntities(stations, emptyMap(), "gone")
        // No idle() comes before this assert, so this call is expected to set the current station
        // synchronously.
        assertEquals("ffh", repo.currentStationAsLiveData.value?.key)

        // the song on air reaches the player's page with its names as the playlist has them
        repo.updateMediaDescription(0, PlaylistEventResponse("4711", "", Current("song", Dminfos(artist = "Mötley Crüe", title = "Dr. Feelgood"))))
        // Index 0 is ffh, the current station after the fallback. The player event JSON's
        // titleInfo is expected to carry the artist and title unchanged, umlauts included.
        val titleInfo = JSONObject(repo.createDataJsonForPlayerEvent("changed")).getJSONObject("titleInfo")
        assertEquals("Mötley Crüe - Dr. Feelgood", titleInfo.getString("artist") + " - " + titleInfo.getString("title"))
    }

    /**
     * A playlist element in the page's JSON shape. The id feeds audioId, title, sound, image and
     * landing page. Duration is 60 and the element is not playing, at position 0.
     */
    private fun element(id: String) = JSONObject(
        """{"audioId":"$id","isPlaying":false,"currentPlaybackPosition":0,"artist":"FFH","title":"Folge $id",
            "sound":"https://audio.ffh.de/$id.mp3","duration":60,"color":["#e30613","#ffffff"],
            "image":"https://static.ffh.de/$id.jpg","sharetext":"Hör mal","landingpage":"https://www.ffh.de/$id"}"""
    )

    @Test
    fun podcastQueue() {
        // Starting on ffh gives leavePodcastMode at the end of this test a station to return to.
        repo.setFromStationEntities(stations, emptyMap(), "ffh")
        val playlist = JSONArray().put(element("a")).put(element("b"))
        // With true as second argument, the queue is expected to enter podcast mode and start at
        // the first element, a.
        repo.setPodcasts((0 until playlist.length()).map { playlist.getJSONObject(it).createPodcastFromJson(app) }, true)
        // Index -1 is expected to append, so c lands after b.
        repo.insertPodcast(element("c").createPodcastFromJson(app), -1)
        idle()
        fun ids() = repo.getCurrentPodcastList().map { it.audioId }
        assertTrue(repo.isPodcastMode)
        assertEquals(listOf("a", "b", "c"), ids())
        assertEquals("a", repo.getCurrentPodcast()?.audioId)

        // Moving c from index 2 to 0 shifts a and b right. The current episode a keeps being
        // current, so the position goes from 0 to 1.
        repo.movePodcast(2, 0)
        assertEquals(listOf("c", "a", "b"), ids())
        assertEquals(1, repo.getPodcastPosition())
        // Deleting c at index 0 moves the position from 1 back to 0 while a stays current, as the
        // media item and player status then show.
        repo.deletePodcast(0)
        idle()
        assertEquals(listOf("a", "b"), ids())
        assertEquals("a", repo.getCurrentMediaItem().mediaId)
        val status = JSONObject(repo.createDataJsonForPlayerEvent("start")).getJSONObject("playerStatus")
        assertEquals("a", status.getJSONObject("playlistElement").getString("audioId"))

        // Position and duration in milliseconds. 30 000 of 60 000 is half the episode and is
        // expected to mark a PARTIALLY; the full 60 000 marks it COMPLETED.
        runBlocking { repo.sendDataToFfhApi(30_000, 60_000L) }
        assertEquals(PodcastCompletionState.PARTIALLY, repo.getTemporaryCompletionStatus("a"))
        runBlocking { repo.sendDataToFfhApi(60_000, 60_000L) }
        assertEquals(PodcastCompletionState.COMPLETED, repo.getTemporaryCompletionStatus("a"))

        // clearPodcasts is expected both to empty the list and to leave podcast mode.
        repo.clearPodcasts()
        assertFalse(repo.isPodcastMode)
        assertTrue(repo.getCurrentPodcastList().isEmpty())

        // A new single-episode queue makes d current. leavePodcastMode then brings back ffh, the
        // station chosen at the start of this test.
        repo.setPodcasts(listOf(element("d").createPodcastFromJson(app)), true)
        assertEquals("d", repo.getCurrentMediaItem().mediaId)
        repo.leavePodcastMode()
        assertFalse(repo.isPodcastMode)
        assertEquals("ffh", repo.getCurrentMediaItem().mediaId)
    }

    /**
     * Overrides isPlaying and sets an AutoModeLabel. The next test relies on both: the playing
     * flag picks the current episode, and the label picks which items deletePodcasts removes.
     */
    private fun podcast(id: String, playing: Boolean = false, label: AutoModeLabel = AutoModeLabel.DEFAULT) =
        element(id).put("isPlaying", playing).createPodcastFromJson(app).also { it.label = label }

    @Test
    fun podcastPositionStaysOnItsEpisode() {
        repo.setFromStationEntities(stations, emptyMap(), "90er")
        // Podcast mode is left while no podcast queue exists yet.
        repo.leavePodcastMode()
        fun ids() = repo.getCurrentPodcastList().map { it.audioId }
        fun current() = repo.getCurrentPodcast()?.audioId

        // a playlist added after podcast mode was left on the third station starts at its playing episode
        repo.setPodcasts(listOf(podcast("a"), podcast("b", playing = true)), false)
        assertEquals(listOf("a", "b"), ids())
        assertEquals("b", current())
        // one added into the queue at the current episode: its playing episode becomes the current one
        repo.setPodcasts(listOf(podcast("n1", label = AutoModeLabel.NEWS), podcast("n2", true, AutoModeLabel.NEWS)), false)
        // b was at index 1, so n1 and n2 take indexes 1 and 2 and b moves to 3. n2, the playing
        // one, becomes current.
        assertEquals(listOf("a", "n1", "n2", "b"), ids())
        assertEquals("n2", current())

        // the news removed while one of them plays, with no episode after them: the last episode is the current one
        repo.deletePodcast(3)
        repo.deletePodcasts(AutoModeLabel.NEWS, -1)
        assertEquals(listOf("a"), ids())
        assertEquals("a", current())

        // every episode removed: the play messages for the page and the cast device have an empty playlist
        repo.deletePodcasts(AutoModeLabel.DEFAULT, -1)
        idle()
        // Even with no element, the page's play message is still expected to be built, with
        // playbackPosition 0.
        assertEquals(0L, JSONObject(repo.createMessageForPlayerPlayElement(0)).getJSONObject("data").getLong("playbackPosition"))
        // With false, getCurrentMediaItem returns a pair whose second part is the cast message.
        // Its playlist must be present but empty.
        val castMessage = JSONObject(repo.getCurrentMediaItem(false).second.toJsonString())
        assertEquals(0, castMessage.getJSONObject("data").getJSONArray("playlist").length())
    }

    /**
     * Only "item" entries get an audio URL. A "station" entry has none and is expected to resolve
     * by its key to the loaded station list.
     */
    private fun autoItem(type: String, key: String) = AutoContentItem(
        type, key, null, "Label $key", "Sublabel $key", null, "https://static.ffh.de/$key.jpg",
        if (type == "item") "http://audio.ffh.de/$key.mp3" else null, null, null, false, "new", 0.0, 90.0,
        arrayOf("#e30613", "#ffffff"), null, null
    )

    @Test
    fun androidAutoPlaylist() {
        repo.setFromStationEntities(stations, emptyMap(), "ffh")
        val items = listOf(autoItem("station", "80er"), autoItem("item", "ep1"), autoItem("item", "ep2"))
        // The items keep their order. The parent id passed here is expected in each item's
        // metadata extras under "parent".
        val mediaItems = repo.getMediaItemsForAutoChildren(items, "podcasts")
        assertEquals(listOf("80er", "ep1", "ep2"), mediaItems.map { it.mediaId })
        assertEquals("podcasts", mediaItems[1].mediaMetadata.extras?.getString("parent"))

        repo.setAutoPlaylistItems(items)
        // Choosing index 1 puts the queue into car playlist mode on ep1. Its audio URL becomes the
        // current media URI, and ep1 is published as the car podcast.
        repo.setAutoPlaylistPosition(1)
        idle()
        assertTrue(repo.isAutoPlaylistMode)
        assertEquals("ep1", repo.currentAutoQueueItem?.key)
        assertEquals("https://audio.ffh.de/ep1.mp3", repo.getCurrentMediaItem().localConfiguration?.uri.toString())
        assertEquals("ep1", repo.getAutoPodcastEventLiveData().value?.currentPodcast?.audioId)

        repo.setAutoPlaylistPosition(0)
        // Index 0 is a station entry, and the update moves the station queue to 80er. The car
        // podcast LiveData then reports isAutoPodcast false.
        repo.updateWebStationsModeCurrentQueuePosition()
        idle()
        assertEquals("80er", repo.getCurrentMediaItem().mediaId)
        assertEquals("80er", repo.currentStationAsLiveData.value?.key)
        assertEquals(false, repo.getAutoPodcastEventLiveData().value?.isAutoPodcast)

        // Leaving car mode keeps 80er as the current media instead of returning to ffh.
        repo.clearAutoPlaylistMode(false)
        assertFalse(repo.isAutoPlaylistMode)
        assertEquals("80er", repo.getCurrentMediaItem().mediaId)

        // the car's playlist left on a station that the station list no longer has: the station stays
        repo.setAutoPlaylistItems(listOf(autoItem("station", "gone")))
        repo.setAutoPlaylistPosition(0)
        repo.clearAutoPlaylistMode(false)
        assertEquals("80er", repo.currentStationAsLiveData.value?.key)

        // left on an episode while the phone has a podcast queue: the car's episodes follow it, the chosen one current
        repo.setPodcasts(listOf(element("a").createPodcastFromJson(app)), true)
        repo.setAutoPlaylistItems(items)
        repo.setAutoPlaylistPosition(2)
        repo.clearAutoPlaylistMode(false)
        assertEquals(listOf("a", "ep1", "ep2"), repo.getCurrentPodcastList().map { it.audioId })
        assertEquals("ep2", repo.getCurrentPodcast()?.audioId)
    }
}
