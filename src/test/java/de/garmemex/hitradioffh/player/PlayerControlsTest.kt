/*
 * Drives PlayerFragment inside MainHostActivity under Robolectric, with FfhApiServer started once
 * for the class and repositories taken from Koin's global context. start refreshes the stations,
 * builds the activity, keeps its controller for teardown and returns the fragment once it is
 * resumed. await passes its check to awaitOnMainLooper and gets back a non-null result. Calls from
 * the page go through onJavaBridge to the web view's Android interface. The app's answers are
 * caught by loaded, which steps the main looper until the web view's last loaded URL contains a
 * given part. Effects on the server are read back from its /_received/ records.
 */
package de.garmemex.hitradioffh.player

import android.widget.TextView
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import java.time.Duration
import android.os.Looper
import androidx.media3.common.Player
import java.io.RandomAccessFile
import org.robolectric.annotation.GraphicsMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.data.FfhApiServer
import de.garmemex.hitradioffh.main.MainHostActivity
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import android.preference.PreferenceManager
import org.junit.BeforeClass
import de.garmemex.hitradioffh.awaitOnMainLooper
import de.garmemex.hitradioffh.onJavaBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import android.content.Intent
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.shadows.ShadowCastContext
import com.google.android.gms.cast.framework.shadows.ShadowCastSession
import org.robolectric.shadow.api.Shadow
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import org.junit.Assert.assertArrayEquals
import android.view.MotionEvent
import androidx.core.view.isVisible
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.infonline.lib.IOLSession
import de.infonline.lib.IOLSessionType
import de.infonline.lib.IOLViewEvent

// PlayerFragment's native controls on the main screen, against the FFH API stand-in.
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class PlayerControlsTest {

    private fun <T : Any> await(done: () -> T?): T = awaitOnMainLooper(done = done)

    /**
     * Set by start so tests that finish the activity can drive it through pause, stop and destroy.
     */
    private var controller: ActivityController<MainHostActivity>? = null

    private fun start(): PlayerFragment {
        // Stations are fetched synchronously first, so they are already loaded when the activity
        // is created.
        runBlocking { GlobalContext.get().koin.get<StationRepository>().updateStations() }
        val activity = Robolectric.buildActivity(MainHostActivity::class.java).setup().also { controller = it }.get()
        // takeIf yields null until the fragment is resumed, which keeps the wait going.
        return await { activity.playerFragment?.takeIf { it.isResumed } }
    }

    /** Plays through the activity's controller until the song the stream's ICY event names shows */
    private fun playUntilTheStreamsSongShows(fragment: PlayerFragment) {
        // The controller can be null until the activity has connected it, so play waits for it.
        await { fragment.lifecycleActivity?.media3Controller }.play()
        await { fragment.binding.artistTextView.text.toString().takeIf { it == "Nena" } }
    }

    /**
     * Sends touch events rather than calling performClick, so listeners that read touches get a
     * down and an up at the same point, 10 ms apart.
     */
    private fun android.view.View.tap() {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** A tap on the mini player's carousel */
    private fun PlayerFragment.openFullPlayer() {
        binding.viewPagerOverlay.tap()
        await { binding.fullScreenPlayer.takeIf { it.isVisible } }
    }

    /** Opens the full player's overflow menu and taps the item */
    private fun PlayerFragment.tapOverflowItem(id: Int): android.widget.PopupMenu {
        // The button shows the popup; its listener is then called directly with the item, skipping
        // any on-screen touch.
        binding.overflowInvisibleButton.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        return popup
    }

    @Test
    fun theCarouselShowsTheStationsNowPlayingFollowsTheSessionAndASwipeSwitchesStation() {
        val fragment = start()
        val adapter = fragment.binding.viewPager.adapter as StationAdapter
        // The test waits until the adapter holds three stations before reading the station name.
        await { adapter.stations.takeIf { it.size == 3 } }
        assertEquals("HIT RADIO FFH", fragment.binding.stationNameTextView.text.toString())
        // the background takes the station's colours
        assertArrayEquals(intArrayOf(Color.parseColor("#003c8c"), Color.parseColor("#0a5ac8")),
            (fragment.binding.background.background as GradientDrawable).colors)
        // play follows the session, and so does the song of the stream's ICY event
        playUntilTheStreamsSongShows(fragment)
        assertEquals("99 Luftballons", fragment.binding.songTitleTextView.text.toString())
        // A progress near 1, within 0.05, is what the play button shows while playing.
        assertEquals(1f, fragment.binding.playButton.progress, 0.05f)
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        // a swipe to the next page
        fragment.binding.viewPager.setCurrentItem(fragment.binding.viewPager.currentItem + 1, false)
        await { prefs.getString("last_station_key", null)?.takeIf { it == "80er" } }
        await { fragment.binding.stationNameTextView.text.toString().takeIf { it == "FFH 80er" } }
        // The swipe is tracked with the station left behind as its name, so e_n is still HIT RADIO
        // FFH.
        val tracked = await { FfhApiServer.get("/_received/matomo.php").takeIf { it.contains("webradio_swipe") } }
        assertTrue(tracked, tracked.contains("\"e_n\": \"HIT RADIO FFH\""))
        // The same swipe also logs an Appeared view event in the SZM session.
        assertEquals(IOLViewEvent.IOLViewEventType.Appeared, IOLSession.getSessionForType(IOLSessionType.SZM).loggedEvents.last().type)
        // the screen left right after a swipe: the carousel's delayed update finds no view and lets it be
        fragment.binding.viewPager.setCurrentItem(fragment.binding.viewPager.currentItem - 1, false)
        shadowOf(Looper.getMainLooper()).idle()
        fragment.requireActivity().finish()
        controller!!.pause().stop().destroy()
        // Advancing 250 ms after destroy runs the delayed update while no view is left; any
        // exception there fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }

    @Test
    fun thePagesPlayAndStopPlayAndStopTheRadio() {
        val fragment = start()
        val controller = await { fragment.lifecycleActivity?.media3Controller }
        await { (fragment.binding.viewPager.adapter as StationAdapter).stations.takeIf { it.size == 3 } }
        // The page's play call starts the stored station, so ffh is stored first and then expected
        // as the media id.
        PreferenceManager.getDefaultSharedPreferences(fragment.requireContext()).edit().putString("last_station_key", "ffh").commit()
        onJavaBridge { fragment.binding.webView.page().playerPlay("p1", "{}") }
        // The activity's playing flag and the controller's media id must both match before the
        // wait ends.
        await { controller.takeIf { fragment.lifecycleActivity!!.isPlaying() && it.currentMediaItem?.mediaId == "ffh" } }
        onJavaBridge { fragment.binding.webView.page().playerStop("p2", "{}") }
        // After the page's stop the controller reaches STATE_IDLE, not a paused ready state.
        await { controller.takeIf { it.playbackState == Player.STATE_IDLE } }
    }

    @Test
    fun theFullPlayerShowsTheArtistImagesWhilePlayingUnlessOnlyAllowedOnWifi() {
        val fragment = start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        prefs.edit().putBoolean("slideShowOnlyInWLANEnabled", true).commit()
        fragment.openFullPlayer()
        playUntilTheStreamsSongShows(fragment)
        // Three seconds pass before the check, so an image the slideshow would show has had time
        // to appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // not on wifi: no slideshow
        assertTrue(!fragment.binding.artistImageView.isVisible)
        prefs.edit().putBoolean("slideShowOnlyInWLANEnabled", false).commit()
        // A new view state is emitted so the fragment renders once more with the changed
        // preference.
        fragment.playerFragmentViewModel.emitViewState()
        await { fragment.binding.artistImageView.takeIf { it.isVisible } }
    }

    @Test
    fun overflowShareSendsTheSongToTheApiAndTheChooser() {
        val fragment = start()
        playUntilTheStreamsSongShows(fragment)
        fragment.tapOverflowItem(R.id.menu_item_share)
        val chooser = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the artist, a dash, then the title of the stream's song.
        assertEquals("Nena - 99 Luftballons", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The API record holds the station key and the song id 4711 of the playing song.
        await { FfhApiServer.get("/_received/share.json").takeIf { it.contains("\"station\": \"ffh\", \"songId\": \"4711\"") } }
    }

    @Test
    fun overflowPlaylistOpensTheStationsPlaylistPageInTheMiniPlayer() {
        val fragment = start()
        await { fragment.playerFragmentViewModel.viewState.value?.currentStation }
        fragment.openFullPlayer()
        // tapOverflowItem returns the popup, so the count checks that the menu offers seven items.
        assertEquals(7, fragment.tapOverflowItem(R.id.menu_item_playlist).menu.size())
        await { shadowOf(fragment.binding.webView).lastLoadedUrl?.takeIf { it == "${FfhApiServer.BASE}/playlist.json" } }
        assertTrue(!fragment.binding.fullScreenPlayer.isVisible)
    }

    @Test
    fun overflowPagesFromTheMenuOpenEachTimeTheyAreChosen() {
        // The menu is loaded before start, so the URLs these items open come from it.
        runBlocking { GlobalContext.get().koin.get<MenuRepository>().updateMenu(RuntimeEnvironment.getApplication()) }
        val fragment = start()
        await { fragment.playerFragmentViewModel.viewState.value?.currentStation }
        // the page's URL is read on another thread, which may answer before or after the tap has returned
        val pages = listOf(R.id.menu_item_station_chooser to "webradiolist", R.id.menu_item_regionselect to "regionselect",
            R.id.menu_item_bookmarks to "bookmarks", R.id.menu_item_settings to "playersettings")
        (pages + pages + pages).forEach { (item, page) ->
            fragment.openFullPlayer()
            // Each pass picks one page; three rounds show that choosing a page again loads it
            // again.
            fragment.tapOverflowItem(item)
            // Idling before and after the wait lets both the other thread's answer and the load it
            // triggers reach the web view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            await { fragment.playerFragmentViewModel.viewState.value?.webViewUrl?.takeIf { it.endsWith("/web/$page") } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            assertEquals("${FfhApiServer.BASE}/web/$page", shadowOf(fragment.binding.webView).lastLoadedUrl)
            // Both the web view and the view state must end on the page chosen in this pass, not
            // on an earlier one.
            assertEquals("${FfhApiServer.BASE}/web/$page", fragment.playerFragmentViewModel.viewState.value?.webViewUrl)
        }
    }

    @Test
    fun aTapOnPlayTracksTheStationsStartAndATapOnPauseItsStop() {
        val fragment = start()
        val name = await { fragment.playerFragmentViewModel.viewState.value?.currentStation?.name }
        // Records received before the tap are counted, so the filter below sees only events this
        // test causes.
        val before = org.json.JSONArray(FfhApiServer.get("/_received/matomo.php")).length()
        // Keeps events after the first before records whose category is webradio and whose name is
        // the current station, and returns their actions in order.
        fun webradioEvents() = org.json.JSONArray(FfhApiServer.get("/_received/matomo.php")).let { all ->
            (before until all.length()).map { all.getJSONObject(it) }.filter { it.optString("e_c") == "webradio" && it.optString("e_n") == name }.map { it.getString("e_a") }
        }
        fragment.binding.playButton.performClick()
        assertEquals("start", await { webradioEvents().firstOrNull() })
        fragment.binding.playButton.performClick()
        // drop(1) skips the start already seen, so stop must come from the second tap.
        await { webradioEvents().drop(1).takeIf { "stop" in it } }
    }

    @Test
    fun aPrerollShowsItsCountdownAndImageWhoseTapOpensItsLinkUntilItEnds() {
        val fragment = start()
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        // a station that arrives later drops the ad from the view state: the ad comes after it
        await { fragment.playerFragmentViewModel.viewState.value?.currentStation }
        // what MediaPlayerService hands over while the ad plays
        queue.adsWizzAd = runBlocking { fetchAdsWizzAd("${FfhApiServer.BASE}/vast.xml") }
        // 75 seconds show as 1:15, since 75 = 1 × 60 + 15.
        queue.prerollCountDownSeconds = 75
        await { fragment.binding.songTitleTextView.text.toString().takeIf { it.endsWith(" 1:15") } }
        assertTrue(fragment.binding.songTitleTextView.text.startsWith(fragment.getString(R.string.preroll_remaining_time_prefix)))
        val image = await { fragment.requireView().findViewById<android.view.View>(R.id.adsWizzImageView).takeIf { it.isVisible } }
        image.tap()
        // Started activities are drained in order until a view intent appears, skipping any other
        // starts queued before it.
        val tab = await { generateSequence { shadowOf(fragment.requireActivity()).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW } }
        // The tap opens the link from the VAST document the server serves.
        assertEquals("${FfhApiServer.BASE}/web/preroll", tab.dataString)
        queue.adsWizzAd = null
        await { image.takeIf { !it.isVisible } }
    }

    @Test
    fun thePagesCastPlaysTheCurrentStationOnTheConnectedDevice() {
        val fragment = start()
        playUntilTheStreamsSongShows(fragment)
        // A non-empty route selector means the cast button is set up to find devices.
        assertTrue(!fragment.binding.mediaRouteButton.routeSelector.isEmpty)
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        onJavaBridge { fragment.binding.webView.page().playChromecast("p1", """{"audio":{}}""") }
        val media = await { session.remoteMediaClient?.mediaInfo }
        // The cast media carries the station key under data.webradio in its custom data.
        assertEquals("ffh", media.customData!!.getJSONObject("data").getString("webradio"))
        // the phone no longer plays
        await { fragment.lifecycleActivity?.media3Controller?.takeIf { it.playbackState == Player.STATE_IDLE } }
        onJavaBridge { fragment.binding.webView.page().getChromecastStatus("c1", "{}") }
        val status = fragment.reply("c1")
        assertTrue(status, status.endsWith("\"c1\", {\"connected\":true})"))
        // leaving the app ends the cast session
        fragment.requireActivity().finish()
        controller!!.pause().stop().destroy()
        assertEquals(null, CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).sessionManager.currentCastSession)
    }

    @Test
    fun anEpisodeOfThePageReachesItsEventsAndCastsFromWhereThePageLeftIt() {
        val fragment = start()
        val page = fragment.binding.webView.page()
        onJavaBridge { page.playerPlaylist("p1", """{"playlist":[{"audioId":"e1","title":"Folge 1","artist":"FFH","sound":"${FfhApiServer.BASE}/missing/e1.wav",
            "duration":120,"image":"","sharetext":"Listen to FFH's episode","currentPlaybackPosition":30}]}""") }
        // the player's event is one script string for the page: the apostrophe is escaped once
        ShadowSystemClock.advanceBy(Duration.ofMillis(100)) // the app takes the playlist on 100 ms later
        // Takes the script the app loads after the page's share text appears, cut to just after
        // the opening quote of its argument.
        val event = fragment.loaded("Listen to FFH").substringAfter("eventReceiver('player', '")
        var end = 0
        // Walks the quoted argument: a backslash skips itself and the next character, so an
        // escaped apostrophe is passed over and the loop stops at the first bare one.
        while (event[end] != '\'') end += if (event[end] == '\\') 2 else 1
        // Only ') may follow, so the argument closes exactly where the script ends, and FFH\'s
        // stays inside it.
        assertEquals("')", event.substring(end))
        // its sound is missing, so it never played here: the cast device starts it at the 30 s the page gave
        await { fragment.takeIf { it.isInPodcastMode } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) // the phone's own start is over before the device connects
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        onJavaBridge { page.playChromecast("p2", """{"audio":{}}""") }
        val episode = await { session.remoteMediaClient?.mediaInfo?.customData?.getJSONObject("data")?.optJSONArray("playlist")?.optJSONObject(0) }
        // The page's 30 second position reaches the device as 30000 milliseconds.
        assertEquals(30_000.0, episode.getDouble("currentPlaybackPosition"), 0.0)
    }

    @Test
    fun aVideoTheCastPlaysShowsInTheCarouselUntilTheListIsCleared() {
        val fragment = start()
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        onJavaBridge { fragment.binding.webView.page().playChromecast("p1", """{"video":{"audioId":"v1","artist":"FFH","title":"Clip","duration":20,"sound":"${FfhApiServer.BASE}/audio/clip.mp4",
            "image":"${FfhApiServer.BASE}/img/clip.jpg","sharetext":"","landingpage":"","color":["#000000","#ffffff"]}}""") }
        // The carousel switches to a VideoAdapter holding the one cast video.
        val adapter = await { (fragment.binding.viewPager.adapter as? VideoAdapter)?.takeIf { it.itemCount == 1 } }
        await { session.remoteMediaClient?.mediaInfo?.customData?.getJSONObject("data")?.optJSONObject("video")?.takeIf { it.getString("audioId") == "v1" } }
        // the device's time of the video shows on the player's slider (its first update only unlocks the next)
        val device = Shadow.extract<ShadowCastSession>(session)
        listOf(4.0, 5.0).forEach { device.receiveMessage("urn:x-cast:de.radioteleffh.chromecast.function", """{"type":"TIME_UPDATE","currentMediaTime":$it}""") }
        // The video's 20 s duration minus the device's 5 s gives -0:15 remaining.
        await { fragment.binding.remainingTime.text.toString().takeIf { it == "-0:15" } }
        // the play button pauses it on the device, and shows that
        fragment.binding.playButton.performClick()
        // A progress of 0 on the play button together with the device not playing shows the pause
        // took effect on both sides.
        await { fragment.binding.playButton.progress.takeIf { it == 0f && session.remoteMediaClient?.isPlaying == false } }
        fragment.clearChromeCastList()
        await { (fragment.binding.viewPager.adapter as? StationAdapter)?.takeIf { it.stations.size == 3 } }
        // The old VideoAdapter still holds its item; only the mode flag and the carousel's adapter
        // change.
        assertTrue(adapter.itemCount == 1 && !fragment.isInChromecastVideoMode)
    }

    @Test
    fun thumbsUpSendsTheVoteAndShowsTheNotification() {
        val fragment = start()
        // an expired login: the vote's 401 refreshes it and the vote is sent again
        val prefs = PreferenceManager.getDefaultSharedPreferences(fragment.requireContext())
        prefs.edit().putString("access_token", "expired").putString("refresh_token", "example-refresh-token").commit()
        // The ids are set directly so no song has to play first.
        fragment.songMasterId = "m4711"
        fragment.songId = "4711"
        fragment.binding.thumbsUpButton.performClick()
        // The notification text is checked right after the click, with no wait for a network
        // answer.
        assertEquals(fragment.getString(R.string.voting_notification_like), fragment.binding.votingNotificationText.text.toString())
        await { FfhApiServer.get("/_received/vote.json").takeIf { it.contains("\"songId\": \"4711\"") } }
        await { FfhApiServer.get("/_received/matomo.php").takeIf { it.contains("musicvote") } }
        assertNotEquals("expired", prefs.getString("access_token", null))
    }

    @Test
    fun heartAsksToLogInWhenLoggedOut() {
        val fragment = start()
        fragment.binding.heartButton.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(fragment.getString(R.string.bookmark_not_logged_in_message),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // a song bookmarked before the login's bookmarks are known counts as bookmarked
        val bookmarks = GlobalContext.get().koin.get<BookmarkApi>()
        bookmarks.onBookmark("4712", "13712", false)
        assertTrue(bookmarks.isBookmarked("4712", "13712"))
    }

    @Test
    fun heartLoggedInBookmarksTheSongAndFollowsIt() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("access_token", "example-access-token").putString("refresh_token", "example-refresh-token").commit()
        // The login's data is loaded with the stored tokens before the fragment starts.
        runBlocking { GlobalContext.get().koin.get<LoginRepository>().update() }
        val fragment = start()
        playUntilTheStreamsSongShows(fragment)
        fragment.binding.heartButton.performClick()
        assertEquals(fragment.getString(R.string.bookmark_added), fragment.binding.votingNotificationText.text.toString())
        // The bookmark key joins the song id and the second id with a dash, as in 4711-13711.
        await { FfhApiServer.get("/_received/bookmarks.json").takeIf { it.contains("\"bookmark\": \"4711-13711\"") } }
        // the login is refreshed after the POST: the song counts as bookmarked once it is back
        await { fragment.playerFragmentViewModel.isBookmarked("4711", "13711").takeIf { it } }
        // The heart's drawable is checked by the resource it was created from.
        assertEquals(R.drawable.ic_heart_filled, shadowOf(fragment.binding.heartButton.drawable).createdFromResId)
    }

    @Test
    fun sleepTimerChoiceStartsTheServicesTimer() {
        val fragment = start()
        fragment.openFullPlayer()
        fragment.tapOverflowItem(R.id.menu_item_sleeptimer)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val list = dialog.getRecyclerView()
        val exactly = android.view.View.MeasureSpec.makeMeasureSpec(1000, android.view.View.MeasureSpec.EXACTLY)
        // Measuring and laying out the list at 1000 by 1000 binds its rows, so the holder at
        // position 1 exists to be clicked.
        list.measure(exactly, exactly)
        list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Started services are drained until the sleep-timer action turns up; other service starts
        // made earlier are skipped.
        val intent = generateSequence { app.nextStartedService }.first { it.getIntExtra("action", 0) == MediaPlayerService.ACTION_SLEEP_TIMER_MINUTES }
        assertEquals(MediaPlayerService::class.java.name, intent.component?.className)
        assertNotEquals(0, intent.getIntExtra("sleepTimerMinutes", 0))
        // the full player shows the time the service's timer has left
        GlobalContext.get().koin.get<MediaQueueRepository>().sleepTimerSeconds = 125
        // 125 seconds show as 2:05, since 125 = 2 × 60 + 5.
        await { fragment.binding.sleepTimerView.takeIf { it.isVisible && it.text.toString() == "2:05" } }
    }

    /**
     * The page's calls are made on the object registered under the name Android, as page
     * JavaScript would make them.
     */
    private fun WebView.page() = shadowOf(this).getJavascriptInterface("Android") as WebViewJavaScriptApi

    /** The page's promise as the app resolves it */
    private fun PlayerFragment.reply(promiseId: String): String = loaded("resolvePromise(\"$promiseId\"")

    /** The next script the app runs in the page that contains [part], caught task by task: Robolectric's web view
     *  takes a javascript: load as its url, so the next view state loads the page again */
    private fun PlayerFragment.loaded(part: String): String {
        val looper = shadowOf(Looper.getMainLooper())
        // Runs up to 5000 steps: a ready task runs first, else the clock jumps to the next delayed
        // one, else it sleeps 5 ms so other threads can post.
        repeat(5000) {
            shadowOf(binding.webView).lastLoadedUrl?.takeIf { it.contains(part) }?.let { return it }
            if (!looper.isIdle) looper.runOneTask() else if (looper.nextScheduledTaskTime > Duration.ZERO) looper.runToNextTask() else Thread.sleep(5)
        }
        // Failing after the last step keeps a lost reply from hanging the test.
        throw AssertionError("nothing loaded with $part")
    }

    private fun PlayerFragment.pick(file: File) {
        // The app's chooser was started for result; answering it with RESULT_OK and the file's Uri
        // acts as the user's pick.
        val chooser = shadowOf(requireActivity()).nextStartedActivityForResult
        shadowOf(requireActivity()).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPickedPictureIsScaledServedToThePageAndUploaded() {
        val fragment = start()
        val webView = fragment.binding.webView
        onJavaBridge { webView.page().choosePicture("p1", "{}") }
        val picked = File(fragment.requireContext().cacheDir, "picked.png")
        // A 3000 by 1500 picture is written, so only its width is over the 2000 limit.
        picked.outputStream().use { Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        fragment.pick(picked)
        assertTrue(fragment.reply("p1").endsWith("\"https://appassets.androidplatform.net/image.jpg\")"))
        // the page loads it from the app, no larger than 2000 x 2000
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://appassets.androidplatform.net/image.jpg")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val served = BitmapFactory.decodeStream(shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.data)
        // Scaling by 2000 / 3000 keeps the 2:1 shape, so 3000 × 1500 becomes 2000 × 1000.
        assertEquals(2000 to 1000, served.width to served.height)
        // and uploads it
        onJavaBridge { webView.page().uploadFile("p2", """{"targetUrl":"${FfhApiServer.BASE}/upload","sourceUrl":"https://appassets.androidplatform.net/image.jpg","identifier":"id1"}""") }
        val upload = await { FfhApiServer.get("/_received/upload").takeIf { it.contains("\"identifier\": \"id1\"") } }
        // The record names the uploaded file, along with the identifier the page gave.
        assertTrue(upload, upload.contains("\"file\": \"file ("))
    }

    @Test
    fun aVideoLargerThanTheLimitIsRefused() {
        val fragment = start()
        onJavaBridge { fragment.binding.webView.page().chooseVideo("v1", "{}") }
        // peek leaves the started intent queued, so pick below can still take it.
        val capture = shadowOf(fragment.requireActivity()).peekNextStartedActivityForResult().intent
            .getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        // The camera intent offered in the chooser limits recording to 20 seconds.
        assertEquals(20, capture.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0))
        val video = File(fragment.requireContext().cacheDir, "picked.mp4")
        // setLength makes a 16 MiB file without writing its bytes, which the test expects the app
        // to refuse.
        RandomAccessFile(video, "rw").use { it.setLength(16L * 1024 * 1024) }
        fragment.pick(video)
        // A refused video resolves the promise with false.
        assertTrue(fragment.reply("v1").endsWith("\"v1\", false)"))
    }

    @Test
    fun audioRecordingAsksForTheMicrophoneThenRecordsForThePage() {
        val fragment = start()
        val page = fragment.binding.webView.page()
        onJavaBridge { page.startAudioRecording("a1", "{}") }
        // Request code 200 answered as denied resolves the first promise with false.
        fragment.onRequestPermissionsResult(200, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(fragment.reply("a1").endsWith("\"a1\", false)"))
        // With the permission granted up front, a second start resolves true directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        onJavaBridge { page.startAudioRecording("a2", "{}") }
        assertTrue(fragment.reply("a2").endsWith("\"a2\", true)"))
        onJavaBridge { page.stopAudioRecording("a3", "{}") }
        // Stopping resolves with an app-local URL for the recording.
        assertTrue(fragment.reply("a3").endsWith("\"https://appassets.androidplatform.net/audio-recording.aac\")"))
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
