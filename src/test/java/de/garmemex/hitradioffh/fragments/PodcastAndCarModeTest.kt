/*
 * Drives MainHostActivity through the JavaScript bridge object registered on its WebView as
 * "Android", the way the page would, with FfhApiServer serving stations, episodes and audio. Each
 * test loads stations through the Koin StationRepository, builds the activity, and calls bridge
 * methods inside onJavaBridge. It then polls with awaitOnMainLooper until a dialog fragment, the
 * queue or a stored preference reaches the expected state. Results are read from the shared
 * MediaQueueRepository, from the fragments' bindings, and from the server's /_received/ paths,
 * which record what the app sent. The server is started once before the class and stopped after
 * it.
 */
package de.garmemex.hitradioffh.fragments

import android.webkit.WebView
import androidx.recyclerview.widget.ItemTouchHelper
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.PacedAudioTrack
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.player.ItemTouchHelperCustom
import de.garmemex.hitradioffh.player.PodcastItemAdapter
import de.garmemex.hitradioffh.player.PodcastItemViewHolder
import de.garmemex.hitradioffh.player.StationAutoAdapter
import de.garmemex.hitradioffh.player.StationAutoViewHolder
import de.garmemex.hitradioffh.player.WebViewJavaScriptApi
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.onJavaBridge
import org.junit.Test
import android.preference.PreferenceManager
import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.player.StationAdapter
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The page starts a playlist or car mode; MainHostActivity opens the podcast player or the car-mode player.
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class PodcastAndCarModeTest {

    /**
     * Resolved from the global Koin container on every read, so it is the same repository instance
     * the running app fills.
     */
    private val queue get() = GlobalContext.get().koin.get<MediaQueueRepository>()

    /**
     * Polls done on the main looper until it returns non-null, and returns that value; a null
     * answer means not ready yet.
     */
    private fun <T : Any> await(done: () -> T?): T = awaitOnMainLooper(done = done)

    /**
     * Runs the activity through its setup lifecycle, then takes the bridge object from the
     * WebView's shadow so tests can call its methods directly, without a page.
     */
    private fun start(): Pair<MainHostActivity, WebViewJavaScriptApi> {
        val activity = Robolectric.buildActivity(MainHostActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        return activity to shadowOf(webView).getJavascriptInterface("Android") as WebViewJavaScriptApi
    }

    // episodes the stand-in does not serve: playback stops at the first, so the player stays on it
    private fun episode(n: Int, folder: String = "missing") =
        """{"audioId":"a$n","title":"Folge $n","artist":"FFH","sound":"${FfhApiServer.BASE}/$folder/a$n.wav","duration":120,"image":""}"""

    /**
     * A fragment that is found but not yet resumed, or has no station title yet, counts as not
     * ready, so the assertions never read an unfilled binding.
     */
    private fun podcastPlayer(activity: MainHostActivity) = await {
        (activity.supportFragmentManager.findFragmentByTag(MainHostActivity.PODCAST_MODE_TAG) as? PodcastDialogFragment)
            ?.takeIf { it.isResumed && it.binding.stationTextViewPodcast.text.isNotEmpty() }
    }

    @Test
    fun pagePlaylistOpensThePodcastPlayerWhoseListDeletesBySwipeAndLeavingClosesIt() {
        // Stations are loaded before the activity starts; the carousel check at the end expects
        // three of them.
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val (activity, api) = start()
        // The first argument is the promise id; the second is the page's playlist of three
        // episodes.
        onJavaBridge { api.playerPlaylist("p1", """{"playlist":[${episode(1)},${episode(2)},${episode(3)}]}""") }
        val podcast = podcastPlayer(activity)
        assertEquals("Folge 1", podcast.binding.stationTextViewPodcast.text.toString())
        assertEquals("FFH", podcast.binding.artistTextViewPodcast.text.toString())
        assertEquals("2:00", podcast.binding.totalTime.text.toString())
        // its thumbs vote for the song on air
        HostApp.boundService!!.get().updateMetadataFromApi(4711, "ffh")
        // The thumbs buttons need the song id in the fragment before a click can send a vote.
        await { podcast.songId }
        podcast.binding.thumbsUpButton.performClick()
        assertEquals(activity.getString(R.string.voting_notification_like), podcast.binding.votingNotificationText.text.toString())
        // Polls the server's record of received votes until it holds a like, then checks that the
        // like carries song 4711.
        val sent = await { FfhApiServer.get("/_received/vote.json").takeIf { it.contains("\"like\"") } }
        assertTrue(sent, sent.contains("\"songId\": \"4711\""))

        val list = podcast.binding.podcastItemList
        val adapter = list.adapter as PodcastItemAdapter
        assertEquals(3, adapter.itemCount)
        // A 1000 px EXACTLY spec for both sides gives the list a real size, so it can lay out rows
        // and find view holders.
        val exactly = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY)
        list.scrollToPosition(1) // an item fills the list: half of the second and half of the third show
        list.measure(exactly, exactly)
        list.layout(0, 0, 1000, 1000)
        list.scrollBy(0, 500)
        // Calls the swipe callback directly for the row at adapter position 1, which is Folge 2,
        // instead of performing a drag.
        ItemTouchHelperCustom(podcast.playerFragmentViewModel, adapter)
            .onSwiped(list.findViewHolderForAdapterPosition(1)!!, ItemTouchHelper.LEFT)
        // Removing index 1 from Folge 1, 2, 3 leaves Folge 1 and Folge 3 in the queue, and the
        // adapter shrinks to match.
        assertEquals(listOf("Folge 1", "Folge 3"), queue.getCurrentPodcastList().map { it.title })
        assertEquals(2, adapter.itemCount)
        // the last episode moved up: its row is bound again, so a tap on it plays its new place
        list.measure(exactly, exactly)
        list.layout(0, 0, 1000, 1000)
        // Laying out again rebinds the moved row, so its stored pos is 1, the index a tap on it
        // would play.
        assertEquals(1, (list.findViewHolderForAdapterPosition(1) as PodcastItemViewHolder).pos)
        // the page appends an episode and jumps to it
        onJavaBridge { api.playerAppend("p2", """{"element":${episode(4)}}""") }
        // The append brings the queue back to three entries: Folge 1, Folge 3, Folge 4, so index 2
        // below is Folge 4.
        await { queue.getCurrentPodcastList().takeIf { it.size == 3 } }
        onJavaBridge { api.playerPlayElement("p3", """{"index":2}""") }
        await { podcast.binding.stationTextViewPodcast.text.toString().takeIf { it == "Folge 4" } }

        // Clearing the playlist ends podcast mode, and the dialog should be removed.
        onJavaBridge { api.playerClear("p4", "{}") }
        // True only once the fragment is gone: a fragment that is still found maps to null, which
        // keeps the wait going.
        await { activity.supportFragmentManager.findFragmentByTag(MainHostActivity.PODCAST_MODE_TAG)?.let { null } ?: true }
        // the carousel has the stations again, and the page's skip moves on
        val carousel = activity.findViewById<ViewPager2>(R.id.viewPager)
        await { (carousel.adapter as? StationAdapter)?.stations?.takeIf { it.size == 3 } }
        onJavaBridge { api.playerSkip("p5", """{"direction":"forward"}""") }
        // The skip is seen through the last_station_key preference, which the test expects to end
        // at 80er.
        await { PreferenceManager.getDefaultSharedPreferences(activity).getString("last_station_key", null)?.takeIf { it == "80er" } }
    }

    /**
     * Runs with the PacedAudioTrack shadow installed, and the episode's sound comes from the audio
     * folder, which the server serves.
     */
    @Test
    @Config(shadows = [PacedAudioTrack::class])
    fun aPlayingEpisodeShowsItsPositionInThePodcastPlayer() {
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val (activity, api) = start()
        onJavaBridge { api.playerPlaylist("p1", """{"playlist":[${episode(1, "audio")}]}""") }
        val podcast = podcastPlayer(activity)
        // the stand-in's episode lasts 3 s: its position moves on while it plays
        await { podcast.binding.podcastSeekBar.value.takeIf { it in 1f..2f } }
        // The queue is still in podcast mode while the episode plays.
        assertTrue(queue.isPodcastMode)
    }

    @Test
    fun carModeShowsTheStationGridPlaysTheNewsAndCloses() {
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val (activity, api) = start()
        // Opens car mode; the AutoModeDialogFragment is then looked up by AUTO_MODE_TAG and
        // awaited until it is resumed.
        onJavaBridge { api.showCarMode("p1", "{}") }
        val car = await {
            (activity.supportFragmentManager.findFragmentByTag(MainHostActivity.AUTO_MODE_TAG) as? AutoModeDialogFragment)
                ?.takeIf { it.isResumed }
        }
        assertTrue(AutoModeDialogFragment.isShowing())
        // The station grid fills asynchronously; the test waits for at least one item.
        await { car.binding.ffhViewPagerRecyclerView.adapter!!.itemCount.takeIf { it > 0 } }

        // The news tap puts news items into the queue; the first one must carry the NEWS label.
        car.binding.newsImageView.performClick()
        val news = await { queue.getCurrentPodcastList().takeIf { it.isNotEmpty() } }
        assertEquals(AutoModeLabel.NEWS, news.first().label)

        // the stations come in another order: the rows move without being bound again, and a tap plays the row's station
        val grid = car.binding.ffhViewPagerRecyclerView
        // The car-mode station list, built from the view model's current stations update; the !!
        // fails the test when the update has no value.
        val stations = car.playerFragmentViewModel.getAutoStations(car.playerFragmentViewModel.getStationsUpdate().value)!!
        val exactly = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY)
        // The grid is laid out once before the data changes, so that rows already exist when the
        // new order comes in.
        grid.measure(exactly, exactly)
        grid.layout(0, 0, 1000, 1000)
        (grid.adapter as StationAutoAdapter).setData(stations.reversed())
        grid.measure(exactly, exactly)
        grid.layout(0, 0, 1000, 1000)
        (grid.findViewHolderForAdapterPosition(1) as StationAutoViewHolder).imageView!!.performClick()
        Thread.sleep(3000) // the tracker sends the tap on its own thread
        // The server's record of tracking requests; the tapped station must appear as the event
        // name with action station.
        val tapped = FfhApiServer.get("/_received/matomo.php")
        assertTrue(tapped, tapped.contains("\"e_a\": \"station\", \"e_n\": \"${stations[0].name}\""))

        // The close button removes the dialog, and isShowing must then report false.
        car.binding.icCloseAutoMode.performClick()
        await { activity.supportFragmentManager.findFragmentByTag(MainHostActivity.AUTO_MODE_TAG)?.let { null } ?: true }
        assertFalse(AutoModeDialogFragment.isShowing())
    }

    /**
     * Each test in the class shares one running FfhApiServer.
     */
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
