/*
 * Runs the player screen: a web view with a mini player below it, which expands into a full-screen
 * player, both drawn from one view model. The page reaches the app through a JavaScript interface
 * named Android. Its answers come back as script calls run in the web view: resolvePromise for
 * replies, keyed by the promise id the page passed, and eventReceiver for player events. Playback
 * state arrives from the activity's media3 controller and from the view model's LiveData; play,
 * pause and station changes go out through that controller, or through the view model's cast calls
 * in Cast video mode. Podcast mode, Cast video mode, full-player visibility and status bar text
 * colour live in fields and are saved across recreation, while picker, permission and recording
 * flows park their promise id in a field until the result arrives.
 */
package de.garmemex.hitradioffh.player

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.widget.Toast
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.support.v4.media.session.PlaybackStateCompat
import android.widget.PopupMenu
import androidx.media3.common.FlagSet
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import de.garmemex.hitradioffh.audio.repository.StationsUpdate
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.navGraphViewModels
import androidx.constraintlayout.motion.widget.MotionLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.beust.klaxon.json
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.VideoEvent
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.chromecast.isNotAvailable
import com.google.android.gms.cast.framework.CastButtonFactory
import de.garmemex.hitradioffh.databinding.FragmentPlayerBinding
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.fragments.showSliderPosition
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.misc.NavGraphViewModel
import de.garmemex.hitradioffh.misc.OnBackPressed
import de.garmemex.hitradioffh.audio.repository.METADATA_PLAYLIST_URL
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.tracking.trackChromeCast
import de.garmemex.hitradioffh.tracking.trackOverflowMenuItem
import de.garmemex.hitradioffh.tracking.trackPlayerIcon
import de.garmemex.hitradioffh.tracking.trackTabBar
import de.garmemex.hitradioffh.tracking.trackWebradioMusicVote
import de.garmemex.hitradioffh.tracking.trackWebradioPlayerFullsize
import de.garmemex.hitradioffh.tracking.trackWebradioPlayerMini
import de.garmemex.hitradioffh.tracking.trackWebradioShare
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.launch
import org.json.JSONObject
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

/**
 * Request codes 200 to 205 are all distinct, so onRequestPermissionsResult and onActivityResult
 * can route each result to its flow; 204 and 205 are declared further down.
 */
private const val REQUEST_RECORD_AUDIO_PERMISSION = 200
private const val REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_IMAGE = 201
private const val REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_VIDEO = 202
private const val REQUEST_SELECT_PICTURE_REQUEST_CODE = 203
/**
 * Alpha of the like, dislike and bookmark buttons while no song id is known;
 * greyOutVoteAndBookmarkIfNecessary switches between this and 1.
 */
const val INACTIVE_ALPHA = 0.5f



/**
 * Used twice: as the camera's size limit and as the check after copying, where 15 MB is 15 * 1024
 * * 1024 = 15,728,640 bytes.
 */
private const val MAX_VIDEO_SIZE_IN_MB = 15
/**
 * Also used twice: as the camera's duration limit in seconds, and in saveVideo as 20 * 1000 =
 * 20,000 ms.
 */
private const val MAX_VIDEO_DURATION_IN_SECONDS = 20
/**
 * Bounds for savePicture's downscale; a 4000 x 3000 picture gets scale min(1, 0.5, 0.667) = 0.5
 * and is saved at 2000 x 1500.
 */
private const val MAX_IMAGE_WIDTH = 2000
private const val MAX_IMAGE_HEIGHT = 2000
private const val REQUEST_SELECT_VIDEO_REQUEST_CODE = 204
/**
 * The first artist image appears this long after startTimerForArtistImages is called.
 */
private const val DELAY_TO_START_SHOWING_ARTIST_IMAGES_IN_MS: Long = 2000

internal const val DELAY_BETWEEN_ARTIST_IMAGES_IN_MS: Long = 5000
/**
 * Bundle keys written in onSaveInstanceState and read back in onViewCreated.
 */
private const val IS_IN_PODCAST_MODE = "IS_IN_PODCAST_MODE"
private const val IS_IN_VIDEO_MODE = "IS_IN_VIDEO_MODE"
private const val IS_IN_FULLPLAYER_MODE = "IS_IN_FULLPLAYER_MODE"
private const val IS_STATUS_BAR_TEXT_BLACK = "IS_STATUS_BAR_TEXT_BLACK"
/**
 * Request code for the location permission; its result goes once to geolocationPermissionCallback.
 */
internal const val REQUEST_ACCESS_LOCATION_REQUEST_CODE = 205

/**
 * One instance serves as every callback the JavaScript bridge is built with, except the player
 * callback, which comes from the activity.
 */
class PlayerFragment : Fragment(),
    OnBackPressed,
    WebViewCallback,
    AutoModeCallback,
    AudioRecordingCallback,
    AlarmClockCallback,
    PictureCaptureCallback,
    VideoCaptureCallback,
    ChromeCastCallBack,
    TabMenuCallback,
    MiscCallbacks {

    companion object {
        const val TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT = "TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT"
    }

    /** Player events that the web page receives through webapps.android.eventReceiver. */
    interface PlayerEventListener {
        fun onPlayerStatusEvent(type: String)
        fun onPlayerPositionEvent()
    }

    /**
     * Picks the notification's default text in showVotingNotification; INFO has no default, so
     * callers pass the text themselves.
     */
    enum class VotingNotificationKind {
        INFO,
        LIKE,
        DISLIKE,
        BOOKMARK_ADD,
        BOOKMARK_REMOVE
    }

    /**
     * Scoped to this fragment through Koin.
     */
    val playerFragmentViewModel: PlayerFragmentViewModel by viewModel()

    /**
     * Shared by every destination in the main_nav graph, which sends this fragment play,
     * web-switch and collapse effects.
     */
    val navGraphViewModel: NavGraphViewModel by navGraphViewModels(R.id.main_nav)

    /**
     * Injected through Koin; it loads artist images and image ads.
     */
    val picasso: Picasso by inject()

    /**
     * Set in onAttach from the context.
     */
    var firebaseAnalytics: FirebaseAnalytics? = null

    /**
     * Holds the view binding only between onCreateView and onDestroyView; code that can run later
     * reads _binding, because binding throws while it is null.
     */
    private var _binding: FragmentPlayerBinding? = null
    val binding: FragmentPlayerBinding
        get() = _binding!!

    /**
     * Main-looper handler for the artist image runnables; onDestroyView drops everything posted to
     * it.
     */
    val handler = Handler(Looper.getMainLooper())
    /**
     * The artist image runnable now pending, kept so stopShowingArtistImages can remove it.
     */
    var loadNextArtistImageCallback: Runnable? = null
    /**
     * Set on attach and cleared on detach; it stays null when the host activity is not a
     * MainHostActivity.
     */
    var lifecycleActivity: MainHostActivity? = null
    /**
     * Called once with the location permission result and then cleared in
     * onRequestPermissionsResult.
     */
    var geolocationPermissionCallback: ((Boolean) -> Unit)? = null

    /**
     * In podcast mode the carousel holds episodes, and controller metadata no longer overwrites
     * the title and artist.
     */
    var isInPodcastMode = false
    /**
     * In Cast video mode, play, pause and time updates go to the cast device instead of the media3
     * controller.
     */
    var isInChromecastVideoMode = false
    /**
     * Set to true right before renderCurrentStation moves the carousel itself.
     */
    var isViewPagerScrolledProgrammatically = false
    var isKeyboardShowing = false
    var lastWebViewWasVisible = false
    var isIgnorePrerollCountdown = true
    var isFromSkip = false
    var skipByUser = false
    /**
     * A vote needs both ids non-blank; resetSongMetaAndLike clears both, and songId alone decides
     * the greyed-out look.
     */
    var songId: String? = null
    var songMasterId: String? = null
    /**
     * The cover and image ad URLs last rendered; renderAlbumCoverIfRequired returns early when
     * both are unchanged.
     */
    var lastAlbumCoverViewStateAlbumCoverUrl: String? = null
    var lastAlbumCoverViewStateImageAdUrl: String? = null
    /**
     * Restored from the saved state and updated by setStatusBarTextColor.
     */
    private var isStatusBarTextBlack = false

    /**
     * At most one recorder exists: a new recording releases the old one, and stopping releases it
     * and sets this to null.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Promise ids parked while a permission dialog or picker is open, then used to answer the
     * page.
     */
    private var audioRecordingPromiseId: String? = null
    private var pictureCapturePromiseId: String? = null
    private var videoCapturePromiseId: String? = null

    /**
     * Observers that wrap this fragment; registerViewModelObserver ties them to the view
     * lifecycle.
     */
    internal val prerollRemainingSecondsObserver = PlayerFragmentPrerollRemainingSecondsObserverClosure(this)
    internal val sleepTimerRemainingSecondsObserver = PlayerFragmentSleepTimerRemainingSecondsObserverClosure(this)

    /**
     * Registered with the view model in onViewCreated and removed in onDestroyView, so events
     * reach the page only while the view exists.
     */
    private val playerEventListener = object : PlayerEventListener {
        override fun onPlayerStatusEvent(type: String) {
            // The view model builds the event JSON from the type; sendPlayerEventToWebView escapes
            // it.
            sendPlayerEventToWebView(playerFragmentViewModel.createDataJsonForPlayerEvent(type))
        }

        override fun onPlayerPositionEvent() {
            // The podcast position is refreshed from the controller before the JSON is built, so
            // the event carries the current time; the Long milliseconds are narrowed to Int.
            lifecycleActivity?.media3Controller?.let { playerFragmentViewModel.updatePodcastPastMilliSec(it.currentPosition.toInt()) }
            sendPlayerEventToWebView(playerFragmentViewModel.createDataJsonForPlayerEvent("position"))
        }
    }

    // the live media3 controller feeds what the compat controller's callback fed: play state, station, now playing
    private val controllerListener = object : Player.Listener {
        // Runs after each batch of player events and returns once the view is gone.
        override fun onEvents(player: Player, events: Player.Events) {
            if (_binding == null) return
            // Only playWhenReady decides, so a player that is buffering but meant to play counts
            // as playing.
            val state = if (player.playWhenReady) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            // only a change of state renders the view state again (and keeps lastPlaybackState the one before)
            if (playerFragmentViewModel.viewState.value?.playbackState?.state != state) {
                // A compat state is built from the current position at speed 1, so the view
                // model's compat-based rendering keeps working.
                playerFragmentViewModel.onPlaybackStateChanged(PlaybackStateCompat.Builder().setState(state, player.currentPosition, 1f).build())
            }
            // an episode the car plays from its playlist is no station: getAutoPodcastData shows it
            if (!isInPodcastMode && playerFragmentViewModel.getCurrentAutoQueueItem()?.isPlayableStation() != false) {
                // The media id is the station key.
                player.currentMediaItem?.mediaId?.let { playerFragmentViewModel.onChangeCurrentStation(it) }
                // Missing artist or title metadata shows as empty text.
                binding.artistTextView.text = player.mediaMetadata.artist ?: ""
                binding.songTitleTextView.text = player.mediaMetadata.title ?: ""
            }
        }
    }

    /** Follows the controller once MainHostActivity has connected it */
    fun attachController(controller: Player) {
        // Removing first means a second call does not register the listener twice.
        controller.removeListener(controllerListener)
        controller.addListener(controllerListener)
        // A station asked for before the controller connected plays now, and the slot is cleared
        // first so it plays only once.
        stationToPlay?.let { stationToPlay = null; playStation(it) }
        // An empty Events set makes the listener render the controller's present state right away,
        // without waiting for a change.
        controllerListener.onEvents(controller, Player.Events(FlagSet.Builder().build()))
    }

    /** The carousel takes the service's stations; the view model its current one */
    private fun showStations(update: StationsUpdate) {
        // Returns when the carousel holds podcast or video pages, so stations only reach the
        // station carousel.
        val stationAdapter = binding.viewPager.adapter as? StationAdapter ?: return
        stationAdapter.setData(update.stationEntities)
        stationAdapter.notifyDataSetChanged()
        // the playlist URL comes with the service's media items
        val playlists = playerFragmentViewModel.getAllStations().associate { it.mediaId to it.mediaMetadata.extras?.getString(METADATA_PLAYLIST_URL) }
        val stations = update.stationEntities.map {
            // Each station entity needs at least two colours; the first colour is passed twice,
            // and a missing playlist URL becomes an empty string.
            PlayerFragmentViewModel.Station(it.key, it.name, it.logo, it.launch, playlists[it.key] ?: "", it.color[0], it.color[1], it.sharetext, it.hqstream, it.color[0])
        }
        // The start station is matched by key; with no match the view model gets null.
        playerFragmentViewModel.onStationsReceived(stations, stations.find { it.key == update.startStationKey })
    }

    /** Video mode: the carousel shows the videos the page cast, until the cast list is cleared */
    private fun renderVideos(videoEvent: VideoEvent?) {
        // A null event counts as not being in video mode.
        val isVideoMode = videoEvent?.isVideoMode == true
        // Adapters change only on entering or leaving video mode, so repeated view states leave
        // the carousel as it is.
        if (isVideoMode && binding.viewPager.adapter !is VideoAdapter) {
            isInChromecastVideoMode = true
            binding.viewPager.adapter = VideoAdapter()
        } else if (!isVideoMode && binding.viewPager.adapter is VideoAdapter) {
            isInChromecastVideoMode = false
            // On leaving video mode, the station carousel is refilled from the last stations
            // update, if there was one.
            binding.viewPager.adapter = StationAdapter()
            playerFragmentViewModel.getStationsUpdate().value?.let { showStations(it) }
            playerFragmentViewModel.resetViewStateVideoEventAction()
        }
        (binding.viewPager.adapter as? VideoAdapter)?.setData(videoEvent?.video.orEmpty())
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Null when the host is not a MainHostActivity, and every use below goes through ?.
        lifecycleActivity = activity as? MainHostActivity
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }

    override fun onDetach() {
        // Cleared before super so later callbacks find no activity.
        lifecycleActivity = null
        super.onDetach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without attaching; the fragment manager adds the root itself.
        _binding = FragmentPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // On first creation the bundle is null and all three flags start false.
        isInPodcastMode = savedInstanceState?.getBoolean(IS_IN_PODCAST_MODE, false) ?: false
        isInChromecastVideoMode = savedInstanceState?.getBoolean(IS_IN_VIDEO_MODE, false) ?: false
        isStatusBarTextBlack = savedInstanceState?.getBoolean(IS_STATUS_BAR_TEXT_BLACK, false) ?: false

        // The adapter is chosen before the observers are registered, so the first renders reach
        // the right carousel.
        binding.viewPager.adapter = if (isInPodcastMode) PodcastAdapter() else StationAdapter()

        // The web view is set up before the observers, whose effects reload it or reply into it.
        initWebView()
        registerViewPagerListeners()
        registerViewModelObserver()
        registerTransitionAndGestureListeners()
        registerUIClickListener()
        initTabMenu()

        playerFragmentViewModel.setPlayerEventListener(playerEventListener)

        // Missing arguments are read from an empty bundle.
        val args = PlayerFragmentArgs.fromBundle(arguments ?: Bundle())
        // Blank URLs and station keys are ignored.
        args.webUrl?.takeIf { it.isNotBlank() }?.let { changeWebViewUrl(it) }
        args.stationKey?.takeIf { it.isNotBlank() }?.let { playStation(it) }

        // A null bundle also leads here, so a fresh screen starts collapsed; only a saved true
        // keeps the full player.
        if (savedInstanceState?.getBoolean(IS_IN_FULLPLAYER_MODE, false) != true) {
            doOnCollapsed()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(IS_IN_PODCAST_MODE, isInPodcastMode)
        outState.putBoolean(IS_IN_VIDEO_MODE, isInChromecastVideoMode)
        // This can run after onDestroyView; with no binding it saves false.
        outState.putBoolean(IS_IN_FULLPLAYER_MODE, _binding?.fullScreenPlayer?.isVisible == true)
        outState.putBoolean(IS_STATUS_BAR_TEXT_BLACK, isStatusBarTextBlack)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // The history goes to the view model before the view dies; initWebView restores it next
        // time.
        val historyBundle = Bundle()
        binding.webView.saveState(historyBundle)
        playerFragmentViewModel.saveWebViewHistory(historyBundle)
        playerFragmentViewModel.removePlayerEventListener()
        // The listener, pending runnables and handler messages are dropped before the binding is
        // cleared, so none of them touch a dead view.
        lifecycleActivity?.media3Controller?.removeListener(controllerListener)
        stopShowingArtistImages()
        handler.removeCallbacksAndMessages(null)
        // leaving the app ends the cast session and stops listening to it
        if (requireActivity().isFinishing) playerFragmentViewModel.deAttachCastListeners()
        // After this line binding throws, and only _binding-guarded code is safe to run.
        _binding = null
        super.onDestroyView()
    }

    /* Web view
    ______________________________________________________________________________________________*/
    private fun initWebView() {
        val webView = binding.webView
        // The JavaScript bridge needs script on; media may start without a tap, and geolocation
        // requests from the page are allowed.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.settings.setGeolocationEnabled(true)
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT

        // The chrome client is a separate class that receives this fragment.
        webView.webChromeClient = PlayerFragmentInitWebViewClosure2(this)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                Timber.d("WebViewURL - onPageFinished $url")
                // Ends the pull-to-refresh spinner and the progress bar once any page finishes.
                _binding?.webViewSwipeRefresh?.isRefreshing = false
                stopProgressIndicator()
            }

            // the picture, video and recording the page was handed, under https://appassets.androidplatform.net/
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only this host is answered locally; returning null lets the web view load every
                // other request itself.
                if (request.url.host != "appassets.androidplatform.net") return null
                // Names appAsset does not know also fall through to a normal load.
                val (file, mimeType) = appAsset(view.context, request.url.lastPathSegment) ?: return null
                // A missing file falls through as well; the response takes the file stream with no
                // charset.
                return if (file.isFile) WebResourceResponse(mimeType, null, file.inputStream()) else null
            }
        }

        // Throws if the host is not a MainHostActivity.
        val mainHostActivity = requireActivity() as MainHostActivity
        // The page sees this object as window.Android.
        webView.addJavascriptInterface(
            WebViewJavaScriptApi(
                requireContext(),
                webView,
                this,
                this,
                this,
                mainHostActivity.playerCallback,
                this,
                this,
                this,
                this,
                this,
                this
            ),
            "Android"
        )

        // Pull-to-refresh reloads both the page and the station list.
        binding.webViewSwipeRefresh.setOnRefreshListener {
            playerFragmentViewModel.onRefreshWebPage()
            playerFragmentViewModel.onLoadRadioStations()
        }

        val webViewHistory = playerFragmentViewModel.getWebViewHistory()
        // restoreState returns null when it cannot restore, and then a fresh load follows.
        if (webViewHistory != null && webView.restoreState(webViewHistory) != null) {
            Timber.d("WebViewURL - restored web view history")
        } else {
            // Without history, the URL comes from the view state, else the app's launch URL.
            val url = playerFragmentViewModel.viewState.value?.webViewUrl ?: getString(R.string.app_launch_url)
            Timber.d("WebViewURL - initWebView loads $url")
            webView.loadUrl(url)
        }
    }

    fun changeWebViewUrl(url: String) {
        Timber.d("WebViewURL - changeWebViewUrl $url")
        // The view model records the URL even when the view is gone; the page reloads only if the
        // URL differs from the one shown.
        playerFragmentViewModel.onChangeWebView(url)
        if (_binding != null && binding.webView.url != url) {
            binding.webView.loadUrl(url)
        }
    }

    fun replyJSBridgeWithPayload(promiseId: String, payload: String) {
        // The payload is inserted as a raw script expression, so it must already be a valid
        // literal: promise p1 with payload true runs webapps.android.resolvePromise("p1", true).
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $payload)"
        Timber.d("replyJSBridgeWithPayload: $url")
        // Posted to the web view, so loadUrl runs on its thread and is skipped if the view is gone
        // by then.
        _binding?.webView?.post { _binding?.webView?.loadUrl(url) }
    }

    private fun sendPlayerEventToWebView(dataJson: String) {
        // Backslashes are doubled before quotes are escaped, so the JSON fits in a single-quoted
        // script string; {"t":"it's"} becomes {"t":"it\'s"}. Reversing the order would double the
        // backslashes just added.
        val escapedDataJson = dataJson.replace("\\", "\\\\").replace("'", "\\'")
        val url = "javascript:webapps.android.eventReceiver('player', '$escapedDataJson')"
        _binding?.webView?.post { _binding?.webView?.loadUrl(url) }
    }

    /**
     * The view model answers later through a GetChannelListPayload view effect, which replies to
     * this promise.
     */
    fun onJSGetChannelList(promiseId: String) {
        playerFragmentViewModel.onJSGetChannelList(promiseId)
    }

    fun onJSGetTitleInfo(promiseId: String) {
        playerFragmentViewModel.onJSGetTitleInfo(promiseId)
    }

    /**
     * Null until the view model has posted a state.
     */
    fun getViewState(): PlayerFragmentViewModel.ViewState? = playerFragmentViewModel.viewState.value

    /* Registration
    ______________________________________________________________________________________________*/
    private fun registerViewPagerListeners() {
        // The page-change handling lives in a separate class that receives this fragment.
        binding.viewPager.registerOnPageChangeCallback(PlayerFragmentRegisterViewPagerListenersClosure(this))
    }

    private fun registerViewModelObserver() {
        // Main rendering of the view state happens in this observer class.
        playerFragmentViewModel.viewState.observe(viewLifecycleOwner, PlayerFragmentRegisterViewModelObserverClosure2(this))

        playerFragmentViewModel.viewEffect.observe(viewLifecycleOwner, PlayerFragmentSamAndroidxLifecycleObserverClosure0 { event ->
            when (val viewEffect = event.getContentIfNotHandled()) {
                is PlayerFragmentViewModel.ViewEffect.GetAlertsPayload ->
                    replyJSBridgeWithPayload(viewEffect.promiseId, viewEffect.jsonResponse)
                is PlayerFragmentViewModel.ViewEffect.GetChannelListPayload ->
                    replyJSBridgeWithPayload(viewEffect.promiseId, viewEffect.jsonResponse)
                is PlayerFragmentViewModel.ViewEffect.GetTitleInfoPayload ->
                    replyJSBridgeWithPayload(viewEffect.promiseId, viewEffect.jsonResponse)
                is PlayerFragmentViewModel.ViewEffect.RefreshBookmarkIcon -> greyOutVoteAndBookmarkIfNecessary()
                is PlayerFragmentViewModel.ViewEffect.RefreshCurrentWebPage -> binding.webView.reload()
                else -> Unit
            }
        })

        // the stations come before a switch to the web, whose posted view state would drop them
        playerFragmentViewModel.getStationsUpdate().observe(viewLifecycleOwner) { showStations(it) }
        // Effects from other screens in the nav graph: play a station, switch the page and
        // collapse, refresh, or open the sleep timer.
        navGraphViewModel.viewEffect.observe(viewLifecycleOwner, PlayerFragmentSamAndroidxLifecycleObserverClosure0 { event ->
            when (val viewEffect = event.getContentIfNotHandled()) {
                is NavGraphViewModel.ViewEffect.PlayStation -> playStation(viewEffect.stationKey)
                is NavGraphViewModel.ViewEffect.SwitchToWeb -> {
                    if (viewEffect.url.isNotBlank()) {
                        changeWebViewUrl(viewEffect.url)
                    }
                    if (viewEffect.shouldCollapseFullPlayer) {
                        switchToMiniPlayer()
                    }
                }
                is NavGraphViewModel.ViewEffect.CloseFullScreenPlayer -> switchToMiniPlayer()
                is NavGraphViewModel.ViewEffect.RefreshCurrentWebPage -> binding.webView.reload()
                is NavGraphViewModel.ViewEffect.OpenSleepTimerSettings -> chooseSleepTimer()
                else -> Unit
            }
        })

        // A second observer on the same view state that only tracks video mode.
        playerFragmentViewModel.viewState.observe(viewLifecycleOwner) { renderVideos(it.videoEvent) }
        // the Cast button takes the Cast framework's routes and shows while a device is in reach or connected
        CastButtonFactory.setUpMediaRouteButton(requireContext(), binding.mediaRouteButton)
        // Cast listeners are added here, and removed in onDestroyView only when the activity is
        // finishing.
        playerFragmentViewModel.addCastStateListener()
        // The Cast button shows in every cast state except not available.
        playerFragmentViewModel.chromeCastState.observe(viewLifecycleOwner) { binding.mediaRouteButton.isVisible = !it.isNotAvailable() }
        // When the controller is already connected it is followed now; otherwise attachController
        // has to be called once it connects.
        lifecycleActivity?.media3Controller?.let { attachController(it) }
        playerFragmentViewModel.getPrerollCountdownSeconds().observe(viewLifecycleOwner, prerollRemainingSecondsObserver)
        playerFragmentViewModel.getSleepTimerSeconds().observe(viewLifecycleOwner, sleepTimerRemainingSecondsObserver)
        // the cast device's time of the video or episode it plays
        playerFragmentViewModel.timeUpdate.observe(viewLifecycleOwner) {
            if (isInChromecastVideoMode) playerFragmentViewModel.updateVideoPastMilliSec((it * 1000).toInt())
            else if (isInPodcastMode) playerFragmentViewModel.updatePodcastPastMilliSec((it * 1000).toInt())
        }
        // Milliseconds become whole seconds by integer division, so 12,999 becomes 12.
        playerFragmentViewModel.getVideoPastMilliseconds().observe(viewLifecycleOwner) { renderVideoPosition(it / 1000) }
        // a cast video is not in the session: the play button shows the cast device's state
        playerFragmentViewModel.castPlayerState.observe(viewLifecycleOwner) {
            // A null state, or any state other than PLAYING, shows as paused.
            val state = if (it?.state == PlayerState.PLAYING) PlaybackStateCompat.STATE_PLAYING else PlaybackStateCompat.STATE_PAUSED
            if (isInChromecastVideoMode) renderPlayButtonState(PlaybackStateCompat.Builder().setState(state, 0, 1f).build())
        }
        // once the cast device tells what it plays, its time counts again
        playerFragmentViewModel.metadataFromCast.observe(viewLifecycleOwner) { playerFragmentViewModel.tellChromeCastToStopUpdateTime(false) }
        // The car's episode is shown only for auto podcasts, and only outside podcast mode, where
        // the podcast carousel already shows it.
        playerFragmentViewModel.getAutoPodcastData().observe(viewLifecycleOwner) { event ->
            event.currentPodcast?.takeIf { event.isAutoPodcast && !isInPodcastMode }?.let { renderCurrentPodcast(it) }
        }
    }

    private fun registerTransitionAndGestureListeners() {
        // A downward fling that is more vertical than horizontal collapses the player: velocityY
        // 1200 with velocityX -300 collapses, velocityY -1200 does not.
        val collapseGestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (velocityY > 0 && abs(velocityY) > abs(velocityX)) {
                    switchToMiniPlayer()
                    return true
                }
                return false
            }

            // A confirmed single tap also collapses, since it does not fire for the first tap of a
            // double tap.
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                switchToMiniPlayer()
                return true
            }
        })
        // A single tap on the carousel overlay opens the full player.
        val expandGestureDetector = GestureDetector(requireContext(), object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                switchToFullPlayer()
                return true
            }
        })

        // The transition listener is set only when this layout has a fullPlayerLayout view.
        requireView().findViewById<MotionLayout>(R.id.fullPlayerLayout)
            ?.setTransitionListener(PlayerFragmentRegisterTransitionAndGestureListenersClosure())
        // Each of these views feeds its touches to the detector for its gesture through its own
        // listener class.
        binding.arrowDownImageView.setOnTouchListener(PlayerFragmentRegisterTransitionAndGestureListenersClosure2(collapseGestureDetector))
        binding.topTapAreaForCollapsingToMiniPlayer.setOnTouchListener(PlayerFragmentRegisterTransitionAndGestureListenersClosure3(collapseGestureDetector))
        binding.viewPagerOverlay.setOnTouchListener(PlayerFragmentRegisterTransitionAndGestureListenersClosure4(expandGestureDetector))
    }

    private fun registerUIClickListener() {
        // Every button goes through vote, which refuses when no song is known.
        binding.thumbsUpButton.setOnClickListener { vote("like", VotingNotificationKind.LIKE) }
        binding.thumbsDownButton.setOnClickListener { vote("dislike", VotingNotificationKind.DISLIKE) }
        binding.heartButton.setOnClickListener(PlayerFragmentRegisterUIClickListenerClosure12(this))
        // play and pause through the session, which hands them to a cast device when one is connected
        // a cast video is not in the session: the cast device plays and pauses it
        val playPause = View.OnClickListener {
            if (isInChromecastVideoMode) {
                // With no cast state yet, the tap resumes playback.
                if (playerFragmentViewModel.castPlayerState.value?.state == PlayerState.PLAYING) playerFragmentViewModel.pauseChromeCastMedia() else playerFragmentViewModel.resumeChromeCastMedia()
            } else {
                // playWhenReady decides between pausing and playing, matching the state the
                // listener renders.
                lifecycleActivity?.media3Controller?.run { if (playWhenReady) pause() else play() }
            }
        }
        binding.playButton.setOnClickListener(playPause)
        binding.miniPlayerPlayButton.setOnClickListener(playPause)
        // The tap target is an invisible button, while the popup anchors to the visible overflow
        // icon.
        binding.overflowInvisibleButton.setOnClickListener {
            trackPlayerIcon((requireActivity().application as App).tracker, "overflow", currentStationName())
            PopupMenu(requireContext(), binding.overflowImageView).apply {
                inflate(R.menu.fullplayer_overview_menu)
                setOnMenuItemClickListener { item -> onOverflowMenuItem(item) }
            }.show()
        }
    }

    /**
     * Empty when no station is known yet.
     */
    private fun currentStationName() = playerFragmentViewModel.viewState.value?.currentStation?.name ?: ""

    /** The overflow menu's pages open in the mini player's web view */
    private fun onOverflowMenuItem(item: MenuItem): Boolean {
        trackOverflowMenuItem((requireActivity().application as App).tracker, item.title.toString(), currentStationName())
        // Share and sleep timer act at once without collapsing the player; page entries collapse
        // first; unknown ids return false so other handlers may take them.
        val openPage = when (item.itemId) {
            R.id.menu_item_share -> return true.also { shareCurrentSong() }
            R.id.menu_item_sleeptimer -> return true.also { chooseSleepTimer() }
            R.id.menu_item_playlist -> playerFragmentViewModel::onPlaylistSelected
            R.id.menu_item_bookmarks -> playerFragmentViewModel::onBookmarksSelected
            R.id.menu_item_regionselect -> playerFragmentViewModel::onRegionSelectSelected
            R.id.menu_item_station_chooser -> playerFragmentViewModel::onStationChooserSelected
            R.id.menu_item_settings -> playerFragmentViewModel::onWebPlayerSettings
            else -> return false
        }
        switchToMiniPlayer()
        // the page's URL is looked up once the view state the mini player posts is out: it would overwrite the URL
        binding.root.post { openPage() }
        return true
    }

    /** Shares the current song (else the station) and tells the API */
    private fun shareCurrentSong() {
        // The API is told before the text is checked, so it hears of the share even when no
        // chooser opens.
        playerFragmentViewModel.onShareCurrentSong()
        val viewState = playerFragmentViewModel.viewState.value
        // A blank song share text falls back to the station's text, and with neither nothing is
        // shared.
        val text = viewState?.currentEventMetadata?.playlistEventResponse?.current?.dminfos?.sharetext?.takeIf { it.isNotBlank() }
            ?: viewState?.currentStation?.shareText ?: return
        trackWebradioShare((requireActivity().application as App).tracker, "share", currentStationName(),
            binding.artistTextView.text.toString(), binding.songTitleTextView.text.toString())
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    private fun vote(action: String, kind: VotingNotificationKind) {
        val masterId = songMasterId
        val id = songId
        // A blank id counts as missing, and an info notification appears instead of a vote.
        if (masterId.isNullOrBlank() || id.isNullOrBlank()) {
            showVotingNotification(VotingNotificationKind.INFO, getString(R.string.voting_notification_no_song_running))
            return
        }
        // The request goes out before tracking and before the notification shows.
        playerFragmentViewModel.onVoteRequest(action, masterId, id)
        trackWebradioMusicVote((requireActivity().application as App).tracker, channelName = currentStationName(), artistName = binding.artistTextView.text.toString(),
            songTitle = binding.songTitleTextView.text.toString(), votingAction = action, isAuto = false)
        showVotingNotification(kind)
    }

    private fun initTabMenu() {
        // The tab menu is missing in some layouts, so the binding field is nullable and nothing is
        // set there.
        val tabItems = playerFragmentViewModel.getTabItems(requireContext())
        binding.tabMenuLayout?.setTabItems(tabItems) { tabItem ->
            Timber.d("TabMenu - tapped ${tabItem.tabKey}")
            trackTabBar((requireActivity().application as App).tracker, tabItem.tabKey)
            // A tab loads its URL and then collapses the player.
            changeWebViewUrl(tabItem.url)
            switchToMiniPlayer()
        }
    }

    /* Player
    ______________________________________________________________________________________________*/
    private var stationToPlay: String? = null

    fun playStation(stationKey: String) {
        Timber.d("playStation: $stationKey")
        // Turns off the startup autoplay flag on the activity's nav graph view model.
        lifecycleActivity?.navGraphViewModel?.shouldPlayAtStartup = false
        // The view model and queue are updated first, so the screen shows the station even while
        // playback waits for the controller.
        playerFragmentViewModel.onChangeCurrentStation(stationKey)
        playerFragmentViewModel.updateMediaQueue(stationKey)
        // on a cold start the controller connects later: attachController plays it then
        val controller = lifecycleActivity?.media3Controller
        if (controller == null) {
            stationToPlay = stationKey
            return
        }
        // The media item carries only the station key as its media id.
        controller.run { setMediaItem(MediaItem.Builder().setMediaId(stationKey).build()); play() }
    }

    /** The compat queue's skipToQueueItem on the live controller: the station by its key, or the episode now chosen */
    fun skipToQueueItem(stationKey: String?) {
        val controller = lifecycleActivity?.media3Controller ?: return
        // Playback that was running resumes on the new item; a null key keeps the current item and
        // only resumes it.
        val playWhenReady = controller.playWhenReady
        stationKey?.let { controller.setMediaItem(MediaItem.Builder().setMediaId(it).build()) }
        if (playWhenReady) controller.play()
    }

    fun playFromCast() {
        // Casts the station, or the episode in podcast mode.
        playerFragmentViewModel.playChromeCastMedia(isInPodcastMode, "playerPlay")
    }

    fun clearChromeCastList() {
        isInChromecastVideoMode = false
        playerFragmentViewModel.onLeaveVideoMode()
    }

    /**
     * False when there is no activity.
     */
    fun isPlaying(): Boolean = lifecycleActivity?.isPlaying() ?: false

    /**
     * Only these four compat states count as paused, so BUFFERING or CONNECTING keep the pause
     * icon, as playing.
     */
    fun isAudioPaused(state: Int): Boolean = listOf(
        PlaybackStateCompat.STATE_NONE,
        PlaybackStateCompat.STATE_PAUSED,
        PlaybackStateCompat.STATE_STOPPED,
        PlaybackStateCompat.STATE_ERROR
    ).contains(state)

    fun isDeviceOnWifi(): Boolean {
        // False when there is no active network or its capabilities are unknown.
        val connectivityManager = requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    fun doOnStartPodcastMode() {
        Timber.d("doOnStartPodcastMode")
        // The flag is set before the adapter swap, so controller events stop writing station
        // metadata.
        isInPodcastMode = true
        stopShowingArtistImages()
        binding.viewPager.adapter = PodcastAdapter()
        lifecycleActivity?.openPodcastDialogFragment(withoutAnimation = false)
    }

    fun doOnStopPodcastMode() {
        Timber.d("doOnStopPodcastMode")
        isInPodcastMode = false
        // The station carousel is refilled from the last update, and emitViewState renders it
        // again.
        binding.viewPager.adapter = StationAdapter()
        playerFragmentViewModel.getStationsUpdate().value?.let { showStations(it) }
        playerFragmentViewModel.resetViewStatePodcastEventAction()
        lifecycleActivity?.dismissPodcastDialogFragment()
        playerFragmentViewModel.emitViewState()
    }

    /**
     * Only toggles visibility; callers follow with doOnTransitionCompleted to re-render.
     */
    fun doOnCollapsed() {
        binding.fullScreenPlayer.visibility = View.GONE
        binding.webViewLayout.visibility = View.VISIBLE
    }

    fun doOnTransitionCompleted() {
        Timber.d("doOnTransitionCompleted: fullScreenPlayer visible ${binding.fullScreenPlayer.isVisible}")
        // The view state is sent again so the newly visible layout gets drawn.
        playerFragmentViewModel.emitViewState()
    }

    fun switchToMiniPlayer() {
        // The collapse is tracked only when the full player was actually showing.
        if (binding.fullScreenPlayer.isVisible) trackWebradioPlayerMini((requireActivity().application as App).tracker, currentStationName())
        doOnCollapsed()
        doOnTransitionCompleted()
    }

    private fun switchToFullPlayer() {
        trackWebradioPlayerFullsize((requireActivity().application as App).tracker, currentStationName())
        binding.webViewLayout.visibility = View.GONE
        binding.fullScreenPlayer.visibility = View.VISIBLE
        doOnTransitionCompleted()
    }

    /**
     * Sets the name and gradient, then moves the carousel to the station; it returns under podcast
     * or video adapters.
     */
    fun renderCurrentStation(station: PlayerFragmentViewModel.Station, viewState: PlayerFragmentViewModel.ViewState?, delayed: Boolean = false) {
        Timber.d("renderCurrentStation: ${station.name} delayed $delayed")
        binding.stationNameTextView.text = station.name
        renderCurrentGradient(viewState, station)
        // the carousel stands on the current station
        val stationAdapter = binding.viewPager.adapter as? StationAdapter ?: return
        // An unknown key gives index -1; the move is then skipped.
        val index = stationAdapter.stations.indexOfFirst { it.key == station.key }
        val item = stationAdapter.convertStationListPositionToCurrentItem(index)
        if (index >= 0 && binding.viewPager.currentItem != item) {
            isViewPagerScrolledProgrammatically = true
            // The jump is made without animation.
            binding.viewPager.setCurrentItem(item, false)
        }
    }

    fun renderCurrentGradient(viewState: PlayerFragmentViewModel.ViewState?, station: PlayerFragmentViewModel.Station) {
        // Cover colours override each station colour independently; parseColor throws on strings
        // it cannot read, such as an empty one.
        val startColor = viewState?.currentEventMetadata?.images?.coverStartColor ?: station.startColor
        val endColor = viewState?.currentEventMetadata?.images?.coverEndColor ?: station.endColor
        binding.background.background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(android.graphics.Color.parseColor(startColor), android.graphics.Color.parseColor(endColor))
        )
    }

    /** The cast video's time on the player's slider, as the podcast player shows an episode's */
    private fun renderVideoPosition(seconds: Int) {
        // Only the first cast video counts, and nothing is drawn outside video mode.
        val video = playerFragmentViewModel.viewState.value?.videoEvent?.video?.firstOrNull()
        if (!isInChromecastVideoMode || video == null) return
        // The slider's maximum is at least 1, so a zero duration still gives a usable range.
        binding.podcastSeekBar.valueTo = video.durationInSeconds.toFloat().coerceAtLeast(1f)
        showSliderPosition(binding.podcastSeekBar, binding.remainingTime, seconds)
    }

    fun renderCurrentPodcast(podcast: Podcast) {
        Timber.d("renderCurrentPodcast: ${podcast.title}")
        // Only text changes; the carousel and cover are left as they are.
        binding.songTitleTextView.text = podcast.title
        binding.artistTextView.text = podcast.artist
    }

    fun renderAlbumCoverIfRequired(viewState: PlayerFragmentViewModel.ViewState) {
        val stationAdapter = binding.viewPager.adapter as? StationAdapter ?: return
        val coverUrl = viewState.currentEventMetadata?.images?.coverUrl
        val imageAdUrl = viewState.adsWizzAd?.imageAdUrl
        // Renders only when the cover or ad URL changed; null equals null, so a state with neither
        // after one with neither does nothing.
        if (coverUrl == lastAlbumCoverViewStateAlbumCoverUrl && imageAdUrl == lastAlbumCoverViewStateImageAdUrl) {
            return
        }
        lastAlbumCoverViewStateAlbumCoverUrl = coverUrl
        lastAlbumCoverViewStateImageAdUrl = imageAdUrl
        // The carousel position and view state are captured now, and the cover is drawn 100 ms
        // later with them.
        val position = stationAdapter.convertCurrentItemToStationListPosition(binding.viewPager.currentItem)
        binding.viewPager.postDelayed(
            PlayerFragmentRenderAlbumCoverIfRequiredInlinedPostDelayedClosure(this, position, stationAdapter, viewState, viewState.adsWizzAd?.imageClickUrl),
            100
        )
    }

    fun renderAdsWizzAdInMiniPlayer(adsWizzAd: AdsWizzAd) {
        // Returns when this layout has no ad image view.
        val adsWizzImageView = requireView().findViewById<ImageView>(R.id.adsWizzImageView) ?: return
        picasso.load(adsWizzAd.imageAdUrl)
            .into(adsWizzImageView, PlayerFragmentRenderAdsWizzAdInMiniPlayerClosure(this, adsWizzAd))
    }

    fun hideAdsWizzAd() {
        requireView().findViewById<ImageView>(R.id.adsWizzImageView)?.visibility = View.GONE
    }

    fun renderPlayButtonState(playbackState: PlaybackStateCompat) {
        val isPaused = isAudioPaused(playbackState.state)
        // Progress 0 is the paused icon and 1 the playing icon, on both the full and mini player
        // buttons.
        binding.playButton.progress = if (isPaused) 0f else 1f
        binding.miniPlayerPlayButton.progress = if (isPaused) 0f else 1f
    }

    fun resetSongMetaAndLike() {
        songId = null
        songMasterId = null
        // The heart goes back to its outline and the buttons grey out, because no song id remains.
        binding.heartButton.setImageResource(R.drawable.ic_heart_outline)
        greyOutVoteAndBookmarkIfNecessary()
    }

    fun greyOutVoteAndBookmarkIfNecessary() {
        // A blank id counts as missing, the same as null.
        val alpha = if (songId.isNullOrBlank()) INACTIVE_ALPHA else 1f
        binding.thumbsUpButton.alpha = alpha
        binding.thumbsDownButton.alpha = alpha
        binding.heartButton.alpha = alpha
    }

    fun showVotingNotification(kind: VotingNotificationKind, text: String? = null) {
        Timber.d("showVotingNotification: $kind $text")
        // Explicit text always wins; INFO without text shows an empty line.
        binding.votingNotificationText.text = text ?: when (kind) {
            VotingNotificationKind.LIKE -> getString(R.string.voting_notification_like)
            VotingNotificationKind.DISLIKE -> getString(R.string.voting_notification_dislike)
            VotingNotificationKind.BOOKMARK_ADD -> getString(R.string.bookmark_added)
            VotingNotificationKind.BOOKMARK_REMOVE -> getString(R.string.bookmark_removed)
            VotingNotificationKind.INFO -> ""
        }
        realShowVotingNotification()
    }

    private fun realShowVotingNotification() {
        // Alphas are reset to full in case an earlier fade left them lower; the hiding runs in a
        // coroutine bound to the view lifecycle, which ends with the view.
        binding.votingNotificationView.alpha = 1f
        binding.votingNotificationView.visibility = View.VISIBLE
        binding.votingNotificationText.alpha = 1f
        binding.votingNotificationIcon.alpha = 1f
        viewLifecycleOwner.lifecycleScope.launch(block = PlayerFragmentRealShowVotingNotificationClosure2(this))
    }

    fun chooseSleepTimer() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val sleepTimerValues = resources.getStringArray(R.array.sleep_timer_values)
        // The saved minutes are matched as text against the values array, with 0 when unset;
        // indexOf gives -1 when the value is missing.
        val startIndex = sleepTimerValues.indexOf(sharedPrefs.getInt("sleeptimer_minutes", 0).toString())
        val dialog = MaterialDialog(requireContext())
        dialog.show {
            listItemsSingleChoice(
                R.array.sleep_timer_entries,
                initialSelection = startIndex,
                selection = PlayerFragmentChooseSleepTimerInlinedShowLambda1(dialog, this@PlayerFragment, sleepTimerValues, sharedPrefs)
            )
        }
    }

    /* Artist images
    ______________________________________________________________________________________________*/
    fun startTimerForArtistImages() {
        // Any pending runnable is removed first, so only one is ever queued.
        stopShowingArtistImages()
        val runnable = Runnable { showCurrentArtistImage() }
        loadNextArtistImageCallback = runnable
        handler.postDelayed(runnable, DELAY_TO_START_SHOWING_ARTIST_IMAGES_IN_MS)
    }

    fun stopShowingArtistImages() {
        // Works with or without a view, and is also called from onDestroyView.
        loadNextArtistImageCallback?.let { handler.removeCallbacks(it) }
        loadNextArtistImageCallback = null
        _binding?.artistImageView?.visibility = View.GONE
    }

    fun showCurrentArtistImage() {
        val viewState = playerFragmentViewModel.viewState.value ?: return
        val images = viewState.currentArtistImages
        // Returns without images or without a view.
        if (images.isNullOrEmpty() || _binding == null) {
            return
        }
        // The stored position wraps: 7 with 3 images gives 1.
        val position = viewState.currentArtistImagePosition % images.size
        val artistImageSwitcher = binding.artistImageView
        // The factory is set only once, while the switcher is empty, and builds its centre-cropped
        // image views.
        if (artistImageSwitcher.childCount == 0) {
            artistImageSwitcher.setFactory { ImageView(requireContext()).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }
        }
        // The outgoing drawable is passed to the load callback along with the fragment.
        val oldDrawable = (artistImageSwitcher.currentView as ImageView).drawable
        artistImageSwitcher.visibility = View.VISIBLE
        picasso.load(images[position].src)
            .into(artistImageSwitcher.nextView as ImageView, PlayerFragmentShowCurrentArtistImageInlinedApplyLambda1(this, oldDrawable))
        // The switcher flips to the view being loaded, and the stored position moves one ahead;
        // wrapping happens on the next read.
        artistImageSwitcher.showNext()
        playerFragmentViewModel.onChangeCurrentArtistImagePosition(position + 1)
    }

    fun fadeInArtistImageSurroundingsIfNecessary() {
        // Only the surroundings not yet fully opaque fade in, over 300 ms.
        listOf(binding.artistToolbarBackground, binding.artistBottomBackground, binding.artistCopyright).forEach {
            if (it.alpha < 1f) {
                it.animate().alpha(1f).setDuration(300).start()
            }
        }
    }

    /* WebViewCallback
    ______________________________________________________________________________________________*/
    override fun setCurrentUrl(url: String) {
        Timber.d("WebViewURL - setCurrentUrl $url")
        // These callbacks hop to the UI thread because they may arrive off it, and a detached
        // fragment drops them.
        activity?.runOnUiThread { playerFragmentViewModel.onChangeWebView(url) }
    }

    override fun startProgressIndicator() {
        activity?.runOnUiThread { _binding?.webViewProgress?.visibility = View.VISIBLE }
    }

    override fun stopProgressIndicator() {
        activity?.runOnUiThread { _binding?.webViewProgress?.visibility = View.GONE }
    }

    /* AutoModeCallback
    ______________________________________________________________________________________________*/
    override fun showCarMode() {
        // Opens the car mode dialog without skipping its animation.
        activity?.runOnUiThread { lifecycleActivity?.openAutoModeDialogFragment(false) }
    }

    /* AudioRecordingCallback
    ______________________________________________________________________________________________*/
    override fun startAudioRecording(promiseId: String) {
        // The id is stored before the permission check, so the result callback can carry on the
        // same request.
        audioRecordingPromiseId = promiseId
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD_AUDIO_PERMISSION)
        } else {
            startRealAudioRecording()
        }
    }

    private fun startRealAudioRecording() {
        // Returns when no request is pending.
        val promiseId = audioRecordingPromiseId ?: return
        // One fixed file name in the cache, so each recording overwrites the last and the app
        // asset URL serves it.
        val audioFile = File(requireContext().cacheDir, "audio-recording.aac")
        mediaRecorder?.release()
        // Source, format, encoder and output file have to be set in this order before prepare.
        mediaRecorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(audioFile.absolutePath)
            try {
                prepare()
                start()
                // The page is told the result on the view's thread: true once recording has
                // started, false if prepare or start threw.
                requireView().post(PlayerFragmentStartRealAudioRecordingInlinedApplyLambda1("javascript:webapps.android.resolvePromise(\"$promiseId\", true)", this@PlayerFragment))
            } catch (e: Exception) {
                Timber.e(e)
                release()
                requireView().post(PlayerFragmentStartRealAudioRecordingInlinedApplyLambda2("javascript:webapps.android.resolvePromise(\"$promiseId\", false)", this@PlayerFragment))
            }
        }
    }

    override fun stopAudioRecording(promiseId: String) {
        activity?.runOnUiThread {
            // stop throws when nothing was recorded yet: the page is told the recording failed
            val stopped = try { mediaRecorder?.stop(); true } catch (e: RuntimeException) { Timber.e(e); false }
            // The recorder is released and forgotten whether or not stop succeeded.
            mediaRecorder?.release()
            mediaRecorder = null
            // On success the page gets the URL that shouldInterceptRequest serves.
            replyJSBridgeWithPayload(promiseId, if (stopped) "\"https://appassets.androidplatform.net/audio-recording.aac\"" else "false")
        }
    }

    override fun removeAudioRecording(promiseId: String) {
        // Deletes the file even if it is missing and always replies true.
        File(requireContext().cacheDir, "audio-recording.aac").delete()
        replyJSBridgeWithPayload(promiseId, "true")
    }

    /* AlarmClockCallback
    ______________________________________________________________________________________________*/
    override fun getAlarmClocks(promiseId: String) {
        // The view model answers through a GetAlertsPayload view effect.
        playerFragmentViewModel.onJSGetAlerts(promiseId)
    }

    /* PictureCaptureCallback / VideoCaptureCallback
    ______________________________________________________________________________________________*/
    /** Where uploadFile reads the files that the page gets under https://appassets.androidplatform.net/ */
    private fun appAsset(context: Context, name: String?): Pair<File, String>? = when (name) {
        "audio-recording.aac" -> File(context.cacheDir, name) to "audio/aac"
        "image.jpg" -> File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name) to "image/jpeg"
        "video.mpeg" -> File(context.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name) to "video/mpeg"
        else -> null
    }

    /** Reading picked files needs the storage permission before Android 13 */
    private fun requestStoragePermissionIfNeeded(requestCode: Int): Boolean {
        // Android 13 and later need no request; it returns true only when a dialog was requested,
        // so the caller waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), requestCode)
        return true
    }

    override fun choosePicture(promiseId: String) {
        pictureCapturePromiseId = promiseId
        // With permission already held or not needed, the picker opens at once.
        if (!requestStoragePermissionIfNeeded(REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_IMAGE)) pickPicture()
    }

    private fun pickPicture() {
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        // Accepts any image type; onActivityResult gets the chosen URI.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.IMAGE_CHOOSER_TITLE)), REQUEST_SELECT_PICTURE_REQUEST_CODE)
    }

    override fun removePicture(promiseId: String) {
        // Deletes the saved picture and always replies true.
        appAsset(requireContext(), "image.jpg")?.first?.delete()
        replyJSBridgeWithPayload(promiseId, "true")
    }

    override fun chooseVideo(promiseId: String) {
        videoCapturePromiseId = promiseId
        if (!requestStoragePermissionIfNeeded(REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_VIDEO)) pickVideo()
    }

    /** A video from the gallery, or one the camera records within the limits */
    private fun pickVideo() {
        // The camera is offered next to the gallery, already capped at 20 seconds and 15 MB.
        val capture = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            .putExtra(MediaStore.EXTRA_DURATION_LIMIT, MAX_VIDEO_DURATION_IN_SECONDS)
            .putExtra(MediaStore.EXTRA_SIZE_LIMIT, MAX_VIDEO_SIZE_IN_MB * 1024L * 1024L)
        val intent = Intent.createChooser(Intent(Intent.ACTION_GET_CONTENT).setType("video/*"), getString(R.string.VIDEO_CHOOSER_TITLE))
            .putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(capture))
        startActivityForResult(intent, REQUEST_SELECT_VIDEO_REQUEST_CODE)
    }

    override fun removeVideo(promiseId: String) {
        // Deletes the saved video and always replies true.
        appAsset(requireContext(), "video.mpeg")?.first?.delete()
        replyJSBridgeWithPayload(promiseId, "true")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        when (requestCode) {
            // The promise is answered in every case: cancelled, missing URI or failed save all
            // reply false, and save runs only on RESULT_OK with a URI.
            REQUEST_SELECT_PICTURE_REQUEST_CODE -> pictureCapturePromiseId?.let { promiseId ->
                replyWithAsset(promiseId, "image.jpg", resultCode == Activity.RESULT_OK && uri != null && savePicture(uri))
            }
            REQUEST_SELECT_VIDEO_REQUEST_CODE -> videoCapturePromiseId?.let { promiseId ->
                replyWithAsset(promiseId, "video.mpeg", resultCode == Activity.RESULT_OK && uri != null && saveVideo(uri))
            }
        }
    }

    private fun replyWithAsset(promiseId: String, fileName: String, saved: Boolean) {
        // A success hands the page the URL of the saved file under the intercepted host.
        replyJSBridgeWithPayload(promiseId, if (saved) "\"https://appassets.androidplatform.net/$fileName\"" else "false")
    }

    /** The picked picture, at most MAX_IMAGE_WIDTH x MAX_IMAGE_HEIGHT, as image.jpg */
    private fun savePicture(uri: Uri): Boolean {
        // A stream that cannot be opened or decoded shows a toast and fails.
        val picture = requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (picture == null) {
            Toast.makeText(requireContext(), R.string.IMAGE_CAPTURE_FAILED, Toast.LENGTH_LONG).show()
            return false
        }
        // Scale is capped at 1, so small pictures keep their size: 1000 x 800 stays 1000 x 800.
        val scale = minOf(1f, MAX_IMAGE_WIDTH.toFloat() / picture.width, MAX_IMAGE_HEIGHT.toFloat() / picture.height)
        val scaled = Bitmap.createScaledBitmap(picture, (picture.width * scale).toInt(), (picture.height * scale).toInt(), true)
        // Written as JPEG at quality 90, overwriting the earlier picture.
        appAsset(requireContext(), "image.jpg")!!.first.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return true
    }

    /** The picked video as video.mpeg, unless it is longer or larger than the limits */
    private fun saveVideo(uri: Uri): Boolean {
        val file = appAsset(requireContext(), "video.mpeg")!!.first
        // The video is copied first and checked afterwards; if the stream cannot be opened, the
        // existing file is left alone and the call fails.
        requireContext().contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return false
        // Duration in milliseconds from the copied file; the retriever is released even when
        // reading throws.
        val durationMs = MediaMetadataRetriever().run {
            try {
                setDataSource(file.absolutePath)
                extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            } finally {
                release()
            }
        }
        // A missing duration counts as 0 and passes; 25,000 ms or anything above 15,728,640 bytes
        // is deleted and fails.
        if (file.length() > MAX_VIDEO_SIZE_IN_MB * 1024L * 1024L || (durationMs ?: 0) > MAX_VIDEO_DURATION_IN_SECONDS * 1000L) {
            file.delete()
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied.
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        when (requestCode) {
            // Granted resumes the parked flow, and denied answers its promise with false.
            REQUEST_RECORD_AUDIO_PERMISSION -> if (granted) {
                startRealAudioRecording()
            } else {
                audioRecordingPromiseId?.let { replyJSBridgeWithPayload(it, "false") }
            }
            REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_IMAGE ->
                if (granted) pickPicture() else pictureCapturePromiseId?.let { replyJSBridgeWithPayload(it, "false") }
            REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_VIDEO ->
                if (granted) pickVideo() else videoCapturePromiseId?.let { replyJSBridgeWithPayload(it, "false") }
            REQUEST_ACCESS_LOCATION_REQUEST_CODE -> {
                // The callback is cleared after one use, so a later result does not reach it
                // again.
                geolocationPermissionCallback?.invoke(granted)
                geolocationPermissionCallback = null
            }
        }
    }

    /* ChromeCastCallBack
    ______________________________________________________________________________________________*/
    override fun playChromeCast(data: JSONObject) {
        activity?.runOnUiThread {
            // A video key means Cast video mode, and the flag is set before the view model is
            // asked to play.
            if (data.has("video")) {
                isInChromecastVideoMode = true
                playerFragmentViewModel.playChromeCastVideo(data)
            } else {
                playerFragmentViewModel.playChromeCastMedia(isInPodcastMode, "playerPlay")
                // the cast device plays the station now, the phone no longer
                lifecycleActivity?.media3Controller?.stop()
            }
            trackChromeCast((requireActivity().application as App).tracker, "play")
        }
    }

    override fun getChromecastStatus(promiseId: String) {
        activity?.runOnUiThread {
            // Replies with an object like {"connected": true}.
            val payload = json {
                obj("connected" to playerFragmentViewModel.chromeCastState.value.isConnected())
            }
            replyJSBridgeWithPayload(promiseId, payload.toJsonString())
        }
    }

    /* TabMenuCallback
    ______________________________________________________________________________________________*/
    override fun setActiveTabItem(tabKey: String) {
        // Ignored when the view is gone or the layout has no tab menu.
        activity?.runOnUiThread { _binding?.tabMenuLayout?.setActiveTabItem(tabKey) }
    }

    override fun setTabItemBadge(tabKey: String, showBadge: Boolean) {
        activity?.runOnUiThread { _binding?.tabMenuLayout?.setTabItemBadge(tabKey, showBadge) }
    }

    /* MiscCallbacks
    ______________________________________________________________________________________________*/
    override fun getSafeAreaInsetTop(): Float {
        // Pixels become density-independent units, so 96 px at density 3.0 gives 32; with no view
        // or insets it is 0.
        val insetTop = view?.let { ViewCompat.getRootWindowInsets(it)?.systemWindowInsetTop } ?: 0
        return insetTop / resources.displayMetrics.density
    }

    override fun homeButton() {
        // Goes through changeWebViewUrl, so the launch page does not reload if it is already
        // shown.
        activity?.runOnUiThread { changeWebViewUrl(getString(R.string.app_launch_url)) }
    }

    override fun openDrawer() {
        activity?.runOnUiThread {
            // The drawer is on the end edge, and nothing happens if the activity has no drawer
            // layout.
            requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)?.openDrawer(GravityCompat.END)
        }
    }

    override fun closeDrawer() {
        activity?.runOnUiThread {
            requireActivity().findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.END)
        }
    }

    override fun isDrawerOpen(): Boolean =
        activity?.findViewById<DrawerLayout>(R.id.drawer_layout)?.isDrawerOpen(GravityCompat.END) ?: false

    override fun setStatusBarTextColor(color: String) {
        activity?.runOnUiThread {
            // Matches "black" ignoring case, so "Black" gives dark status bar icons and any other
            // value light ones.
            isStatusBarTextBlack = color.equals("black", true)
            val window = requireActivity().window
            WindowInsetsControllerCompat(window, window.decorView).isAppearanceLightStatusBars = isStatusBarTextBlack
        }
    }

    /** The player's help overlay, until a tap */
    override fun showOverlay(overlayType: String) {
        Timber.d("showOverlay: $overlayType")
        activity?.runOnUiThread {
            // The overlay shows until tapped and is skipped when the view is gone.
            _binding?.playerHelpOverlay?.apply {
                setImageResource(R.drawable.player_help_overlay)
                visibility = View.VISIBLE
                setOnClickListener { visibility = View.GONE }
            }
        }
    }

    /* OnBackPressed
    ______________________________________________________________________________________________*/
    override fun onBackPressed(): Boolean {
        // Back first collapses the full player, then steps back in the page history; false lets
        // the host handle it.
        if (binding.fullScreenPlayer.isVisible) {
            switchToMiniPlayer()
            return true
        }
        if (binding.webView.canGoBack()) {
            binding.webView.goBack()
            return true
        }
        return false
    }
}
