/*
 * Hosts the app's navigation graph and acts as the hub between the web content, the playback
 * service and any cast device. A media3 MediaController to MediaPlayerService is connected in
 * onStart and released in onStop, so media3Controller is null outside that window and every
 * playback call on it is null-safe. The playerCallback object receives playback commands, applies
 * them locally through the controller and MainHostViewModel, and mirrors them as JSON messages to
 * a cast device when one is connected. Incoming intents (app links, login callbacks, notification
 * taps, sleep-timer and onboarding requests) are routed by popping the back stack to main_content
 * and then asking NavGraphViewModel to switch screens. The activity also rebuilds the hamburger
 * menu from the view state, shows an offline snackbar from network callbacks registered in
 * onResume, and adds or removes the podcast and auto-mode dialog fragments.
 */
package de.garmemex.hitradioffh.main

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.session.PlaybackState
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.ExpandableListAdapter
import androidx.appcompat.app.AppCompatActivity
import androidx.car.app.connection.CarConnection
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.navigation.findNavController
import androidx.viewpager2.widget.ViewPager2
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.beust.klaxon.KlaxonJson
import com.beust.klaxon.json
import com.google.android.material.snackbar.Snackbar
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.firebase.messaging.FirebaseMessaging
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryListActivity
import de.garmemex.hitradioffh.alarmclock.AlarmUtils
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.chromecast.isNotConnected
import de.garmemex.hitradioffh.databinding.ActivityMainHostBinding
import de.garmemex.hitradioffh.fragments.AutoModeDialogFragment
import de.garmemex.hitradioffh.fragments.PodcastDialogFragment
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.repository.LoginWorker
import de.garmemex.hitradioffh.misc.NavGraphViewModel
import de.garmemex.hitradioffh.misc.OnBackPressed
import de.garmemex.hitradioffh.player.PlayerCallback
import de.garmemex.hitradioffh.player.PlayerFragment
import de.garmemex.hitradioffh.player.StationAdapter
import de.garmemex.hitradioffh.prefs.NotificationUtils
import de.garmemex.hitradioffh.prefs.PrivacyPreferencesActivity
import de.garmemex.hitradioffh.tracking.trackMenuItem
import de.garmemex.hitradioffh.tracking.trackNotificationOpened
import de.garmemex.hitradioffh.tracking.trackNotificationSettingsOpened
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Also implements DialogInterface.OnClickListener because onCreate passes this activity as the
 * button listener of the exact-alarm permission dialog; onClick handles its buttons.
 */
class MainHostActivity : AppCompatActivity(),
    DrawerRemoteControl,
    DialogInterface.OnClickListener {

    /**
     * Intent extra keys are read and partly removed by checkForAppLinkOrNotification. The fragment
     * tags let onCreate find dialog fragments that the fragment manager restored after recreation.
     */
    companion object {
        const val EXTRA_URL =
            "de.boostix.app.android.radio.harmonyfm.url"
        const val EXTRA_CHANNEL_PAYLOAD =
            "de.boostix.app.android.radio.harmonyfm.channel_payload"
        const val EXTRA_TITLE_PAYLOAD =
            "de.boostix.app.android.radio.harmonyfm.title_payload"
        const val EXTRA_ONBOARDING_LAUNCH_URL =
            "de.boostix.app.android.radio.harmonyfm.onboarding_launch_url"

        const val EXTRA_SLEEPTIMER_SETTINGS =
            "de.boostix.app.android.radio.harmonyfm.sleeptimer_settings"

        const val EXTRA_OPEN_NOTIFICATION_PREF_URL =
            "de.boostix.app.android.radio.harmonyfm.open_notification_web_url"

        /**
         * Tag under which the auto-mode fragment is added to android.R.id.content and later looked
         * up by dismissAutoModeDialogFragment and onCreate.
         */
        const val AUTO_MODE_TAG = "AUTO_MODE_PLAYER"

        const val PODCAST_MODE_TAG = "PODCAST_MODE_TAG"

        /**
         * Bundle key used by onSaveInstanceState and onCreate to carry isInAutoModeViaPlayer
         * across recreation.
         */
        private const val IS_IN_AUTO_MODE_VIA_PLAYER = "IS_IN_AUTO_MODE_VIA_PLAYER"

        /**
         * Passed to startActivityForResult when opening the exact-alarm settings screen, and
         * matched in onActivityResult when the user returns.
         */
        private const val REQUEST_CODE_ALARM_PERMISSION = 101

        /**
         * Request code for the runtime notification permission; onRequestPermissionsResult only
         * reacts to results carrying this code.
         */
        const val REQUEST_CODE_NOTIFICATION_PERMISSION = 100
    }

    private lateinit var binding: ActivityMainHostBinding

    /**
     * Pending controller connection created in initializeController; releaseController hands it to
     * MediaController.releaseFuture, which cancels it if still pending or releases the controller
     * if it had already connected.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null

    /**
     * Assigned only by the future's listener once the connection succeeds, and reset to null in
     * releaseController. Until then, play, stop, seek and custom commands sent through it have no
     * effect.
     */
    var media3Controller: MediaController? = null
        private set

    /**
     * Created in onCreate, or taken over from the fragment manager after recreation, so the
     * visibility checks test the instance that is actually attached.
     */
    private var podcastDialogFragment: PodcastDialogFragment? = null
    private var autoModeDialogFragment: AutoModeDialogFragment? = null
    private var alarmManager: AlarmManager? = null
    private var carConnection: CarConnection? = null
    /**
     * Remembers whether auto mode was opened from the player, which makes
     * dismissAutoModeDialogFragment use the fade animation instead of the orientation-based slide.
     * It is saved and restored across recreation.
     */
    private var isInAutoModeViaPlayer = false

    val viewModel: MainHostViewModel by viewModel()

    val chromeCastManager: ChromeCastManager by inject()

    /**
     * Replaced on every refreshHamburgerMenu call. The list listeners read menu items from it with
     * groupPosition - 1, so list group 0 has no menu item of its own.
     */
    var adapter: ExpandableListAdapter? = null

    /**
     * Last expanded group position, or -1 when none has been recorded. The expand listener uses it
     * to keep only one group open at a time.
     */
    var previousGroup = -1


    /**
     * Handles of networks that currently satisfy the request registered in onResume. Because it is
     * a set, a repeated onAvailable for the same network counts once, and the offline snackbar
     * appears only when the last handle is removed.
     */
    private val availableNetworks = LinkedHashSet<Long>()
    /**
     * Offline snackbar shown by onLost. It is cleared when any network becomes available and in
     * onPause.
     */
    private var snackbar: Snackbar? = null

    /**
     * Coroutines launched here run on the main thread, which is why the web view lookups and view
     * model calls inside them can touch views.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * ConnectivityManager delivers these callbacks on its own thread, so each body is posted to
     * the UI thread with runOnUiThread before it touches the set or the snackbar.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        // Example: with Wi-Fi and cellular both reported, losing Wi-Fi leaves one handle and
        // nothing is shown; losing cellular afterwards empties the set, and an indefinite snackbar
        // is shown on main_content until a network returns.
        override fun onLost(network: Network) = runOnUiThread {
            Timber.d("networkCallback: onLost: ${network.networkHandle}")
            availableNetworks.remove(network.networkHandle)

            if (availableNetworks.size == 0) {
                snackbar = Snackbar.make(
                    findViewById(R.id.main_content),
                    R.string.offline_snackbar_message,
                    Snackbar.LENGTH_INDEFINITE
                )
                snackbar?.show()
            }
        }

        // Any available network dismisses the offline message at once, even if other networks are
        // still missing.
        override fun onAvailable(network: Network) = runOnUiThread {
            Timber.d("networkCallback: onAvailable: ${network.networkHandle}")
            availableNetworks.add(network.networkHandle)
            snackbar?.dismiss()
            snackbar = null
        }
    }


    /**
     * Entry point for playback commands coming from the web content. Calls that carry a promiseId
     * are answered through playerFragment.replyJSBridgeWithPayload. Methods wrapped in
     * runOnUiThread run on the main thread; the others run on the thread that calls them.
     */
    val playerCallback: PlayerCallback = object : PlayerCallback {
        // Hands the station key to playStationCoroutine inside the main-thread scope, so the
        // method returns before playback starts.
        override fun playStation(stationKey: String) {
            Timber.d("playerCallback: playStation $stationKey")
            uiScope.launch {
                playStationCoroutine(stationKey)

            }
        }

        // With a cast device connected, the cast player is resumed only if it is not already
        // PLAYING, and the local controller is left untouched. Otherwise nothing happens while
        // local audio is already playing or buffering.
        override fun playerPlay() = runOnUiThread {
            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {

                if (chromeCastManager.playerState.value?.state != PlayerState.PLAYING) {
                    playerFragment?.playFromCast()
                }

                return@runOnUiThread
            }

            if (!isPlaying()) {
                // In podcast mode the controller resumes the current queue item. In radio mode the
                // last station key is replayed instead, and a missing or empty key does nothing.
                if (viewModel.podcastMode) {
                    media3Controller?.play()
                    viewModel.onPlayerStartEvent()
                } else {
                    val playerLastStationKey =
                        PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)
                            .getString("last_station_key", null)

                    Timber.d("playerCallback: playStation $playerLastStationKey")

                    if (!playerLastStationKey.isNullOrEmpty()) {
                        uiScope.launch {
                            playerPlayCoroutine(playerLastStationKey)
                        }
                    }
                }
            }
        }

        // Cast media is always told to stop. The local controller is stopped only when no cast
        // device is connected and local audio is playing, and only that path reports the stop
        // event to the view model.
        override fun stop() = runOnUiThread {
            viewModel.stopChromeCastMedia()
            if (chromeCastManager.chromeCastState.value.isNotConnected()) {
                if (isPlaying()) {
                    media3Controller?.stop()
                    viewModel.onPlayerStopEvent()
                }
            }
        }


        // Replies with a JSON snapshot of the current state. A missing view state or station gives
        // an empty station key, and missing elapsed time counts as 0 ms.
        override fun getState(promiseId: String) = runOnUiThread {
            val viewState = playerFragment?.getViewState()
            val currentStationKey = viewState?.currentStation?.key ?: ""

            val payload = if (viewModel.podcastMode) {
                val podcastIndex = viewState?.podcastEvent?.position ?: -1

                val podcastItems = viewState?.podcastEvent?.podcasts ?: listOf()

                val timePlayed = viewModel.podcastPastMilliseconds.value ?: 0

                // The item is included only when the index is inside the list. For example,
                // position 1 with two podcasts selects the second item, while position 2, or -1
                // when there is no podcast event, gives a null item.
                val podcastItem = if (
                    podcastIndex >= 0 &&
                    podcastItems.isNotEmpty() &&
                    podcastIndex < podcastItems.size
                ) {
                    podcastItems[podcastIndex]
                } else null

                json {
                    fillPodcastStateJson(
                        currentStationKey,
                        podcastIndex,
                        podcastItem,
                        timePlayed
                    )
                }
            } else {
                json {
                    fillStationStateJson(currentStationKey)
                }
            }

            playerFragment?.replyJSBridgeWithPayload(
                promiseId,
                payload.toJsonString()
            )
        }

        // Does nothing until the controller is connected. Both skip flags on the player fragment
        // are set before the command is sent, so the fragment can tell that the next item change
        // came from a user skip.
        override fun skipForward() {
            val viewState = playerFragment?.getViewState()

            if (media3Controller != null) {
                playerFragment?.skipByUser = true
                playerFragment?.isFromSkip = true

                // At the last playlist index the method returns without sending ACTION_NEXT. For
                // example, three podcasts at position 2 give lastPodcastIndex 2. With no podcast
                // event lastPodcastIndex is null, so the command is still sent.
                if (viewModel.podcastMode) {
                    // PODCAST
                    val podcastIndex = viewState?.podcastEvent?.position ?: -1
                    val lastPodcastIndex = viewState?.podcastEvent?.podcasts?.size?.minus(1)

                    if (lastPodcastIndex != null && podcastIndex == lastPodcastIndex) {
                        return
                    }
                    media3Controller?.sendCustomCommand(
                        SessionCommand(MediaPlayerService.ACTION_NEXT, Bundle.EMPTY),
                        Bundle.EMPTY
                    )
                    viewModel.onPlayerSkipForwardEvent()
                } else {
                    // WEBRADIO
                    // Change launchUrl
                    val stationViewPager =
                        findViewById<ViewPager2>(R.id.viewPager)
                    // The adapter maps the next pager page, currentItem + 1, to an index in its
                    // station list. That station's launch page is loaded into the web view first,
                    // but only when it is non-blank and differs from the page already shown.
                    val adapter =
                        stationViewPager?.adapter as? StationAdapter

                    if (adapter != null && stationViewPager != null) {
                        val convertedPosition =
                            adapter.convertCurrentItemToStationListPosition(stationViewPager.currentItem + 1)

                        val nextStation = adapter.stations[convertedPosition]

                        val launchUrl = nextStation.launch

                        val webView = findViewById<WebView>(R.id.webView)
                        if (launchUrl.isNotBlank() && launchUrl != webView.url) {
                            Timber.d("skipForward: launchUrl $launchUrl")
                            playerFragment?.changeWebViewUrl(launchUrl)
                        }
                    }
                    // The radio path sends ACTION_NEXT even when the pager or adapter is missing
                    // and the web view was left unchanged.
                    media3Controller?.sendCustomCommand(
                        SessionCommand(MediaPlayerService.ACTION_NEXT, Bundle.EMPTY),
                        Bundle.EMPTY
                    )
                    viewModel.onPlayerSkipForwardEvent()
                }
            }
        }


        // Mirrors skipForward. In podcast mode, the first item or any item more than three seconds
        // in is restarted instead of moving back.
        override fun skipBackward() {
            val viewState = playerFragment?.getViewState()
            if (media3Controller != null) {
                playerFragment?.skipByUser = true
                playerFragment?.isFromSkip = true

                if (viewModel.podcastMode) {
                    // PODCAST
                    val podcastIndex = viewState?.podcastEvent?.position ?: -1

                    // Position 0 has no previous item, so the current one is rewound and no skip
                    // event is reported.
                    if (podcastIndex == 0) {
                        media3Controller?.seekTo(0)
                        return
                    }

                    // Example: at 4000 ms the current item restarts with seekTo(0). At 2500 ms
                    // ACTION_PREV is sent instead, and only that case reports a skip-backward
                    // event.
                    if ((viewModel.podcastPastMilliseconds.value ?: 0) > 3000) {
                        media3Controller?.seekTo(0)
                    } else {
                        media3Controller?.sendCustomCommand(
                            SessionCommand(MediaPlayerService.ACTION_PREV, Bundle.EMPTY),
                            Bundle.EMPTY
                        )
                        viewModel.onPlayerSkipBackwardEvent()
                    }
                } else {
                    // WEBRADIO
                    // Change launchUrl
                    val stationViewPager =
                        findViewById<ViewPager2>(R.id.viewPager)
                    // Same lookup as skipForward but with currentItem - 1, so the previous
                    // station's launch page is shown before ACTION_PREV goes to the service.
                    val adapter =
                        stationViewPager?.adapter as? StationAdapter
                    if (adapter != null && stationViewPager != null) {
                        val convertedPosition =
                            adapter.convertCurrentItemToStationListPosition(stationViewPager.currentItem - 1)

                        val prevStation = adapter.stations[convertedPosition]

                        val launchUrl = prevStation.launch

                        val webView = findViewById<WebView>(R.id.webView)
                        if (launchUrl.isNotBlank() && launchUrl != webView.url) {
                            Timber.d("skipBackward: launchUrl $launchUrl")
                            playerFragment?.changeWebViewUrl(launchUrl)
                        }
                    }
                    media3Controller?.sendCustomCommand(
                        SessionCommand(MediaPlayerService.ACTION_PREV, Bundle.EMPTY),
                        Bundle.EMPTY
                    )
                    viewModel.onPlayerSkipBackwardEvent()
                }
            }
        }

        // Both calls only forward the promise to the current player fragment; without one, no
        // reply is sent.
        override fun getChannelList(promiseId: String) {
            playerFragment?.onJSGetChannelList(promiseId)
        }

        override fun getTitleInfo(promiseId: String) {
            playerFragment?.onJSGetTitleInfo(promiseId)
        }


        // Every non-null label is removed through the view model with the same cleanUpIndex; null
        // entries are skipped and only logged.
        override fun playerDeleteWithType(podcastTypes: List<AutoModeLabel?>, cleanUpIndex: Int) = runOnUiThread {
            podcastTypes.forEach {
                Timber.d("playerDeleteWithType :: ${it.toString()}")
                it?.let {
                    viewModel.onPlayerDeleteWithType(it, cleanUpIndex)
                }
            }
        }

        // Appending while radio plays stops the stream first. The view state is read before that
        // stop, so the later playback-state check still sees the radio as it was.
        override fun playerAppend(podcast: Podcast, index: Int) = runOnUiThread {
            val viewState = playerFragment?.getViewState()


            if (!viewModel.podcastMode) {
                media3Controller?.stop()
            }

            // The comparison is true both for an empty list and for any null along the chain, so a
            // first item added to an empty queue is flagged to start playing at once.
            if (viewState?.podcastEvent?.podcasts?.isEmpty() != false) {
                // if we are currently playing a radio stream, here we need to start
                // the new podcast item

                PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)
                    .edit()
                    .putBoolean("podcastStartPlaying", true)
                    .commit()

                // An unknown playback state defaults to STATE_PAUSED, so radio is recorded as
                // playing only when a real non-paused state was reported.
                if (!isAudioPaused(viewState?.playbackState?.state ?: PlaybackState.STATE_PAUSED)) {
                    Timber.d("playerPlaylist: web radio was playing")
                    viewModel.setWebRadioWasPlaying(true)
                }
            }

            viewModel.onPodcastAppend(podcast, index)

            // When casting, the same append is sent to the device together with the stored cookie
            // and the access token. The token is URL-encoded as UTF-8, and a missing token or
            // cookie ends up as an empty string in fillAppendJson.
            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }
                val payload = json {
                    fillAppendJson(cookieString, encodedAccessTokenString, podcast, index)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
            }
        }

        // Replaces the queue. The user-interaction flag is reset, radio that was playing is
        // remembered so the view model can return to it, and the start-playing preference is
        // committed synchronously before the delayed load reads state.
        override fun playerPlaylist(podcasts: List<Podcast>) {
            val viewState = playerFragment?.getViewState()

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

            viewModel.setUserInteractionOccurred(false)

            if (!viewModel.podcastMode) {
                if (!isAudioPaused(viewState?.playbackState?.state ?: PlaybackState.STATE_PAUSED)) {
                    Timber.d("playerPlaylist: web radio was playing")
                    viewModel.setWebRadioWasPlaying(true)
                }
            }

            sharedPreferences
                .edit()
                .putBoolean("podcastStartPlaying", true)
                .commit()

            // A single-item playlist while already in podcast mode first saves the current
            // position in seconds. For example, 12500 ms is stored as 12.5.
            if (viewModel.podcastMode && podcasts.size == 1) {
                viewModel.updatePodcastPosition((viewModel.podcastPastMilliseconds.value?.toDouble() ?: 0.0) / 1000)

                // Handler() binds to the calling thread's Looper, so this method must run on a
                // thread that has one. The 100 ms delay lets the preference write and view model
                // updates settle before the playlist is handed over.
                Handler().postDelayed(
                    {
                        playlistSingleRunnable(podcasts)

                    },
                    100
                )
            } else {
                // Any other playlist first leaves the existing podcast mode, so the new list
                // starts from a cleared state.
                if (viewModel.podcastMode) {
                    viewModel.onClearPodcastMode()
                }
                Handler().postDelayed(
                    {
                        playlistRunnable(podcasts)
                    },
                    100
                )
            }
        }

        // The view model update always happens; the cast device receives the same change only
        // while connected.
        override fun playerUpdate(podcast: Podcast, index: Int) {
            viewModel.onPlayerUpdate(podcast, index)

            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillUpdateJson(cookieString, encodedAccessTokenString, podcast, index)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
            }
        }

        // Replies with the current index (-1 without a podcast event), the item list (empty when
        // missing) and the elapsed playback time in milliseconds (0 when unknown).
        override fun playerGetPlaylist(promiseId: String) {
            val viewState = playerFragment?.getViewState()

            val podcastIndex = viewState?.podcastEvent?.position ?: -1
            val podcastItems = viewState?.podcastEvent?.podcasts ?: listOf()
            val timePlayed = viewModel.podcastPastMilliseconds.value ?: 0

            val payload = json {
                fillPlaylistJson(podcastIndex, podcastItems, timePlayed)
            }

            playerFragment?.replyJSBridgeWithPayload(promiseId, payload.toJsonString())
        }

        // Time arrives in seconds and is converted to milliseconds. Local seeking applies only in
        // podcast mode with a non-empty list. When casting in video or podcast mode, the scrub is
        // also sent to the device.
        override fun playerScrub(direction: String, time: Double) = runOnUiThread {
            val viewState = playerFragment?.getViewState()

            if (viewModel.podcastMode) {
                val podcastEvent = viewState?.podcastEvent
                if (podcastEvent != null && podcastEvent.podcasts.isNotEmpty()) {
                    val podcastItem = podcastEvent.podcasts[podcastEvent.position]

                    viewModel.setUserInteractionOccurred(true)

                    // Example: 10000 ms played, "backward" with 15 s gives -5000, clamped to 0.
                    // "forward" with 10 s at 595000 ms on a 600 s item gives 605000, clamped to
                    // 600000. "set" with 700 s on that item also yields 600000. Unknown directions
                    // do nothing.
                    when (direction) {
                        "backward" -> {
                            var position = (viewModel.podcastPastMilliseconds.value ?: 0).toLong() -
                                (time * 1000L).toLong()

                            if (position < 0) position = 0L

                            media3Controller?.seekTo(position)
                            // While paused, the controller reports no progress, so the new
                            // position is pushed to the view model explicitly.
                            if (!isPlaying()) {
                                viewModel.onSendDataToFfhApi(position.toInt())
                            }
                        }
                        "forward" -> {
                            var position = (viewModel.podcastPastMilliseconds.value ?: 0).toLong() +
                                (time * 1000L).toLong()

                            if (position > podcastItem.durationInSeconds * 1000L) {
                                position = (podcastItem.durationInSeconds * 1000L).toLong()
                            }

                            media3Controller?.seekTo(position)
                            if (!isPlaying()) {
                                viewModel.onSendDataToFfhApi(position.toInt())
                            }
                        }

                        "set" -> {
                            val position: Long = if (time > podcastItem.durationInSeconds) {
                                (podcastItem.durationInSeconds * 1000L).toLong()
                            } else {
                                (time * 1000L).toLong()
                            }

                            Timber.d("jump to specified position$position")
                            media3Controller?.seekTo(position)

                            if (!isPlaying()) {
                                viewModel.onSendDataToFfhApi(position.toInt())
                            }
                        }
                    }
                }
            }

            // In video mode, the seek goes only to the cast device and uses the video's elapsed
            // time and the first video item's duration, with the same clamping. In podcast mode,
            // the local seek above and this message both happen.
            if ((playerFragment?.isInChromecastVideoMode == true || this@MainHostActivity.viewModel.podcastMode) && chromeCastManager.chromeCastState.value.isConnected()) {
                if (playerFragment?.isInChromecastVideoMode == true) {
                    val videoEvent = viewState?.videoEvent
                    if (videoEvent != null) {
                        val vimeoItem = videoEvent.video[0]

                        when (direction) {
                            "backward" -> {
                                var position = (viewModel.videoPastMilliseconds.value ?: 0).toLong() -
                                    (time * 1000L).toLong()
                                if (position < 0) position = 0L

                                viewModel.seekToCast(position)
                            }
                            "forward" -> {
                                var position = (viewModel.videoPastMilliseconds.value ?: 0).toLong() +
                                    (time * 1000L).toLong()

                                if (position > vimeoItem.durationInSeconds * 1000L) {
                                    position = (vimeoItem.durationInSeconds * 1000L).toLong()
                                }
                                viewModel.seekToCast(position)
                            }

                            "set" -> {
                                val position: Long = if (time > vimeoItem.durationInSeconds) {
                                    (vimeoItem.durationInSeconds * 1000L).toLong()
                                } else {
                                    (time * 1000L).toLong()
                                }

                                Timber.d("jump to specified position$position")
                                viewModel.seekToCast(position)
                            }
                        }
                    }
                }

                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillScrubJson(cookieString, encodedAccessTokenString, direction, time)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
            }
        }

        // Without a cast device, only the local controller stops. With one, a clear message and a
        // stop go to the device instead. In both cases the interaction flag is reset and podcast
        // and video modes are left.
        override fun playerClear() = runOnUiThread {
            if (chromeCastManager.chromeCastState.value.isNotConnected()) {
                media3Controller?.stop()
            } else {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillClearJson(cookieString, encodedAccessTokenString)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
                viewModel.stopChromeCastMedia()
            }
            viewModel.setUserInteractionOccurred(false)
            viewModel.onLeavePodcastMode()
            viewModel.onLeaveVideoMode()
        }

        // The move is applied in the view model first, then mirrored to a connected cast device
        // with the same indices.
        override fun playerMove(fromIndex: Int, toIndex: Int) {
            viewModel.onPlayerMove(fromIndex, toIndex)

            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillMoveJson(cookieString, encodedAccessTokenString, fromIndex, toIndex)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
            }
        }

        // Ignored when there is no playlist, so neither the view model nor the cast device gets a
        // delete for an empty queue.
        override fun playerDelete(index: Int) {
            val viewState = playerFragment?.getViewState()
            val podcastEvent = viewState?.podcastEvent

            if (podcastEvent == null || podcastEvent.podcasts.isEmpty()) {
                return
            }

            viewModel.onPlayerDelete(index)

            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillDeleteJson(cookieString, encodedAccessTokenString, index)
                }

                viewModel.messageToCastDevice(payload.toJsonString())
            }
        }

        // Switching from radio to a playlist item stops the stream only if it is playing. The
        // start-playing flag is committed before the view model is told which element to play.
        override fun playerPlayElement(index: Int, playbackPosition: Double) = runOnUiThread {
            val viewState = playerFragment?.getViewState()

            Timber.d("playerPlayElement :: $index")
            val podcastEvent = viewState?.podcastEvent
            if (podcastEvent == null || podcastEvent.podcasts.isEmpty()) {
                return@runOnUiThread
            }

            if (!viewModel.podcastMode) {
                if (isPlaying()) {
                    media3Controller?.stop()
                }
            }

            PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)
                .edit()
                .putBoolean("podcastStartPlaying", true)
                .commit()

            // The cast message is sent before the local view model call, so a connected device
            // receives the element and position even if the local handling changes state
            // afterwards.
            val isConnected = chromeCastManager.chromeCastState.value.isConnected()
            if (isConnected) {
                val sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)

                val cookieString = sharedPreferences.getString("rtffh_cookie", "")
                val accessToken = sharedPreferences.getString("access_token", null)
                val encodedAccessTokenString = accessToken?.let { URLEncoder.encode(it, "UTF-8") }

                val payload = json {
                    fillPlayElementJson(cookieString, encodedAccessTokenString, index, playbackPosition)
                }
                viewModel.messageToCastDevice(payload.toJsonString())
            }

            viewModel.onPlayerPlayElement(index, playbackPosition)
        }
    }


    /**
     * Scoped to the main_nav graph in onCreate, so it is shared with that graph's fragments. Every
     * navigation request in this class goes through it after popping the back stack to
     * main_content.
     */
    var navGraphViewModel: NavGraphViewModel? = null


    /**
     * Holds the login state seen by the previous view-state update. A change from logged in to no
     * login response triggers one refresh of the current web page.
     */
    private var isLoggedIn = false


    /**
     * The flag is written before super so it lands in the same bundle the framework saves.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        Timber.d("LifeCycle :: onSaveInstanceState")

        outState.putBoolean(IS_IN_AUTO_MODE_VIA_PLAYER, isInAutoModeViaPlayer)

        super.onSaveInstanceState(outState)
    }

    override fun onRestart() {
        Timber.d("LifeCycle :: onRestart")
        super.onRestart()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        Timber.d("LifeCycle :: onRestoreInstanceState")
        super.onRestoreInstanceState(savedInstanceState)
    }


    /**
     * Returns the current destination fragment, meaning the first child of the primary navigation
     * fragment. It returns null when the manager is null, when there is no primary navigation
     * fragment, or when that fragment is not attached to an activity.
     */
    private fun getCurrentNavigationFragment(fragmentManager: FragmentManager?): Fragment? {
        if (fragmentManager?.primaryNavigationFragment?.activity == null) {
            return null
        }

        val currentFragment = fragmentManager.primaryNavigationFragment
        return currentFragment?.childFragmentManager?.fragments?.firstOrNull()
    }


    /**
     * Order matters here. The layout must be set before findNavController can find main_content,
     * and the nav-graph view model must exist before checkForAppLinkOrNotification uses it at the
     * end.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("LifeCycle :: onCreate")
        super.onCreate(savedInstanceState)

        binding = ActivityMainHostBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val viewModelStoreOwner = findNavController(R.id.main_content)
            .getViewModelStoreOwner(R.id.main_nav)
        val factory = ViewModelProvider.AndroidViewModelFactory(application)
        navGraphViewModel = ViewModelProvider(viewModelStoreOwner, factory).get(
            NavGraphViewModel::class.java
        )

        // Reuses a restored fragment if one was found under its tag, otherwise creates an
        // unattached instance that openPodcastDialogFragment will add later.
        podcastDialogFragment = (supportFragmentManager.findFragmentByTag(PODCAST_MODE_TAG) as? PodcastDialogFragment)
            ?.also { Timber.w("OrientationChange - PodcastDialog Fragment available!!!") } ?: PodcastDialogFragment()

        autoModeDialogFragment =
            (supportFragmentManager.findFragmentByTag(AUTO_MODE_TAG) as? AutoModeDialogFragment)
                ?.also { Timber.w("OrientationChange - AutoMode Fragment available!!!") } ?: AutoModeDialogFragment()

        // False on a first launch, because there is no saved state.
        isInAutoModeViaPlayer = savedInstanceState?.getBoolean(IS_IN_AUTO_MODE_VIA_PLAYER, false) ?: false

        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager?

        if (AlarmUtils.hasAppCancelledAlarms(this)) {
            if (!AlarmUtils.canScheduleAlarm(alarmManager)) {
                AlarmUtils.showAlarmPermissionAlertDialog(
                    this,
                    getString(R.string.alarm_permission_active_alarms_diabled_message),
                    this
                )
            }
        }

        // Read in isCarConnected during onStart to tell the view model whether the phone is
        // projecting to a car.
        carConnection = CarConnection(this)


        binding.drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
            }

            override fun onDrawerClosed(drawerView: View) {
            }

            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        enableSwipeForDrawer()

        val extraUrl = intent.getStringExtra(EXTRA_URL)

        Timber.d("extraUrl: $extraUrl")


        // Gives the hamburger button a top padding equal to the status-bar inset. The insets are
        // returned unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.hamburger) { view, insets ->
            // we want to get insets.top padding inside!
            view.setPadding(0, insets.systemWindowInsetTop, 0, 0)
            insets
        }


        // Child rows are looked up in group groupPos - 1 to match the adapter's indexing.
        // Returning true marks the click as handled.
        binding.expandableListView.setOnChildClickListener { _, _, groupPos, childPos, _ ->

            Timber.d("setOnChildClickListener/groupPosition: $groupPos childPosition: $childPos")

            (adapter?.getChild(groupPos - 1, childPos) as MenuItem?)?.let {
                viewModel.onMenuItemTapped(it)
            }

            true
        }

        // Group 0 is ignored. Returning true suppresses the list's default expand and collapse, so
        // groups with at least one sub item are toggled by hand here, after the tap has been
        // reported to the view model.
        binding.expandableListView.setOnGroupClickListener { _, _, groupPosition, _ ->

            Timber.d("setOnGroupClickListener/groupPosition: $groupPosition")

            if (groupPosition != 0) {
                val menuItem = adapter?.getGroup(groupPosition - 1) as MenuItem?
                Timber.d("setOnGroupClickListener: menu ${menuItem?.label}")
                menuItem?.let {
                    viewModel.onMenuItemTapped(it)
                    if (it.subItems != null) {
                        if (it.subItems?.size ?: 0 > 0) {
                            if (binding.expandableListView.isGroupExpanded(groupPosition)) {
                                binding.expandableListView.collapseGroup(groupPosition)
                            } else {
                                binding.expandableListView.expandGroup(groupPosition, true)
                            }
                        }
                    }
                }
            }

            true
        }

        // Keeps at most one group expanded: opening a different group collapses the previous one.
        // Group 0 neither collapses others nor becomes previousGroup.
        binding.expandableListView.setOnGroupExpandListener { groupPosition ->
            Timber.d("setOnGroupExpandListener $groupPosition")
            if (groupPosition == 0) {
                return@setOnGroupExpandListener
            }
            if (groupPosition != previousGroup) {
                binding.expandableListView.collapseGroup(previousGroup)
            }
            previousGroup = groupPosition
        }


        // Each event is consumed once. An event that was already handled yields null, falls into
        // the else branch and is only logged.
        viewModel.viewEffect.observe(this) { event ->

            when (val viewEffect = event.getContentIfNotHandled()) {
                is ViewEffect.Init -> Unit
                is ViewEffect.SwitchToWebView -> {
                    // The drawer is closed and the menu item tracked only when both a tracker and
                    // an item exist. The URL is then opened without posting the value.
                    binding.drawerLayout.closeDrawer(GravityCompat.END)
                    (application as App).tracker?.let { tracker ->
                        viewEffect.menuItemForTracking?.let { menuItem ->
                            trackMenuItem(tracker, menuItem)
                        }
                    }
                    Timber.d("WebViewURL - MainHostActivity viewEffect Observer :: ${viewEffect.url}")
                    openWebUrl(viewEffect.url, shouldCollapseFullPlayer = viewEffect.shouldCollapseFullPlayer, shouldPostValue = false)
                }

                is ViewEffect.SwitchToAppLaunchUrl -> {
                    val appLaunchUrl = this@MainHostActivity.getString(R.string.app_launch_url)
                    Timber.d("WebViewURL - MainHostActivity viewEffectObserver: Load App HomePage $appLaunchUrl")
                    // The home page URL comes from a string resource and is loaded inside the
                    // main-thread scope.
                    uiScope.launch { loadAppHomePage(appLaunchUrl) }
                }

                is ViewEffect.SwitchToAlarms -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.END)
                    startActivity(Intent(this, AlarmClockEntryListActivity::class.java))
                }
                is ViewEffect.SwitchToPreferencesPrivacy -> {
                    binding.drawerLayout.closeDrawer(GravityCompat.END)
                    (application as App).tracker.let { tracker -> trackMenuItem(tracker, viewEffect.menuItemForTracking) }
                    startActivity(Intent(this, PrivacyPreferencesActivity::class.java))
                }
                is ViewEffect.SwitchToPreferencesNotifications -> {
                    // Resets navigation to main_content and opens the web screen with an empty
                    // state that waits for a deep-link URL, which the view model supplies later.
                    val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
                    mainContent.findNavController().popBackStack(R.id.main_content, false)
                    navGraphViewModel?.onSwitchToWeb(viewEffect.url, shouldCollapseFullPlayer = true, shouldPostValue = false, shouldWaitForDeepLinkUrl = true)
                }


                is ViewEffect.SwitchToPlayStation -> {

                    // The station key is committed synchronously only for links seen at launch,
                    // not for ones arriving through onNewIntent, before navigation starts playing
                    // it.
                    if (!viewEffect.isFromOnNewIntent) {
                        PreferenceManager.getDefaultSharedPreferences(this@MainHostActivity)
                            .edit()
                            .putString("appLinkStationKey", viewEffect.stationKey)
                            .commit()
                    }
                    playStationFromIntent(viewEffect.stationKey)
                }

                else -> {
                    Timber.d("Unknown view effect $viewEffect")
                }
            }
        }


        // States without menu items are ignored completely, so neither the login tracking nor the
        // menu rebuild runs until the menu has loaded.
        viewModel.viewState().observe(this) { viewState ->
            Timber.d("viewState.loginResponse: ${viewState.loginResponse}")
            val menuItems = viewState.menuItems
            if (menuItems.isNullOrEmpty()) return@observe

            // Example: a non-null login response followed by a null one refreshes the current page
            // once; two null states in a row do nothing.
            if (viewState.loginResponse != null) {
                isLoggedIn = true
            } else {
                if (isLoggedIn) {
                    navGraphViewModel?.onRefreshCurrentWebPage()
                }
                isLoggedIn = false
            }

            refreshHamburgerMenu(viewState)
        }


        val action = intent?.action
        val uri = intent?.data
        Timber.d("onCreate: action=$action data=$uri")

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)
        // Runs on every onCreate so the push topic subscriptions follow the preferences. A topic
        // whose preference is missing or true is subscribed, and a false preference unsubscribes
        // it.
        val firebaseTopicList = listOf("news", "school", "traffic", "promo", "club", "podcast")

        firebaseTopicList.forEach {
            if (sharedPrefs.getBoolean(it, true)) {
                FirebaseMessaging.getInstance().subscribeToTopic(it)
                    .addOnCompleteListener { task ->
                        Timber.d("onCreate: ${it} Firebase: ${task.isSuccessful}")
                    }
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(it)
                    .addOnCompleteListener { task ->
                        Timber.d("onCreate: unsubscribe ${it} Firebase: ${task.isSuccessful}")
                    }
            }
        }
        // This topic is inverted: it is subscribed only when the "nightmode" preference is
        // explicitly false, and unsubscribed when it is true or missing.
        if (!sharedPrefs.getBoolean("nightmode", true)) {
            FirebaseMessaging.getInstance().subscribeToTopic("nightmode")
                .addOnCompleteListener { task ->
                    Timber.d("onCreate: nightmode Firebase: ${task.isSuccessful}")
                }
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("nightmode")
                .addOnCompleteListener { task ->
                    Timber.d("onCreate: unsubscribe nightmode Firebase: ${task.isSuccessful}")
                }
        }

        // The prompt is shown at most once: only when the permission is missing and has never been
        // asked for. The runtime request exists only on Android 13 (TIRAMISU) and later, but the
        // asked flag is set on every version.
        val context = applicationContext
        if (!NotificationUtils.isNotificationPermissionGranted(context)) {
            if (!NotificationUtils.isNotificationPermissionAsked(context)) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(
                        arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                        REQUEST_CODE_NOTIFICATION_PERMISSION
                    )
                }
                NotificationUtils.setAskedNotificationPermissionOnce(context)
            }
        }

        checkForAppLinkOrNotification(intent, isFromOnNewIntent = false)
    }

    /**
     * Only the first result of the notification request is checked, and an empty result array,
     * which comes back when the request is interrupted, is ignored. A denial is recorded through
     * NotificationUtils.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CODE_NOTIFICATION_PERMISSION && grantResults.isNotEmpty()) {

            Timber.d("Notification Permission (${permissions[0]}) - ${grantResults[0]}")
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                NotificationUtils.onNotificationPermissionDenied(applicationContext)
            }
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("Alarm - onActivityResult :: requestCode=$requestCode, resultCode=$resultCode")

        // The settings screen's result code is not used. Instead, the current ability to schedule
        // exact alarms is checked. If it is still missing, the alarms the app cancelled are
        // deleted after the failure message.
        if (requestCode == REQUEST_CODE_ALARM_PERMISSION) {
            if (AlarmUtils.canScheduleAlarm(alarmManager)) {
                Snackbar.make(
                    findViewById(R.id.main_content),
                    getString(R.string.alarm_permission_success_for_exist_alarms),
                    Snackbar.LENGTH_SHORT
                ).show()
            } else {
                Snackbar.make(
                    findViewById(R.id.main_content),
                    getString(R.string.alarm_permission_fail_not_activated),
                    Snackbar.LENGTH_SHORT
                ).show()

                AlarmUtils.deleteAppCancelledAlarms(this)
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Connects asynchronously to MediaPlayerService and sends a connection hint marking this
     * controller as the UI controller.
     */
    private fun initializeController() {
        Timber.d("MediaController -> initializeController")

        controllerFuture =
            MediaController.Builder(
                this,
                SessionToken(this, ComponentName(this, MediaPlayerService::class.java))
            )
                .setConnectionHints(Bundle().apply {
                    putBoolean("from_media3_controller_ui", true)
                })
                .buildAsync()

        // The listener runs on whichever thread completes the future. If get throws, because the
        // future was cancelled by releaseController or the connection was rejected,
        // media3Controller is left as it was and nothing is attached.
        controllerFuture?.addListener(
            {
                // a released (cancelled) or rejected connection has no controller to attach
                media3Controller = try { controllerFuture?.get() } catch (e: Exception) { return@addListener }
                Timber.d("MediaController -> Controller connected :: ${media3Controller?.isConnected}")
                media3Controller?.let { playerFragment?.attachController(it) }
            },
            MoreExecutors.directExecutor()
        )
    }

    /**
     * Releasing the future covers both cases: a pending connection is cancelled and a connected
     * controller is released. The field is cleared so isPlaying and the callbacks treat the player
     * as absent.
     */
    private fun releaseController() {
        Timber.d("MediaController -> releaseController")

        controllerFuture?.also {
            MediaController.releaseFuture(it)
        }
        media3Controller = null
    }

    /**
     * The car state is passed to the view model before the controller connects. The connect here
     * pairs with releaseController in onStop.
     */
    override fun onStart() {
        Timber.d("LifeCycle :: onStart")
        viewModel.clearAutoPlaylistMode(isCarConnected())
        initializeController()
        super.onStart()
    }

    override fun onStop() {
        Timber.d("LifeCycle :: onStop")
        releaseController()
        super.onStop()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Counts as in-car when CarConnection reports projection, or when the system UI mode is car. A
     * CarConnection value that has not been emitted yet compares unequal and falls through to the
     * UI-mode check.
     */
    private fun isCarConnected(): Boolean {
        return carConnection?.type?.value == CarConnection.CONNECTION_TYPE_PROJECTION || isCarUiMode(this)
    }

    private fun isCarUiMode(context: Context): Boolean {
        val uiModeManager =
            context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_CAR
    }

    override fun onDestroy() {
        Timber.d("LifeCycle :: onDestroy")
        super.onDestroy()
        carConnection = null
    }

    /**
     * Expects non-null menu items; the view-state observer returns early for null or empty menus
     * before calling this. A new adapter is built for every state, and its callbacks forward taps
     * to the view model.
     */
    fun refreshHamburgerMenu(viewState: ViewState) {
        adapter = HamburgerMenuAdapter(
            this,
            viewState.menuItems!!,
            viewState.loginResponse,
            object : HamburgerMenuAdapter.Callback {
                override fun onLoginTapped() {
                    viewModel.onLoginTapped()
                }

                override fun onRegisterTapped() {
                    viewModel.onRegisterTapped()
                }

                override fun onProfileTapped(isLoggedIn: Boolean) {
                    viewModel.onProfileTapped(isLoggedIn)
                }

                override fun onScoreTapped(isLoggedIn: Boolean) {
                    viewModel.onScoreTapped(isLoggedIn)
                }

                override fun onLoginSettingsTapped() {
                    viewModel.onLoginSettingsTapped()
                }
            }
        )

        binding.expandableListView.setAdapter(adapter)
    }

    /**
     * Uses the same routing as onCreate. The flag stops app links from resetting navigation and
     * from re-saving a station key.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.d("onNewIntent: action=${intent?.action} data=${intent?.data}")

        checkForAppLinkOrNotification(intent, isFromOnNewIntent = true)
    }

    /**
     * Branches are tried in order: a VIEW action with data, the sleep-timer flag, an onboarding
     * URL, a push-settings URL, and finally a notification URL. The app-link, onboarding and
     * notification branches clear what they consumed from the intent so a later pass over the same
     * intent does not repeat them.
     */
    private fun checkForAppLinkOrNotification(intent: Intent?, isFromOnNewIntent: Boolean) {
        val action = intent?.action
        val data = intent?.data

        val onboardingLaunchUrl: String = intent?.getStringExtra(EXTRA_ONBOARDING_LAUNCH_URL) ?: ""
        val webUrlPushSettings: String = intent?.getStringExtra(EXTRA_OPEN_NOTIFICATION_PREF_URL) ?: ""

        Timber.d("checkForAppLinkOrNotification: action=$action data=$data")
        Timber.d("WebViewURL - checkForAppLinkOrNotification :: ${data.toString()}")


        if (action == Intent.ACTION_VIEW && !(data?.toString().isNullOrBlank())) {
            // App Link
            if (data.toString().indexOf("://login_success") > 0) {
                Timber.d("checkForAppLinkOrNotification: Login Response discovered!")
                val uri = Uri.parse(data.toString())
                val accessToken = uri?.getQueryParameter("access_token")
                val refreshToken = uri?.getQueryParameter("refresh_token")
                val expiresIn: Int? = uri?.getQueryParameter("expires_in")?.toInt()

                // The tokens are written synchronously (commit = true) before LoginWorker is
                // enqueued. A missing expires_in is stored as 0, while missing tokens are stored
                // as null.
                val preferences = PreferenceManager.getDefaultSharedPreferences(this)
                preferences.edit(commit = true) {
                    putString("access_token", accessToken)
                    putString("refresh_token", refreshToken)
                    putInt("token_expires_in", expiresIn ?: 0)
                }

                val request = OneTimeWorkRequest.from(LoginWorker::class.java)
                WorkManager.getInstance(this).enqueue(request)

                // Backslashes must be doubled before quotes are escaped; reversing the order would
                // double the backslash that escapes each quote. For example, it's becomes it\'s,
                // and a\b becomes a\\b.
                val loginResponseJson = json {
                    fillLoginJson(accessToken, refreshToken, expiresIn)
                }

                // the JSON is embedded in a single-quoted JS string literal
                val escapedLoginResponseJson = loginResponseJson.toJsonString()
                    .replace("\\", "\\\\")
                    .replace("'", "\\'")
                val jsEventUrl =
                    "javascript:webapps.android.eventReceiver('login3rdPartyApp', '$escapedLoginResponseJson')"
                Timber.d("checkForAppLinkOrNotification: Trigger Webview jsEventHandlerCallback")
                // Loading a javascript: URL runs the event handler inside the page already shown.
                // It is launched on the main scope so the web view is touched on the UI thread.
                uiScope.launch {
                    val webView = findViewById<WebView>(R.id.webView)
                    webView?.loadUrl(jsEventUrl)
                }


            } else {

                // On a cold start the web screen is opened empty and waits for the deep-link URL.
                // For a new intent, only the view model is told about the link.
                if (!isFromOnNewIntent) {
                    val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
                    mainContent.findNavController().popBackStack(R.id.main_content, false)
                    navGraphViewModel?.onSwitchToWeb("", shouldCollapseFullPlayer = true, shouldPostValue = false, shouldWaitForDeepLinkUrl = true)
                }

                viewModel.onAppLinkReceived(data!!.toString(), isFromOnNewIntent)
            }
            intent?.action = null
            intent?.data = null
        } else if (intent?.getBooleanExtra(EXTRA_SLEEPTIMER_SETTINGS, false) == true) {
            intent?.apply {

                val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
                mainContent.findNavController().popBackStack(R.id.main_content, false)
                navGraphViewModel?.onOpenSleepTimerSettings()

                return
            }
        } else if (onboardingLaunchUrl.isNotBlank()) {
            intent?.removeExtra(EXTRA_ONBOARDING_LAUNCH_URL)
            val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
            mainContent.findNavController().popBackStack(R.id.main_content, false)
            navGraphViewModel?.onSwitchToWeb(onboardingLaunchUrl, shouldCollapseFullPlayer = true, shouldPostValue = false, shouldWaitForDeepLinkUrl = true)

        } else if (webUrlPushSettings.isNotBlank()) {
            // Tracks the open with the channel and title payloads (empty when missing). The
            // progress spinner is shown on the next layout pass, and the web screen waits for the
            // URL that onWebPushSettings provides.
            trackNotificationSettingsOpened((application as App).tracker, intent?.getStringExtra(EXTRA_CHANNEL_PAYLOAD) ?: "", intent?.getStringExtra(EXTRA_TITLE_PAYLOAD) ?: "")

            // show the spinner
            this@MainHostActivity.findViewById<View>(R.id.webViewLayout)?.apply {
                post {
                    this@MainHostActivity.findViewById<View>(R.id.webViewProgress)?.visibility = View.VISIBLE
                }
            }
            val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
            mainContent.findNavController().popBackStack(R.id.main_content, false)
            navGraphViewModel?.onSwitchToWeb("", shouldCollapseFullPlayer = true, shouldPostValue = false, shouldWaitForDeepLinkUrl = true)

            viewModel.onWebPushSettings()
        } else {
            val url: String? = intent?.getStringExtra(EXTRA_URL)

            val channelPayload: String = intent?.getStringExtra(EXTRA_CHANNEL_PAYLOAD) ?: ""
            val titlePayload = intent?.getStringExtra(EXTRA_TITLE_PAYLOAD) ?: ""

            Timber.d("checkForAppLinkOrNotification: extraUrl: $url")

            // Notification taps are handled only when a URL extra is present. An intent without
            // one, such as a plain launcher start, falls through without navigating.
            if (url != null) {
                Timber.d("checkForAppLinkOrNotification: trackNotificationOpened")
                // When exactly one active notification is left in the group named by the channel
                // payload, the notification whose id is the payload's hashCode is cancelled. With
                // zero or several left, nothing is cancelled.
                if (channelPayload.isNotBlank()) {
                    // we want to remove a notification, if a group has only one left
                    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val activeNotifications = manager.activeNotifications
                    Timber.d("checkForAppLinkOrNotification: activeNotifications ${activeNotifications.size} ")
                    val groupNotifications = activeNotifications.filter { it.notification.group == channelPayload }
                    Timber.d("checkForAppLinkOrNotification: groupNotifications ${groupNotifications.size}")
                    if (groupNotifications.size == 1) {
                        Timber.d("checkForAppLinkOrNotification: group $channelPayload hash ${channelPayload.hashCode()}")
                        NotificationManagerCompat.from(this).cancel(channelPayload.hashCode())
                    }
                }

                trackNotificationOpened((application as App).tracker, channelPayload, titlePayload)
                intent?.removeExtra(EXTRA_URL)
                intent?.removeExtra(EXTRA_CHANNEL_PAYLOAD)
                intent?.removeExtra(EXTRA_TITLE_PAYLOAD)

                Timber.d("WebViewURL - checkForAppLinkOrNotification (Notification) :: $url :: $channelPayload :: $titlePayload")
                openWebUrl(url, shouldCollapseFullPlayer = true, shouldPostValue = false)
            }
        }
    }


    /**
     * Pops back to main_content before switching, so the web page opens from the graph's start
     * rather than on top of earlier destinations.
     */
    private fun openWebUrl(url: String, shouldCollapseFullPlayer: Boolean = false, shouldPostValue: Boolean = true, shouldWaitForDeepLinkUrl: Boolean = false) {
        Timber.d("WebViewURL - openWebUrl $url")
        val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
        mainContent.findNavController().popBackStack(R.id.main_content, false)
        navGraphViewModel?.onSwitchToWeb(url, shouldCollapseFullPlayer, shouldPostValue, shouldWaitForDeepLinkUrl)
    }

    /**
     * Resets navigation the same way as openWebUrl, then asks the nav-graph view model to play the
     * station.
     */
    private fun playStationFromIntent(stationKey: String) {
        val mainContent = this@MainHostActivity.window.findViewById<View>(R.id.main_content)
        mainContent.findNavController().popBackStack(R.id.main_content, false)
        navGraphViewModel?.onPlayStation(stationKey)
    }

    /**
     * The back press goes to the current destination inside the main_content nav host first. If
     * that destination implements OnBackPressed and returns true, the press is consumed. When the
     * host has no primary navigation fragment, the press is ignored; when there is no fragment in
     * main_content at all, nothing happens either.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager

        val primaryNavFragment: Fragment? = fragmentManager.findFragmentById(R.id.main_content)

        if (primaryNavFragment != null) {
            // here we want to access the primary navigation fragment of this fragment
            val thisPrimaryNavFragment = (primaryNavFragment.childFragmentManager.primaryNavigationFragment) ?: return

            if (thisPrimaryNavFragment is OnBackPressed) {
                if (!thisPrimaryNavFragment.onBackPressed()) {
                    super.onBackPressed()
                }
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Listening for Wi-Fi or cellular networks with internet capability; several transport types
     * in one request match networks with any of them. The registration is undone in onPause, so
     * the offline snackbar only reacts while the activity is in the foreground.
     */
    override fun onResume() {
        Timber.d("LifeCycle :: onResume")
        super.onResume()


        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        Timber.d("onResume: registerNetworkCallback")
        connectivityManager.registerNetworkCallback(
            NetworkRequest.Builder().apply {
                addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }.build(),
            networkCallback
        )
    }


    /**
     * True only when the fragment is both added and visible. The field can hold an instance that
     * was never added, which gives false.
     */
    fun isPodcastFragmentVisible() =
        podcastDialogFragment?.let {
            it.isAdded && it.isVisible
        } ?: false

    fun isAutoModeFragmentVisible() =
        autoModeDialogFragment?.let {
            it.isAdded && it.isVisible
        } ?: false


    /**
     * Removes the podcast fragment found by tag and returns true; with no such fragment, the
     * opened transaction is never committed and false is returned.
     */
    fun dismissPodcastDialogFragment(withTransition: Boolean = true): Boolean {
        val previousFragment = supportFragmentManager.findFragmentByTag(PODCAST_MODE_TAG)
        val fragmentTransaction = supportFragmentManager.beginTransaction()


        if (withTransition) {
            setCustomAnimations(fragmentTransaction)
        }

        if (previousFragment != null && previousFragment is PodcastDialogFragment) {
            fragmentTransaction.remove(previousFragment).commit()

            // After 250 ms, if the full-screen player is not visible, the player fragment runs its
            // collapsed and transition-completed handlers, so the mini-player state is restored
            // once the exit animation has had time to run.
            Handler().postDelayed(
                {
                    val fullScreenPlayer = findViewById<View>(R.id.fullScreenPlayer)
                    if (fullScreenPlayer.visibility == View.VISIBLE) {
                        return@postDelayed
                    }

                    playerFragment?.doOnCollapsed()
                    playerFragment?.doOnTransitionCompleted()
                },
                250
            )
            return true
        }
        return false
    }

    /**
     * The exit animation matches how the fragment was opened: a fade when opened from the player,
     * otherwise the orientation-based slide. Returns whether a fragment was removed.
     */
    fun dismissAutoModeDialogFragment(): Boolean {
        val previousFragment = supportFragmentManager.findFragmentByTag(AUTO_MODE_TAG)
        val fragmentTransaction = supportFragmentManager.beginTransaction()

        if (previousFragment != null && previousFragment is AutoModeDialogFragment) {
            if (isInAutoModeViaPlayer) {
                fragmentTransaction.setCustomAnimations(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
            } else {
                setCustomAnimations(fragmentTransaction)
            }

            fragmentTransaction.remove(previousFragment).commit()
            return true
        }
        return false
    }

    /**
     * The list is refreshed only while the podcast screen is showing.
     */
    fun updatePodcastItemList() {
        if (isPodcastFragmentVisible()) {
            podcastDialogFragment?.setNewPodcasts()
        }
    }

    /**
     * The flag is stored before the transaction so the matching exit animation is chosen later.
     * The fragment is added over the whole window content under AUTO_MODE_TAG.
     */
    fun openAutoModeDialogFragment(openViaPlayer: Boolean) {
        Timber.d("openAutoModeDialogFragment")
        isInAutoModeViaPlayer = openViaPlayer

        var fragmentTransaction = supportFragmentManager.beginTransaction()

        if (openViaPlayer) {
            fragmentTransaction.setCustomAnimations(
                android.R.anim.fade_in,
                android.R.anim.fade_out
            )
        } else {
            setCustomAnimations(fragmentTransaction)
        }

        autoModeDialogFragment?.let {
            fragmentTransaction.add(android.R.id.content, it, AUTO_MODE_TAG).commit()
        }
    }

    /**
     * Despite the parameter name, withoutAnimation still applies the app's fade animation;
     * otherwise the orientation-based slide is used. The fragment is created on demand and added
     * into main_content_podcast under PODCAST_MODE_TAG.
     */
    fun openPodcastDialogFragment(
        withoutAnimation: Boolean,
        currentPodcastId: String? = null
    ) {
        if (null == podcastDialogFragment) {
            podcastDialogFragment = PodcastDialogFragment()
        }

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        if (!withoutAnimation) {
            setCustomAnimations(fragmentTransaction)
        } else {
            fragmentTransaction.setCustomAnimations(
                R.anim.fade_in,
                R.anim.fade_out
            )
        }

        fragmentTransaction.add(
            R.id.main_content_podcast,
            podcastDialogFragment!!,
            PODCAST_MODE_TAG
        ).commit()
    }

    /**
     * Sets only enter and exit animations, not pop animations. Landscape slides in from and out to
     * the left; portrait uses the slide up and down resources.
     */
    private fun setCustomAnimations(fragmentTransaction: FragmentTransaction) {

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            fragmentTransaction.setCustomAnimations(
                R.anim.enter_from_left,
                R.anim.exit_to_left
            )
        } else {
            fragmentTransaction.setCustomAnimations(
                R.anim.slide_in_up,
                R.anim.slide_in_down
            )
        }
    }

    /**
     * Registers controller callbacks only for dialogs that are showing; onPause undoes the same
     * registrations.
     */
    fun onMediaControllerSet() {
        Timber.d("onMediaControllerSet :: IsPodcastScreenVisible = ${isPodcastFragmentVisible()}")
        if (isAutoModeFragmentVisible()) {
            autoModeDialogFragment?.registerMediaControllerCallback()
        }
        if (isPodcastFragmentVisible()) {
            podcastDialogFragment?.registerMediaControllerCallback()
        }
    }

    /**
     * Tears down what onResume and onMediaControllerSet set up: dialog controller callbacks, the
     * offline snackbar and the network callback registration.
     */
    override fun onPause() {
        Timber.d("LifeCycle :: onPause")

        if (isAutoModeFragmentVisible()) {
            autoModeDialogFragment?.unRegisterMediaControllerCallback()
        }
        if (isPodcastFragmentVisible()) {
            podcastDialogFragment?.unRegisterMediaControllerCallback()
        }
        super.onPause()

        snackbar?.dismiss()
        snackbar = null

        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        Timber.d("onPause: unregisterNetworkCallback")
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }


    /**
     * The positive button opens the exact-alarm settings screen for this package on Android 12 (S)
     * and later, with the result handled in onActivityResult; on older versions it starts nothing.
     * The negative button deletes the alarms the app cancelled and closes the dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Timber.d("Alarm - Permission Dialog Click :: $which")


        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                // Send the user to the settings page to provide the permission
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    val intent = Intent(
                        Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                        Uri.parse("package:$packageName")
                    )
                    startActivityForResult(intent, REQUEST_CODE_ALARM_PERMISSION)
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                AlarmUtils.deleteAppCancelledAlarms(this)
                dialog?.dismiss()
            }
        }
    }


    /**
     * Computed on every access from the current navigation destination, so it is null whenever
     * another fragment is on screen.
     */
    val playerFragment: PlayerFragment?
        get() {
            val fragmentManager = supportFragmentManager
            val navGraphFragment = getCurrentNavigationFragment(fragmentManager)
            return if (navGraphFragment is PlayerFragment) navGraphFragment else null
        }

    /**
     * Buffering counts as playing when playWhenReady is set, so a stream that is still loading is
     * not started a second time. There is no controller before the connection completes, and then
     * the result is false.
     */
    fun isPlaying() = media3Controller?.run {
        isPlaying || (playWhenReady && playbackState == Player.STATE_BUFFERING)
    } ?: false

    override fun disableSwipeForDrawer() {
    }

    override fun enableSwipeForDrawer() {
    }

    /**
     * Expects platform PlaybackState constants, not media3 Player states. NONE, PAUSED, STOPPED
     * and ERROR count as paused, while states such as PLAYING or BUFFERING do not.
     */
    fun isAudioPaused(playbackState: Int): Boolean {
        val audioPausedStates = listOf(
            PlaybackState.STATE_NONE,
            PlaybackState.STATE_PAUSED,
            PlaybackState.STATE_STOPPED,
            PlaybackState.STATE_ERROR
        )
        return audioPausedStates.contains(playbackState)
    }


    /**
     * Passes the activity, the station key, index, item and elapsed milliseconds to
     * MainHostActivityPlayerCallbackGetStateClosure1x1 and invokes it on this JSON builder.
     */
    private fun KlaxonJson.fillPodcastStateJson(stationKey: String, position: Int, podcast: Podcast?, playbackPosition: Int) =
        MainHostActivityPlayerCallbackGetStateClosure1x1(this@MainHostActivity, stationKey, position, podcast, playbackPosition).invoke(this)

    private fun KlaxonJson.fillStationStateJson(stationKey: String) =
        MainHostActivityPlayerCallbackGetStateClosure1x2(this@MainHostActivity, stationKey).invoke(this)

    /**
     * These cast-message helpers turn a null cookie or token into an empty string before passing
     * them on, so the callers can hand over raw preference values.
     */
    private fun KlaxonJson.fillAppendJson(rtffhCookie: String?, accessToken: String?, podcast: Podcast, index: Int) =
        MainHostActivityPlayerCallbackPlayerAppendJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", podcast, index).invoke(this)

    private fun KlaxonJson.fillUpdateJson(rtffhCookie: String?, accessToken: String?, podcast: Podcast, index: Int) =
        MainHostActivityPlayerCallbackPlayerUpdateJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", podcast, index).invoke(this)

    /**
     * Unlike the cast helpers, no cookie or token is passed; only the playlist position, the items
     * and the elapsed milliseconds.
     */
    private fun KlaxonJson.fillPlaylistJson(position: Int, podcasts: List<Podcast>, playbackPositionMs: Int) =
        MainHostActivityPlayerCallbackPlayerGetPlaylistJsonReplyClosure1x1(position, podcasts, playbackPositionMs).invoke(this)

    private fun KlaxonJson.fillScrubJson(rtffhCookie: String?, accessToken: String?, direction: String, time: Double) =
        MainHostActivityPlayerCallbackPlayerScrubJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", direction, time).invoke(this)

    private fun KlaxonJson.fillClearJson(rtffhCookie: String?, accessToken: String?) =
        MainHostActivityPlayerCallbackPlayerClearJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "").invoke(this)

    private fun KlaxonJson.fillMoveJson(rtffhCookie: String?, accessToken: String?, fromIndex: Int, toIndex: Int) =
        MainHostActivityPlayerCallbackPlayerMoveJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", fromIndex, toIndex).invoke(this)

    private fun KlaxonJson.fillDeleteJson(rtffhCookie: String?, accessToken: String?, index: Int) =
        MainHostActivityPlayerCallbackPlayerDeleteJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", index).invoke(this)

    private fun KlaxonJson.fillPlayElementJson(rtffhCookie: String?, accessToken: String?, index: Int, playbackPosition: Double) =
        MainHostActivityPlayerCallbackPlayerPlayElementJsonObjectClosure1x1(rtffhCookie ?: "", accessToken ?: "", index, playbackPosition).invoke(this)

    /**
     * The tokens default to empty strings, while expiresIn is passed on as-is and may stay null.
     */
    private fun KlaxonJson.fillLoginJson(accessToken: String?, refreshToken: String?, expiresIn: Int?) =
        MainHostActivityCheckForAppLinkOrNotificationDataJsonClosure(accessToken ?: "", refreshToken ?: "", expiresIn).invoke(this)

    /**
     * These suspend extensions run in the scope that launched them, which here is always uiScope
     * on the main thread.
     */
    private suspend fun CoroutineScope.playStationCoroutine(stationKey: String) =
        MainHostActivityPlayerCallbackPlayStationClosure1x1(this@MainHostActivity, stationKey).invoke(this)

    private suspend fun CoroutineScope.playerPlayCoroutine(stationKey: String) =
        MainHostActivityPlayerCallbackPlayerPlayClosure1x1(this@MainHostActivity, stationKey).invoke(this)

    /**
     * Both run synchronously on the current thread; playerPlaylist calls them from its Handler
     * after the 100 ms delay.
     */
    private fun playlistSingleRunnable(podcasts: List<Podcast>) =
        MainHostActivityPlayerCallbackPlayerPlaylistInlinedRunnableClosure1x1(this, podcasts).run()

    private fun playlistRunnable(podcasts: List<Podcast>) =
        MainHostActivityPlayerCallbackPlayerPlaylistInlinedRunnableClosure1x2(this, podcasts).run()

    /**
     * Invoked from the SwitchToAppLaunchUrl effect with the URL read from resources.
     */
    private suspend fun CoroutineScope.loadAppHomePage(appLaunchUrl: String) =
        MainHostActivityOnCreateClosure6x1(this@MainHostActivity, appLaunchUrl).invoke(this)

}
