/*
 * Runs playback as a media3 library service. One ExoPlayer, wrapped in CustomPlayer, backs a
 * MediaLibrarySession whose LibrarySessionCallback serves browsing, search, custom commands and
 * item choice for the app, the notification and car controllers. Queue state lives in
 * mediaQueueRepository. The service turns its current entry into a MediaItem
 * (currentMediaItemWithMetadata), personalizes the stream URL and loads it in
 * preparePlayerFromMediaItem, which chooses between podcast, alarm, preroll and direct stream.
 * PlayerEventListener reacts to state changes and ICY metadata: it chains a preroll into the
 * stream, advances Auto playlists and podcasts, and pushes fresh metadata back through
 * publishQueue. onCreate builds the player, the session and the observers, and onDestroy tears
 * them down again.
 */
package de.garmemex.hitradioffh.audio

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.Settings
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.ForwardingSimpleBasePlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.extractor.metadata.icy.IcyInfo
import androidx.media3.session.CommandButton
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.preference.PreferenceManager
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.gson.Gson
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.audio.obervers.AudioVolumeChangedObserver
import de.garmemex.hitradioffh.audio.repository.MediaQueueItem
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.auto.AutoRootTab
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.tracking.trackAlarmAlert
import de.garmemex.hitradioffh.tracking.trackAutoConnect
import de.garmemex.hitradioffh.tracking.trackAutoDisconnect
import de.garmemex.hitradioffh.tracking.trackSetVolume
import de.garmemex.hitradioffh.tracking.trackWebradioStart
import de.garmemex.hitradioffh.tracking.trackWebradioStop
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import timber.log.Timber

// Always play the static preroll audio ad
const val SHOULD_ALWAYS_SHOW_STATIC_PREROLL_AD = false
/**
 * Request template whose bracketed placeholders, [listenerid] and [timestamp], have the same form
 * as the ones personalizeStreamUrl substitutes in stream URLs.
 */
const val STATIC_VAST_URL =
    "https://ffh.deliveryengine.adswizz.com/vast/4.0/request/alias/id104?companion_zone_alias=id64&aw_0_req.gdpr=true&aw_0_enc.profileId=7&listenerid=[listenerid]&cb=[timestamp]"

/**
 * The app's playback service: plays the stations, podcasts and alarms with media3 and is the
 * media library that Android Auto and the app's own controllers browse.
 */
@UnstableApi
class MediaPlayerService : MediaLibraryService() {

    /**
     * Each dependency is built on first access by invoking its closure with this service and two
     * nulls, so nothing is created until some method touches it. Kotlin's default synchronized
     * lazy makes that creation happen once, even across threads.
     */
    internal val loginRepository by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure(this, null, null)() }
    internal val stationRepo by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure2(this, null, null)() }
    internal val stationDao by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure3(this, null, null)() }
    internal val alarmClockRepo by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure4(this, null, null)() }
    internal val playlistEventApi by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure5(this, null, null)() }
    internal val mediaQueueRepository by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure6(this, null, null)() }
    internal val votingApi by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure7(this, null, null)() }
    internal val trackingApi by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure8(this, null, null)() }
    internal val autoRepository by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure9(this, null, null)() }
    internal val bookmarkApi by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure10(this, null, null)() }
    /**
     * CustomPlayer.handleSetPlayWhenReady reads its cast state to decide whether play and pause go
     * to the cast device instead of the local player.
     */
    internal val chromeCastManager by lazy { MediaPlayerServiceSpecialInlinedInjectDefaultClosure11(this, null, null)() }

    /**
     * Set in onCreate and nulled in onDestroy, so every use goes through a safe call. The session
     * built in onCreate holds this same instance.
     */
    internal var player: CustomPlayer? = null
    /**
     * Built in onCreate and handed to every controller by onGetSession; it is null again after
     * onDestroy.
     */
    private var mediaSession: MediaLibrarySession? = null
    /**
     * A SupervisorJob lets one failing child coroutine end alone without cancelling its siblings.
     * Cancelling it in onDestroy ends every coroutine launched in serviceScope.
     */
    private val serviceJob = SupervisorJob()
    /**
     * Work runs on the main thread unless a launch asks for Dispatchers.IO, as the volume-tracking
     * launches do.
     */
    internal val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)
    /**
     * Main-looper handler that runs podcastPositionRunnable and routes Auto refresh messages to
     * AutoDataHandler. onDestroy clears everything still queued on it.
     */
    internal var mainHandler: Handler? = null
    /**
     * Wraps publishQueue so it can be posted to a handler; a pending post is dropped along with
     * all other callbacks in onDestroy.
     */
    internal val publishQueueRunnable = Runnable { publishQueue() }
    // while a podcast plays the app is told its position every second
    internal val podcastPositionRunnable: Runnable = object : Runnable {
        // Each run reschedules itself one second later, and the chain ends by itself once podcast
        // mode ends or the base player stops playing. handlePlayerStateChanged removes any pending
        // run before posting, so only one chain ticks at a time.
        override fun run() {
            if (!mediaQueueRepository.isPodcastMode || player?.basePlayer?.isPlaying != true) return
            mediaQueueRepository.onPlayerPositionEvent()
            mainHandler?.postDelayed(this, 1000)
        }
    }

    /**
     * Latest playlist event for the station's ICY event id. currentSong reads the song ids used
     * for votes and bookmarks from it.
     */
    internal var playlistEventResponse: PlaylistEventResponse? = null
    /**
     * Read when an ad ends: a non-null value becomes the next stream to play, while null stops the
     * player. stopPrerollCountdown and doOnNoSongPlaying both clear it.
     */
    internal var uriToStreamAfterPreroll: Uri? = null
    /**
     * Personalized URI of the last prepared podcast. A different URI resets the saved position so
     * the new episode starts at zero, while the same URI resumes. It is set back to empty when
     * podcast mode is left, so the next podcast counts as new.
     */
    internal var lastPodcastUri = ""
    /**
     * Consumed by the next local play: handleSetPlayWhenReady passes it to
     * preparePlayerFromMediaItem and then resets it to false.
     */
    internal var shouldPlayAlarm = false
    /**
     * A countdown is started only while this is null, so it has to be nulled
     * (stopPrerollCountdown) before a later ad can get its own countdown.
     */
    internal var prerollCountDownTimer: CountDownTimer? = null
    /**
     * Replaced on every sleep-timer action and cancelled in onDestroy.
     */
    private var sleepTimer: CountDownTimer? = null
    /**
     * Held so that a newer ICY event cancels an older fetch, letting only the latest response
     * reach playlistEventResponse.
     */
    private var currentPlaylistEventUpdateJob: Job? = null
    /**
     * Registered in initVolumeChangedObserver and unregistered in onDestroy.
     */
    private var audioVolumeChangedObserver: AudioVolumeChangedObserver? = null
    /**
     * Kept so onDestroy can remove the observer that onCreate registered forever.
     */
    private var stationsLiveData: LiveData<List<StationEntity>>? = null
    /**
     * Makes only the first non-empty station list reset the event metadata.
     */
    private var isStationListInitialized = false

    /**
     * An empty map means the root tabs have not been fetched, which makes onGetChildren ask for
     * them.
     */
    internal val autoRootTabMap: MutableMap<String, AutoRootTab> = mutableMapOf()
    /**
     * Tab key to that tab's content, used by onGetChildren and to build the Auto playlist in
     * onSetMediaItems.
     */
    private val contentChildrenMap: MutableMap<String, List<AutoContentItem>> = mutableMapOf()
    /**
     * Every item handed out for browsing, by media id, so onGetItem, search and onSetMediaItems
     * can find it again later. A later item with the same id replaces the earlier one.
     */
    private val mediaItemsById: MutableMap<String, MediaItem> = mutableMapOf()

    private val stationsObserver = Observer<List<StationEntity>> { stationEntities ->
        if (stationEntities.isNullOrEmpty()) return@Observer
        // Only the first delivery passes true and forces an event-metadata reset; later lists
        // reset it only if the station changed.
        updateStationEntities(stationEntities, !isStationListInitialized)
        isStationListInitialized = true
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("onCreate")
        // The handler exists before the player and session, so listeners that post to it never
        // find it null.
        mainHandler = Handler(Looper.getMainLooper(), AutoDataHandler())

        // The true flag makes ExoPlayer handle audio focus itself, and handleAudioBecomingNoisy
        // pauses playback when the output becomes noisy, for example when headphones are
        // unplugged.
        val exoPlayer = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MUSIC).build(),
                true
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
        // The listener sits on the raw ExoPlayer, so it sees the real playback state rather than
        // the forwarded one.
        exoPlayer.addListener(PlayerEventListener())
        player = CustomPlayer(exoPlayer)

        // Tapping the media notification opens the app's launch activity. FLAG_IMMUTABLE is
        // required for PendingIntents on recent Android versions.
        val sessionActivity = PendingIntent.getActivity(
            this, 0, packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE
        )
        // The session wraps CustomPlayer, so play and prepare requests from controllers pass
        // through its overrides.
        mediaSession = MediaLibrarySession.Builder(this, player!!, LibrarySessionCallback())
            .setSessionActivity(sessionActivity)
            .build()

        initVolumeChangedObserver()

        // A service is not a LifecycleOwner, so the list is observed forever; onDestroy must
        // remove the observer.
        stationsLiveData = stationRepo.getAllStations().also { it.observeForever(stationsObserver) }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaSession

    /**
     * Intents without extras, or with an unknown action, do nothing beyond super. START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.extras?.getInt(EXTRAS_KEY_ACTION)) {
            ACTION_LOAD_STATIONS -> {
                Timber.d("onStartCommand: load stations, loginStatusChanged=${intent.getBooleanExtra("loginStatusChanged", false)}")
                // A one-off read from the DAO; an empty result leaves the queue as it is, and
                // event metadata is reset only if the station changed.
                serviceScope.launch { stationDao.getAllStationsSuspend().let { if (it.isNotEmpty()) updateStationEntities(it) } }
            }
            // A missing minutes extra becomes 0, which cancels the sleep timer.
            ACTION_SLEEP_TIMER_MINUTES -> handleSleepTimerAction(intent.extras?.getInt(EXTRAS_KEY_SLEEP_TIMER_MINUTES) ?: 0)
        }
        return START_STICKY
    }

    /**
     * Rebuilds the queue from the stations. The start key is the app-link key when one is set and
     * non-blank, otherwise the last played key. For example, with appLinkStationKey "x" and
     * last_station_key "y", the queue starts at x, and the next call starts at y.
     */
    fun updateStationEntities(stationEntities: List<StationEntity>, resetEventMetadata: Boolean = false) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lastKey = prefs.getString("last_station_key", null)
        var startKey = prefs.getString("appLinkStationKey", null)
        if (startKey.isNullOrBlank()) startKey = lastKey
        // The app-link key is cleared with a synchronous commit, so it applies to one call only.
        prefs.edit().putString("appLinkStationKey", null).commit()

        // A missing preference gives an empty map; the type token tells Gson to read the JSON as
        // String-to-String.
        val playlistUrlMap: Map<String, String> = prefs.getString("stationPlaylistUrlJson", null)?.let {
            Gson().fromJson(it, MediaPlayerServiceUpdateStationEntitiesPlaylistURLMapClosure().type)
        } ?: emptyMap()
        Timber.d("updateStationEntities: startKey = $startKey")
        mediaQueueRepository.setFromStationEntities(stationEntities, playlistUrlMap, startKey)

        // If the last played key was "a" and the queue now points at "b", the event metadata of
        // "a" is dropped; resetEventMetadata forces the reset even for the same station.
        if (lastKey != mediaQueueRepository.currentStationAsLiveData.value?.key || resetEventMetadata) {
            mediaQueueRepository.resetEventMetadata()
        }
        // The player's item is replaced only when playback is neither running nor requested, so a
        // live stream is never interrupted; publishQueue still refreshes its metadata.
        if (player?.playWhenReady != true) player?.setMediaItem(currentMediaItemWithMetadata())
        publishQueue()
    }

    /** true when every playable station of the Auto tabs carries the cache value of the stations list */
    internal fun compareAutoAndStationsCache(tabs: List<AutoRootTab>): Boolean {
        // Without stored cache JSON the result is false. If the tabs hold no playable stations,
        // all() over an empty list gives true.
        val json = PreferenceManager.getDefaultSharedPreferences(this).getString("stationsCacheJson", null) ?: return false
        val cacheMap: Map<String, String> = Gson().fromJson(json, MediaPlayerServiceCompareAutoAndStationsCacheCacheMapClosure1x1().type)
        return tabs.flatMap { it.content ?: emptyList() }
            .filter { it.isPlayableStation() }
            .all { cacheMap[it.key] == it.cache }
    }

    internal fun createContentChildrenMap(tabs: List<AutoRootTab>) {
        // Entries are overwritten per tab key; keys of tabs missing from the list stay in the map.
        tabs.forEach { tab -> contentChildrenMap[tab.key] = tab.content ?: emptyList() }
    }

    internal fun addMediaItemsToMap(items: List<MediaItem>) {
        items.forEach { mediaItemsById[it.mediaId] = it }
    }

    // media3's metadata takes no unknown (negative) duration: 0 lets the podcast's own duration stand
    private fun knownDuration(): Long = (player?.duration ?: 0L).coerceAtLeast(0L)

    /**
     * Pairs the repository's current item with fresh metadata, and keeps the item's own metadata
     * when the repository has none.
     */
    private fun currentMediaItemWithMetadata(): MediaItem {
        val item = mediaQueueRepository.getCurrentMediaItem()
        val metadata = mediaQueueRepository.getCurrentMedia3MediaMetadata(knownDuration())
        return item.buildUpon().setMediaMetadata(metadata ?: item.mediaMetadata).build()
    }

    /** Pushes the repository's current metadata to the session's controllers */
    fun publishQueue() {
        // Does nothing when nothing is loaded or there is no metadata. Otherwise it swaps the item
        // at the current index for the same item carrying the new metadata, so controllers show
        // the current title.
        val current = player?.basePlayer?.currentMediaItem ?: return
        val metadata = mediaQueueRepository.getCurrentMedia3MediaMetadata(knownDuration()) ?: return
        player?.basePlayer?.replaceMediaItem(
            player?.basePlayer?.currentMediaItemIndex ?: 0,
            current.buildUpon().setMediaMetadata(metadata).build()
        )
    }

    /**
     * Button order here is the order of the custom layout.
     */
    internal fun updateMediaSessionCustomActions() {
        val buttons = mutableListOf<CommandButton>()
        val autoItem = mediaQueueRepository.currentAutoQueueItem
        // A null Auto item also counts as not a station. Auto items that are not stations, such as
        // podcast episodes, get rewind and fast-forward; stations and non-Auto playback get thumbs
        // and bookmark.
        if (mediaQueueRepository.isAutoPlaylistMode && autoItem?.isPlayableStation() != true) {
            buttons.add(AutoUtils.createRewindCommandButton(this))
            buttons.add(AutoUtils.createFastForwardCommandButton(this))
        } else {
            buttons.add(AutoUtils.createThumbsUpButton(this, false))
            buttons.add(AutoUtils.createThumbsDownButton(this, false))
            buttons.add(AutoUtils.createBookmarkButton(this, false))
        }
        if (AutoUtils.showNewsCustomAction(this)) buttons.add(AutoUtils.createNewsCommandButton(this))
        if (AutoUtils.showTrafficCustomAction(this)) buttons.add(AutoUtils.createTrafficCommandButton(this))
        mediaSession?.setCustomLayout(buttons)
    }

    /**
     * Returns at once; the launched closure completes the future. fetchRootTabs is true when the
     * tab map is still empty.
     */
    internal fun fetchAutoRootTabsListAndSetToFuture(
        fetchRootTabs: Boolean,
        future: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
        params: LibraryParams?
    ) {
        serviceScope.launch(block = MediaPlayerServiceFetchAutoRootTabsListAndSetToFutureClosure(fetchRootTabs, this, future, params))
    }

    /** The stream URL with the listener's cookie and id in its placeholders */
    private fun personalizeStreamUrl(streamUri: Uri?): String? = streamUri?.toString()
        ?.replace("[rtffhCookie]", MediaUtils.getRtffhCookie(this))
        ?.replace("[listenerid]", MediaUtils.getListenerId(this))

    /** Plays the current item: the stream (after a preroll when one is due), a podcast, or an alarm */
    internal fun preparePlayerFromMediaItem(isAlarm: Boolean = false) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val mediaItemToPlay = currentMediaItemWithMetadata()
        // the stream urls are in the queue item's own metadata extras
        val streamUri = MediaUtils.getPlaybackUrlFromMediaItem(this, mediaQueueRepository.getCurrentMediaItem()) ?: mediaItemToPlay.localConfiguration?.uri
        // Wrapped so the preroll coroutine receives the personalized URI through a holder rather
        // than as a plain value.
        val personalizedUri = AtomicReference<Uri?>(personalizeStreamUrl(streamUri)?.let { Uri.parse(it) })
        val originalMediaItem = mediaItemToPlay.buildUpon().setUri(personalizedUri.get()).build()

        // Clears a leftover ad and countdown first; handlePlayerStateChanged treats adsWizzAd !=
        // null as ad playback and would otherwise mistake the new item for an ad.
        mediaQueueRepository.adsWizzAd = null
        prerollCountDownTimer?.cancel()

        if (mediaQueueRepository.isPodcastMode) {
            // A null URI compares as the string "null". Only a changed URI resets the saved
            // position; the same episode resumes from getPodcastPastMilliseconds.
            if (lastPodcastUri != personalizedUri.get().toString()) {
                lastPodcastUri = personalizedUri.get().toString()
                mediaQueueRepository.resetPodcastPastSeconds()
            }
            player?.basePlayer?.setMediaItem(originalMediaItem, mediaQueueRepository.getPodcastPastMilliseconds().toLong())
            player?.basePlayer?.prepare()
            return
        }
        if (isAlarm) {
            val currentQueueItem = mediaQueueRepository.currentQueueItem
            if (currentQueueItem is StationQueueItem) {
                // Tracks local wall-clock time formatted as hours and minutes, only when the
                // current entry is a station.
                trackAlarmAlert((application as App).tracker, SimpleDateFormat("HH:mm").format(Date()), currentQueueItem.station.name)
            }
            val alarmSound = MediaItem.fromUri(Uri.parse("android.resource://$packageName/${R.raw.ffh_offline_alarm}"))
            // The bundled alarm sound comes first and the station is second, so the stream follows
            // once the alarm sound ends.
            player?.basePlayer?.setMediaItems(listOf(alarmSound, originalMediaItem))
            player?.basePlayer?.prepare()
            return
        }

        val currentQueueItem = mediaQueueRepository.currentQueueItem
        val currentTimeInMs = Date().time
        // The skip flag is consumed: it is read, then reset, so only this one preparation skips
        // the ad.
        val doNotShowAd = mediaQueueRepository.doNotShowPrerollAd
        mediaQueueRepository.doNotShowPrerollAd = false
        // An ad needs a station with a non-blank VAST value, no skip flag, and neither window
        // active. Example: app start at t, adPrerollDelay 30, now t+20 s gives 20000 < 30000, so
        // the delay is active and no ad plays. Missing prefs default to 0, which makes both
        // windows inactive.
        val prerollDue = currentQueueItem is StationQueueItem && currentQueueItem.station.vast.isNotBlank() &&
            !doNotShowAd &&
            !isPrerollDelayActive(sharedPref, currentTimeInMs) &&
            !isPrerollCappingActive(sharedPref, currentTimeInMs)
        if (prerollDue) {
            // The coroutine receives both the item to play and the personalized stream item, along
            // with the same timestamp used for the checks above.
            serviceScope.launch(
                block = MediaPlayerServicePreparePlayerFromMediaItemClosure(
                    AtomicReference<MediaQueueItem?>(currentQueueItem),
                    MediaUtils.getIabTCFString(this),
                    MediaUtils.getListenerId(this),
                    this,
                    sharedPref,
                    personalizedUri,
                    mediaItemToPlay,
                    originalMediaItem,
                    currentTimeInMs
                )
            )
        } else {
            // No ad is due, so the personalized stream plays right away.
            player?.basePlayer?.setMediaItem(originalMediaItem)
            player?.basePlayer?.prepare()
        }
    }

    // no preroll within adPrerollDelay seconds of the app start
    private fun isPrerollDelayActive(sharedPref: SharedPreferences, currentTimeInMs: Long): Boolean =
        currentTimeInMs - sharedPref.getLong("app_start_ms_since_epoch", 0) < sharedPref.getInt("adPrerollDelay", 0) * 1000L

    // no preroll within adPrerollCapping seconds of the last one
    private fun isPrerollCappingActive(sharedPref: SharedPreferences, currentTimeInMs: Long): Boolean =
        currentTimeInMs - sharedPref.getLong("preroll_ms_since_epoch", 0) < sharedPref.getInt("adPrerollCapping", 0) * 1000L

    /**
     * Cancels any earlier fetch, runs the request on IO and stores the response on the main
     * thread. The queue position captured at call time is handed to the closure along with it.
     */
    fun updateMetadataFromApi(eventId: Int, stationKey: String) {
        val position = mediaQueueRepository.currentQueuePosition
        currentPlaylistEventUpdateJob?.cancel()
        currentPlaylistEventUpdateJob = serviceScope.launch {
            playlistEventResponse = kotlinx.coroutines.withContext(Dispatchers.IO) {
                playlistEventApi.fetchPlaylistEvent(eventId, stationKey)
            }
            MediaPlayerServiceUpdateMetadataFromApiClosure1x1(this@MediaPlayerService, position).invoke(this)
        }
    }

    // the song on air (the station's current playlist event) as songId to songMasterId, for votes and bookmarks
    private fun currentSong(): Pair<String, String>? {
        // Both ids must be non-blank; otherwise the result is null and vote or bookmark commands
        // do nothing.
        val songId = playlistEventResponse?.current?.dminfos?.id
        val songMasterId = playlistEventResponse?.current?.dminfos?.masterid
        return if (songId.isNullOrBlank() || songMasterId.isNullOrBlank()) null else songId to songMasterId
    }

    internal fun handlePlayAlarm(extras: Bundle?) {
        // Runs the alarm handling in a coroutine with the given extras.
        serviceScope.launch(block = MediaPlayerServiceHandlePlayAlarmClosure(extras, this))
    }

    internal fun handlePlayerNewsCustomAction() {
        serviceScope.launch {
            // The news items are fetched first, inside the coroutine, and then handed to the
            // closure.
            MediaPlayerServiceHandlePlayerNewsCustomActionClosure1x1(this@MediaPlayerService, autoRepository.getAutoNewsContentItems()).invoke(this)
        }
    }

    internal fun handlePlayerTrafficCustomAction() {
        serviceScope.launch {
            // The traffic items are fetched first, inside the coroutine, and then handed to the
            // closure.
            MediaPlayerServiceHandlePlayerTrafficCustomActionClosure1x1(this@MediaPlayerService, autoRepository.getAutoTrafficContentItems()).invoke(this)
        }
    }

    private fun handleSleepTimerAction(minutes: Int) {
        Timber.d("handleSleepTimerAction: minutes $minutes")
        // Any running timer is cancelled first, so at most one is active.
        sleepTimer?.cancel()
        sleepTimer = null
        if (minutes == 0) {
            // 0 minutes means no timer, which the repository stores as -1.
            mediaQueueRepository.sleepTimerSeconds = -1
        } else {
            // 30 minutes gives 1_800_000 ms.
            sleepTimer = MediaPlayerServiceHandleSleepTimerActionClosure(minutes * 60_000L, this).start()
        }
    }

    private fun initVolumeChangedObserver() {
        // Runs on every change under Settings.System. It tracks the volume change and then reports
        // it through one of four closures: an Auto item, Auto mode without an item, a station, or
        // none of these.
        audioVolumeChangedObserver = AudioVolumeChangedObserver(this, Handler(Looper.getMainLooper())) { volumePercent, direction ->
            val autoQueueItem = mediaQueueRepository.currentAutoQueueItem
            val station = (mediaQueueRepository.currentQueueItem as? StationQueueItem)?.station
            val metadata = player?.mediaMetadata
            trackSetVolume(
                (application as App).tracker, station?.name ?: "", metadata?.artist?.toString() ?: "",
                metadata?.title?.toString() ?: "", volumePercent, mediaQueueRepository.isAutoPlaylistMode
            )
            when {
                mediaQueueRepository.isAutoPlaylistMode && autoQueueItem != null ->
                    serviceScope.launch(Dispatchers.IO, block = MediaPlayerServiceInitVolumeChangedObserverClosure1x2(this, autoQueueItem, direction, volumePercent))
                mediaQueueRepository.isAutoPlaylistMode ->
                    serviceScope.launch(Dispatchers.IO, block = MediaPlayerServiceInitVolumeChangedObserverClosure1x3(this, direction, volumePercent))
                station != null ->
                    serviceScope.launch(Dispatchers.IO, block = MediaPlayerServiceInitVolumeChangedObserverClosure1x4(this, station.key, direction, volumePercent))
                else ->
                    serviceScope.launch(Dispatchers.IO, block = MediaPlayerServiceInitVolumeChangedObserverClosure1x1(this, direction, volumePercent))
            }
        }
        // notifyForDescendants is true, so changes to any system setting reach the observer;
        // onDestroy unregisters it.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, audioVolumeChangedObserver!!)
    }

    internal fun setLastPlayedStationKeyInPrefs(stationKey: String?) {
        // A synchronous commit, so updateStationEntities reads the new key even if it runs right
        // after.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("last_station_key", stationKey).commit()
    }

    /**
     * Resets every piece of preroll state, including the timer reference, so a later ad can start
     * a fresh countdown.
     */
    internal fun stopPrerollCountdown() {
        uriToStreamAfterPreroll = null
        mediaQueueRepository.prerollCountDownSeconds = -1
        prerollCountDownTimer?.cancel()
        prerollCountDownTimer = null
        mediaQueueRepository.adsWizzAd = null
    }

    /**
     * Called when playback pauses or goes idle: drops the ad and stream target, cancels the
     * countdown and restores the queue's own description.
     */
    internal fun doOnNoSongPlaying() {
        mediaQueueRepository.adsWizzAd = null
        uriToStreamAfterPreroll = null
        prerollCountDownTimer?.cancel()
        mediaQueueRepository.prerollCountDownSeconds = -1
        mediaQueueRepository.revertCurrentMediaDescription()
    }

    /** Moves to the next (+1) or previous (-1) station, or podcast in podcast mode, wrapping around */
    internal fun skip(direction: Int) {
        if (mediaQueueRepository.isPodcastMode) {
            val size = mediaQueueRepository.getCurrentPodcastList().size
            if (size == 0) return
            mediaQueueRepository.setPodcastPosition((mediaQueueRepository.getPodcastPosition() + direction + size) % size)
            mediaQueueRepository.resetPodcastPastSeconds()
        } else {
            // Stopped before switching, so an ad from the previous station does not carry over.
            stopPrerollCountdown()
            val size = mediaQueueRepository.stationKeys.size
            if (size == 0) return
            mediaQueueRepository.currentQueuePosition = (mediaQueueRepository.currentQueuePosition + direction + size) % size
            Timber.d("CustomPlayer - handlePlayerSkipToMediaItem: ${mediaQueueRepository.currentQueuePosition}")
            setLastPlayedStationKeyInPrefs(mediaQueueRepository.currentStationAsLiveData.value?.key)
            mediaQueueRepository.updateMediaDescription(mediaQueueRepository.currentQueuePosition, null)
        }
        // The play request is read before stop(). The new item is prepared only if playback was
        // requested; otherwise only its metadata is published.
        val playWhenReady = player?.playWhenReady == true
        player?.basePlayer?.stop()
        player?.basePlayer?.setMediaItem(currentMediaItemWithMetadata())
        if (playWhenReady) preparePlayerFromMediaItem() else publishQueue()
    }

    /**
     * Removing the app's task pauses, stops and ends the service.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        player?.playWhenReady = false
        player?.stop()
        stopSelf()
    }

    /**
     * Coroutines are cancelled first so none touch the player after release. The session is
     * released before the player it wraps.
     */
    override fun onDestroy() {
        Timber.d("onDestroy")
        serviceJob.cancel()
        sleepTimer?.cancel()
        prerollCountDownTimer?.cancel()
        mediaQueueRepository.sleepTimerSeconds = -1
        stationsLiveData?.removeObserver(stationsObserver)
        audioVolumeChangedObserver?.let { contentResolver.unregisterContentObserver(it) }
        mainHandler?.removeCallbacksAndMessages(null)
        mediaSession?.release()
        mediaSession = null
        player?.release()
        player = null
        super.onDestroy()
    }

    // media3 1.5's ForwardingSimpleBasePlayer refuses the loading flag an idle or ended ExoPlayer still reports after an error
    inner class CustomPlayer(val basePlayer: ExoPlayer) : ForwardingSimpleBasePlayer(object : ForwardingPlayer(basePlayer) {
        override fun isLoading() = basePlayer.isLoading && basePlayer.playbackState != Player.STATE_IDLE && basePlayer.playbackState != Player.STATE_ENDED
    }) {
        // in the app's queue play prepares the current item itself (preroll, podcast or alarm): a prepare before play waits
        override fun handlePrepare(): ListenableFuture<*> =
            if (basePlayer.playWhenReady || mediaQueueRepository.isAutoPlaylistMode) super.handlePrepare() else Futures.immediateVoidFuture()

        // With a cast device connected, one of four closures is launched and the local player is
        // left alone. The closure is chosen by play versus pause, a paused cast state and podcast
        // mode.
        override fun handleSetPlayWhenReady(playWhenReady: Boolean): ListenableFuture<*> {
            Timber.d("CustomPlayer - handleSetPlayWhenReady: $playWhenReady")
            if (chromeCastManager.chromeCastState.value.isConnected()) {
                val castState = chromeCastManager.playerState.value?.state
                serviceScope.launch(
                    block = when {
                        playWhenReady && castState == PlayerState.PAUSED -> MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure(this@MediaPlayerService)
                        playWhenReady -> MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure2(this@MediaPlayerService)
                        mediaQueueRepository.isPodcastMode -> MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure4(this@MediaPlayerService)
                        else -> MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure3(this@MediaPlayerService)
                    }
                )
                return Futures.immediateVoidFuture()
            }
            if (playWhenReady) {
                // playing before the item is prepared: the listener takes its preparing for no stop
                basePlayer.playWhenReady = true
                // a podcast resumes where it was paused (lastPodcastUri)
                preparePlayerFromMediaItem(shouldPlayAlarm)
                shouldPlayAlarm = false
            } else {
                stopPrerollCountdown()
                if (mediaQueueRepository.isPodcastMode) {
                    // On pause the podcast position is saved in ms, for example 125000 for 2:05,
                    // so the next play resumes there.
                    mediaQueueRepository.setPodcastPastMilliseconds(basePlayer.contentPosition.toInt())
                } else {
                    mediaQueueRepository.webRadioWasPlaying = false
                }
            }
            // The repository learns the requested state before super applies it to the wrapped
            // player.
            mediaQueueRepository.setReallyPlaying(playWhenReady)
            return super.handleSetPlayWhenReady(playWhenReady)
        }
    }

    inner class PlayerEventListener : Player.Listener {
        override fun onMetadata(metadata: Metadata) {
            // Only ICY entries whose url field parses as an integer trigger a fetch. For example,
            // "12345" fetches event 12345, while a non-numeric url is ignored.
            for (i in 0 until metadata.length()) {
                val entry = metadata[i]
                if (entry is IcyInfo) {
                    Timber.d("onMetadata: title=${entry.title} url=${entry.url}")
                    entry.url?.toIntOrNull()?.let { eventId ->
                        updateMetadataFromApi(eventId, mediaQueueRepository.currentStationAsLiveData.value?.key ?: "")
                    }
                }
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            Timber.e(error, "onPlayerError")
            // stop() drives the player to IDLE, which runs handlePlayerStateChanged and clears the
            // preroll state.
            player?.stop()
        }

        /**
         * Both callbacks end in one handler, each reading the other half of the state from the
         * base player.
         */
        override fun onPlaybackStateChanged(playbackState: Int) = handlePlayerStateChanged(player?.basePlayer?.playWhenReady == true, playbackState)

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) =
            handlePlayerStateChanged(playWhenReady, player?.basePlayer?.playbackState ?: Player.STATE_IDLE)

        /**
         * The cases are checked in order, and the ad-end, Auto-end and podcast-end cases return
         * early without publishing metadata.
         */
        private fun handlePlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            Timber.d("onPlayerStateChanged: playWhenReady=$playWhenReady playbackState=$playbackState")
            val ad = mediaQueueRepository.adsWizzAd
            // Preroll countdown with its tracking pixels
            if (playWhenReady && playbackState == Player.STATE_READY && ad != null && prerollCountDownTimer == null) {
                // Runs one second longer than the ad: a 15 s ad gives 16000 ms. The null check
                // above keeps a second ready event from starting another countdown.
                prerollCountDownTimer = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x1(
                    this@MediaPlayerService, (ad.durationInSeconds + 1) * 1000L
                ).start()
            }
            if (mediaQueueRepository.isPodcastMode && playbackState == Player.STATE_READY) {
                // Stores the duration in seconds: 90500 ms gives 90.5.
                mediaQueueRepository.updatePodcastContentDuration((player?.duration ?: 0L) / 1000.0)
            }
            if (playWhenReady && playbackState == Player.STATE_ENDED && ad != null) {
                // the ad has ended: on to the stream
                val streamUri = uriToStreamAfterPreroll
                stopPrerollCountdown()
                if (streamUri != null) {
                    player?.basePlayer?.setMediaItem(currentMediaItemWithMetadata().buildUpon().setUri(streamUri).build())
                    player?.basePlayer?.prepare()
                } else {
                    player?.stop()
                }
                return
            }
            if (mediaQueueRepository.isAutoPlaylistMode && playWhenReady && playbackState == Player.STATE_ENDED) {
                // the Auto item's end goes to FFH, then the next item of the Auto playlist plays
                mediaQueueRepository.currentAutoQueueItem?.let {
                    // UNDISPATCHED runs the report up to its first suspension right away, before
                    // the playlist position moves on.
                    serviceScope.launch(start = CoroutineStart.UNDISPATCHED, block = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x2(this@MediaPlayerService, it.key))
                }
                // After the last item nothing more is prepared, and playback simply stays ended.
                val next = mediaQueueRepository.getAutoPlaylistPosition() + 1
                if (next < mediaQueueRepository.getCurrentAutoPlaylistMediaItems().size) {
                    mediaQueueRepository.setAutoPlaylistPosition(next)
                    // Station items also move the station queue, so thumbs, bookmarks and tracking
                    // refer to that station.
                    mediaQueueRepository.currentAutoQueueItem?.takeIf { it.isPlayableStation() }?.let { mediaQueueRepository.setCurrentQueuePositionAutoMode(it.key) }
                    updateMediaSessionCustomActions()
                    preparePlayerFromMediaItem()
                }
                return
            }
            if (mediaQueueRepository.isPodcastMode && playWhenReady && playbackState == Player.STATE_ENDED) {
                // the ended episode's own id and end, read before the next episode or the radio replaces them
                serviceScope.launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x7(
                        this@MediaPlayerService, player?.basePlayer?.contentPosition?.toInt() ?: -1, player?.basePlayer?.duration ?: -1L
                    )
                )
                // The next episode plays if there is one. Otherwise the service returns to the
                // radio if it was playing before the podcast, or stops.
                mediaQueueRepository.resetPodcastPastSeconds()
                if (mediaQueueRepository.getPodcastPosition() + 1 < mediaQueueRepository.getCurrentPodcastList().size) {
                    skip(1)
                } else if (mediaQueueRepository.webRadioWasPlaying) {
                    // The return to the radio skips the preroll; preparePlayerFromMediaItem
                    // consumes the flag.
                    mediaQueueRepository.doNotShowPrerollAd = true
                    mediaQueueRepository.webRadioWasPlaying = false
                    mediaQueueRepository.leavePodcastMode()
                    lastPodcastUri = ""
                    player?.basePlayer?.setMediaItem(currentMediaItemWithMetadata())
                    preparePlayerFromMediaItem()
                } else {
                    player?.stop()
                }
                return
            }
            // Paused or idle: a paused (not idle) podcast gets its closure, and the preroll state
            // is cleared in both cases.
            if (!playWhenReady || playbackState == Player.STATE_IDLE) {
                if (mediaQueueRepository.isPodcastMode && playbackState != Player.STATE_IDLE) {
                    serviceScope.launch(block = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x8(this@MediaPlayerService))
                }
                doOnNoSongPlaying()
            }
            val tracker = (application as App).tracker
            val station = (mediaQueueRepository.currentQueueItem as? StationQueueItem)?.station
            // Playing, ready and not an ad: a podcast restarts the position ticks, a non-station
            // Auto item gets its closure, and a station is saved as last played and tracked as
            // started.
            if (playWhenReady && playbackState == Player.STATE_READY && ad == null) {
                if (mediaQueueRepository.isPodcastMode) {
                    serviceScope.launch(block = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x3(this@MediaPlayerService))
                    mainHandler?.removeCallbacks(podcastPositionRunnable)
                    mainHandler?.post(podcastPositionRunnable)
                } else if (mediaQueueRepository.isAutoPlaylistMode && mediaQueueRepository.currentAutoQueueItem?.isPlayableStation() == false) {
                    serviceScope.launch(block = MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x6(this@MediaPlayerService, mediaQueueRepository.currentAutoQueueItem!!))
                } else if (station != null) {
                    setLastPlayedStationKeyInPrefs(station.key)
                    trackWebradioStart(tracker, station.name)
                }
            } else if (!playWhenReady && station != null && !mediaQueueRepository.isPodcastMode) {
                // Stop tracking applies only to stations outside podcast mode.
                trackWebradioStop(tracker, station.name)
            }
            // Every path that did not return early ends by pushing the current metadata to
            // controllers.
            publishQueue()
        }
    }

    /** Refreshes the Android Auto data on the main looper (message [refreshAutomationDataMessageID]) */
    inner class AutoDataHandler : Handler.Callback {
        override fun handleMessage(msg: Message): Boolean {
            // Other message codes return false, so the Handler's own handleMessage still sees
            // them.
            if (msg.what != refreshAutomationDataMessageID) return false
            serviceScope.launch(block = MediaPlayerServiceAutoDataHandlerCallbackClosure1x2(this@MediaPlayerService))
            return true
        }
    }

    private inner class LibrarySessionCallback : MediaLibrarySession.Callback {
        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // Adds the notification's custom actions and the play-alarm command to the default
            // commands. Auto and Automotive controllers also mark Auto as connected, are tracked
            // and trigger a data refresh.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon()
            AutoUtils.getAvailableCustomActionsForNotification().forEach { commands.add(it) }
            commands.add(SessionCommand(COMMAND_PLAY_ALARM, Bundle.EMPTY))
            if (session.isAutoCompanionController(controller) || session.isAutomotiveController(controller)) {
                AutoUtils.setAndroidAutoConnected(this@MediaPlayerService)
                trackAutoConnect((application as App).tracker)
                serviceScope.launch(block = MediaPlayerServiceAutoDataHandlerCallbackClosure1x1(this@MediaPlayerService))
            }
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(commands.build())
                .build()
        }

        override fun onPostConnect(session: MediaSession, controller: MediaSession.ControllerInfo) {
            // Sends the custom layout after every connection, so each controller sees the current
            // buttons.
            updateMediaSessionCustomActions()
        }

        override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
            if (session.isAutoCompanionController(controller) || session.isAutomotiveController(controller)) {
                // Only car controllers are tracked on disconnect.
                trackAutoDisconnect((application as App).tracker)
            }
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle
        ): ListenableFuture<SessionResult> {
            Timber.d("onCustomCommand: ${customCommand.customAction}")
            when (customCommand.customAction) {
                ACTION_NEXT -> skip(1)
                ACTION_PREV -> skip(-1)
                // Seeks 10 s forward; rewind is clamped at zero, so rewinding from 4000 ms lands
                // on 0.
                ACTION_FAST_FORWARD -> player?.seekTo((player?.currentPosition ?: 0L) + 10_000L)
                ACTION_REWIND -> player?.seekTo(((player?.currentPosition ?: 0L) - 10_000L).coerceAtLeast(0L))
                // Votes and bookmarks need the song on air; with none, nothing is sent but the
                // command still reports success.
                ACTION_THUMB_UP, ACTION_THUMB_DOWN -> currentSong()?.let { (songId, songMasterId) ->
                    val action = if (customCommand.customAction == ACTION_THUMB_UP) "like" else "dislike"
                    votingApi.requestVote(action, songMasterId, songId, mediaQueueRepository.currentStationAsLiveData.value?.key ?: "", false) {}
                }
                ACTION_ENABLE_BOOKMARK, ACTION_DISABLE_BOOKMARK -> currentSong()?.let { (songId, songMasterId) -> bookmarkApi.onBookmark(songId, songMasterId, true) }
                ACTION_NEWS_BUTTON -> handlePlayerNewsCustomAction()
                ACTION_TRAFFIC_BUTTON -> handlePlayerTrafficCustomAction()
                // Non-empty args win; otherwise the extras attached to the command are used.
                COMMAND_PLAY_ALARM -> handlePlayAlarm(args.takeUnless { it.isEmpty } ?: customCommand.customExtras)
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Car controllers get the Auto root, while every other browser gets the app's media
            // browser root.
            val root = if (session.isAutoCompanionController(browser) || session.isAutomotiveController(browser)) {
                AutoUtils.getAutoRootItem(this@MediaPlayerService)
            } else {
                MediaUtils.getMediaBrowserRootItem(this@MediaPlayerService)
            }
            return Futures.immediateFuture(LibraryResult.ofItem(root, params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // The Auto root's children are fetched asynchronously; the tabs are loaded only while
            // the tab map is still empty.
            if (parentId == AutoUtils.getAutoRootItem(this@MediaPlayerService).mediaId) {
                val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                fetchAutoRootTabsListAndSetToFuture(autoRootTabMap.isEmpty(), future, params)
                return future
            }
            if (parentId !in contentChildrenMap && mediaItemsById[parentId]?.mediaMetadata?.isBrowsable == true) {
                // a subview: its content comes from URL_AUTO_SUBVIEW_JSON
                val future = SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>()
                serviceScope.launch {
                    // The subview JSON is reloaded only when the data is missing, and then read
                    // again.
                    if (autoRepository.getSubviewData(parentId) == null) autoRepository.updateSubviewJsons()
                    val children = mediaQueueRepository.getMediaItemsForAutoChildren(autoRepository.getSubviewData(parentId)?.content, parentId)
                    addMediaItemsToMap(children)
                    future.set(LibraryResult.ofItemList(children, params))
                }
                return future
            }
            // outside the Auto tree the plain stations, which must not replace the Auto items the car chooses from
            val children = contentChildrenMap[parentId]
                ?.let { mediaQueueRepository.getMediaItemsForAutoChildren(it, parentId).also { items -> addMediaItemsToMap(items) } }
                ?: mediaQueueRepository.stationsAsMediaItems
            // An unknown parent falls back to the station list.
            return Futures.immediateFuture(LibraryResult.ofItemList(children, params))
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Looks in the browsed items first, then in the stations; an unknown id gives
            // RESULT_ERROR_BAD_VALUE.
            val item = mediaItemsById[mediaId] ?: mediaQueueRepository.stationsAsMediaItems.firstOrNull { it.mediaId == mediaId }
            return Futures.immediateFuture(
                if (item != null) LibraryResult.ofItem(item, null) else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)
            )
        }

        override fun onSearch(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<Void>> {
            // Reports the match count; the results themselves come from onGetSearchResult, which
            // ignores page and pageSize and returns every match.
            session.notifySearchResultChanged(browser, query, searchableItems(query).size, params)
            return Futures.immediateFuture(LibraryResult.ofVoid())
        }

        override fun onGetSearchResult(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            query: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
            Futures.immediateFuture(LibraryResult.ofItemList(searchableItems(query), params))

        /**
         * A station present in both lists is listed once, and distinctBy keeps the station-list
         * copy because that list comes first.
         */
        private fun searchableItems(query: String): List<MediaItem> =
            MediaUtils.searchMediaItem(query, mediaQueueRepository.stationsAsMediaItems + mediaItemsById.values).distinctBy { it.mediaId }

        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // controllers only hand over the media id: choose that item in the queue and play it
            val item = mediaItems.getOrNull(startIndex.coerceAtLeast(0)) ?: mediaItems.firstOrNull()
            // Auto items are recognized by the "source" extra equal to "auto" on the stored item.
            val autoItem = item?.let { mediaItemsById[it.mediaId] }?.takeIf { it.mediaMetadata.extras?.getString("source") == "auto" }
            if (autoItem != null) {
                // chosen in the car: the playable items next to it make the Auto playlist
                val parentId = AutoUtils.getMediaItemAutoParent(autoItem)
                // The parent's content is taken from the tab map, then from the subview data, then
                // from a nested item whose key is the parent id. Only playable stations and
                // podcast episodes are kept, and indexOfFirst gives -1 when the item is missing.
                val playlist = (contentChildrenMap[parentId] ?: autoRepository.getSubviewData(parentId)?.content
                    ?: contentChildrenMap.values.flatten().firstOrNull { it.key == parentId }?.content ?: emptyList())
                    .filter { it.isPlayableStation() || it.isPodcastEpisode() }
                mediaQueueRepository.leavePodcastMode()
                mediaQueueRepository.setAutoPlaylistItems(playlist)
                mediaQueueRepository.setAutoPlaylistPosition(playlist.indexOfFirst { it.key == autoItem.mediaId })
                if (autoItem.mediaMetadata.extras?.getString("type") == "station") {
                    mediaQueueRepository.setCurrentQueuePositionAutoMode(autoItem.mediaId)
                    setLastPlayedStationKeyInPrefs(autoItem.mediaId)
                }
                updateMediaSessionCustomActions()
            } else if (item != null) {
                // A non-Auto item is played only if its id is a station key; otherwise the queue
                // stays unchanged.
                val stationPosition = mediaQueueRepository.getQueuePositionForStationKey(item.mediaId)
                if (stationPosition != null) {
                    mediaQueueRepository.leavePodcastMode()
                    mediaQueueRepository.playStation(item.mediaId)
                    setLastPlayedStationKeyInPrefs(item.mediaId)
                }
            }
            val current = currentMediaItemWithMetadata()
            val streamUrl = personalizeStreamUrl(MediaUtils.getPlaybackUrlFromMediaItem(this@MediaPlayerService, mediaQueueRepository.getCurrentMediaItem()))
            val resolved = current.buildUpon().setUri(streamUrl).build()
            // Always returns a single item, the current one with its personalized URL, at index 0.
            // TIME_UNSET starts it at the default position, so the controller's list is replaced
            // by that item.
            return Futures.immediateFuture(MediaSession.MediaItemsWithStartPosition(listOf(resolved), 0, C.TIME_UNSET))
        }
    }

    /**
     * The ints are the intent action extras handled in onStartCommand; the strings are the
     * customAction values onCustomCommand dispatches on.
     */
    companion object {
        const val EXTRAS_KEY_ACTION = "action"
        const val EXTRAS_KEY_SLEEP_TIMER_MINUTES = "sleepTimerMinutes"
        const val ACTION_LOAD_STATIONS = 1000
        const val ACTION_SLEEP_TIMER_MINUTES = 1005
        const val COMMAND_PLAY_ALARM = "playAlarm"
        const val ACTION_NEXT = "de.garmemex.hitradioffh.ACTION_NEXT"
        const val ACTION_PREV = "de.garmemex.hitradioffh.ACTION_PREV"
        const val ACTION_FAST_FORWARD = "de.garmemex.hitradioffh.ACTION_FAST_FORWARD"
        const val ACTION_REWIND = "de.garmemex.hitradioffh.ACTION_REWIND"
        const val ACTION_THUMB_UP = "de.garmemex.hitradioffh.ACTION_THUMB_UP"
        const val ACTION_THUMB_DOWN = "de.garmemex.hitradioffh.ACTION_THUMB_DOWN"
        const val ACTION_ENABLE_BOOKMARK = "de.garmemex.hitradioffh.ACTION_ENABLE_BOOKMARK"
        const val ACTION_DISABLE_BOOKMARK = "de.garmemex.hitradioffh.ACTION_DISABLE_BOOKMARK"
        const val ACTION_NEWS_BUTTON = "de.garmemex.hitradioffh.ACTION_NEWS_BUTTON"
        const val ACTION_TRAFFIC_BUTTON = "de.garmemex.hitradioffh.ACTION_TRAFFIC_BUTTON"
    }
}
