/*
 * Runs a media browser service that plays radio station streams and podcasts through one ExoPlayer
 * instance bound to a MediaSession. onCreate creates the session and observes the station list.
 * The first non-empty list fills mediaQueueRepository and calls setupAudioPlayer, which wires the
 * player, session connector, queue navigator, control dispatcher and notification manager
 * together. Every play request goes through the control dispatcher into preparePlayerFromUri,
 * which may play a preroll ad or an alarm sound before the stream. Playback state is shared with
 * the rest of the app mainly through mediaQueueRepository, and onStartCommand receives alarm,
 * sleep timer and notification actions keyed by an integer extra.
 */
package de.garmemex.hitradioffh.audio

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.graphics.Bitmap
import android.media.AudioManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.PowerManager
import android.os.ResultReceiver
import android.preference.PreferenceManager
import android.provider.Settings
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.DefaultControlDispatcher
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.icy.IcyInfo
import com.google.android.exoplayer2.source.ConcatenatingMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.RawResourceDataSource
import com.google.android.exoplayer2.util.Util
import com.google.firebase.analytics.FirebaseAnalytics
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepositoryImpl
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.tracking.Direction
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.tracking.trackAlarmAlert
import de.garmemex.hitradioffh.tracking.trackPreroll
import de.garmemex.hitradioffh.tracking.trackPodcastSkip
import de.garmemex.hitradioffh.tracking.trackWebradioSkip
import de.garmemex.hitradioffh.voting.VotingApi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Holds the player, session and job references for one service lifetime. onDestroy cancels
 * serviceJob and releases the session and player, so coroutines launched in serviceScope end with
 * the service.
 */
class AudioPlayerService : MediaBrowserServiceCompat() {

    /**
     * Dependencies come from Koin's inject delegate, which resolves each one lazily on first
     * access rather than when the service is constructed.
     */
    private val stationRepo by inject<StationRepository>()
    private val alarmClockRepo by inject<AlarmClockRepository>()
    /**
     * These are internal rather than private so that other classes in the module can reach them
     * through the service instance.
     */
    internal val playlistEventApi by inject<PlaylistEventApi>()
    internal val mediaQueueRepository by inject<MediaQueueRepository>()
    private val votingApi by inject<VotingApi>()
    internal val trackingApi by inject<TrackingApi>()

    /**
     * Stays null until setupAudioPlayer runs after the first non-empty station list, and becomes
     * null again in onDestroy. Calls on it use ?. throughout, so any command that arrives before
     * setup has no effect.
     */
    internal var player: SimpleExoPlayer? = null
    /**
     * Assigned first thing in onCreate. The preroll, skip and alarm tracking calls all read it, so
     * none of them may run before onCreate.
     */
    internal lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Created in onCreate. setupAudioPlayer dereferences it with !!, so setup must follow
     * onCreate, and onDestroy sets it back to null after releasing it.
     */
    internal var mediaSession: MediaSessionCompat? = null
    private var mediaSessionConnector: MediaSessionConnector? = null
    /**
     * Created and started in setupAudioPlayer. The invalidate calls made before that point do
     * nothing because of the ?. operator.
     */
    internal var playerNotificationManager: CustomPlayerNotificationManager? = null
    /**
     * Stored by onStartCommand for ACTION_LAUNCH_ALARM and read by playAlarm, which clears it once
     * the alarm has been applied.
     */
    private var alarmIntent: Intent? = null
    /**
     * Together with shouldPlayAlarm, this handles an alarm that arrives before the player exists.
     * onStartCommand calls playAlarm only when this flag is true; otherwise the last step of
     * setupAudioPlayer calls it.
     */
    private var isAudioPlayerServiceInitialized = false
    /**
     * Besides deferring the alarm, this flag tells dispatchSetPlayWhenReady to put the alarm sound
     * before the stream. That method resets it after one play.
     */
    private var shouldPlayAlarm = false
    /**
     * Kept so that onDestroy can remove the forever observer registered in onCreate.
     */
    var stationsLiveData: LiveData<List<StationEntity>>? = null
    /**
     * Ensures that stationsObserver runs the one-time player setup and optional autoplay only for
     * the first non-empty list.
     */
    private var isStationListInitialized = false
    private var imageLoadTarget: Target? = null
    /**
     * Cancelled before each new lookup in updateMetadataFromApi, so only the lookup for the most
     * recent event keeps running.
     */
    private var currentPlaylistEventUpdateJob: Job? = null
    /**
     * Holds the most recent position-polling loop started by preparePlayerFromUri in podcast mode.
     */
    var pastMillisecondsPodcastTimer: Job? = null
    internal var playlistEventResponse: PlaylistEventResponse? = null
    /**
     * Only one sleep countdown exists at a time, because handleSleepTimerAction cancels the
     * previous job before it starts a new one.
     */
    private var sleepTimerJob: Job? = null
    /**
     * Cancelled before each new preroll fetch, so a fast second play request stops the first ad
     * fetch.
     */
    private var fetchPrerollAdJob: Job? = null
    /**
     * Cancelled by stopPrerollCountdown, doOnNoSongPlaying and preparePlayerFromUri whenever the
     * pending preroll is abandoned.
     */
    var prerollCountDownTimer: CountDownTimer? = null
    /**
     * Registered against the system settings URI in onCreate and unregistered in onDestroy.
     */
    private var audioVolumeChangedObserver: AudioVolumeChangedObserver? = null

    /**
     * These are the browse extras keys for content style hints. The value constants select list or
     * grid presentation, as their names say.
     */
    val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
    val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"
    val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
    val CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1
    val CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2

    /**
     * Ignores parentId and returns the same flat list of media items for every parent. The list is
     * copied into a new MutableList. Clients call this again after notifyChildrenChanged fires in
     * stationsObserver.
     */
    override fun onLoadChildren(
        parentId: String,
        result: Result<List<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(mediaQueueRepository.mediaItems.toMutableList())
    }

    /**
     * Accepts every client and passes no root extras. The root id is the app name string, which is
     * the same id passed to notifyChildrenChanged, so the two must stay equal for clients to
     * refresh.
     */
    override fun onGetRoot(
        clientPackageName: String,
        clientUid: Int,
        rootHints: Bundle?
    ): BrowserRoot {
        return BrowserRoot(getString(R.string.app_name), null)
    }

    override fun onCreate() {
        super.onCreate()

        Timber.d("onCreate")

        // Must be assigned before anything tracks an event, since the field is lateinit.
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)

        // Handler() binds to the looper of the calling thread, which is the main thread in
        // onCreate, so onChange runs on the main thread. The closure object receives the volume
        // percent and a direction string.
        audioVolumeChangedObserver = AudioVolumeChangedObserver(
            this, Handler(),
            AudioPlayerServiceOnCreateClosure(this)
        )
        // Because notifyForDescendants is true, a change to any system setting calls onChange. The
        // observer filters these by comparing the computed volume percent with the last one it
        // saw.
        this.applicationContext.contentResolver.registerContentObserver(
            Settings.System.CONTENT_URI,
            true,
            audioVolumeChangedObserver!!
        )

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, MEDIA_SESSION_TAG).apply {
            // Inside apply the receiver is the session, so this@AudioPlayerService supplies the
            // Context. With the callback registered on the session's own controller, the wake and
            // Wi-Fi locks follow every playback state change.
            controller?.registerCallback(locks(this@AudioPlayerService, controller))
        }

        // The browser service needs the session token set during onCreate so that connecting
        // clients can receive it from the root.
        sessionToken = mediaSession?.sessionToken

        // If the repository returns null, no observer is attached. The player is then never set
        // up, and transport commands have no effect.
        val allStations = stationRepo.getAllStations()

        this.stationsLiveData = allStations

        // observeForever keeps the observer active without a lifecycle owner. It stays attached
        // until onDestroy removes it.
        allStations?.observeForever(stationsObserver)
    }

    /**
     * Null and empty lists are ignored. The first non-empty list initializes the queue with
     * metadata reset, builds the player and may start playback. Later lists only refresh the
     * queue, and reset metadata only when the current station changed.
     */
    val stationsObserver = object : Observer<List<StationEntity>> {
        override fun onChanged(stationEntities: List<StationEntity>?) {

            Timber.d("stationsObserver: stationEntities: $stationEntities")

            if (stationEntities?.isNotEmpty() == true && !isStationListInitialized) {
                // The app link key must be read here, before updateStationEntities runs, because
                // that method clears the preference.
                val appLinkStationKey = PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService)
                    .getString("appLinkStationKey", null)

                Timber.d("stationsObserver: resetEventMetadata true")

                updateStationEntities(stationEntities, true)
                isStationListInitialized = true
                // Cleared before setupAudioPlayer so that the repository does not report playback
                // while no player exists yet.
                mediaQueueRepository.isReallyPlaying = false

                setupAudioPlayer()

                if (!appLinkStationKey.isNullOrBlank()) {
                    Timber.d("stationsObserver: appLinkStationKey $appLinkStationKey start playing")
                    // play() reaches dispatchSetPlayWhenReady(true), which prepares the station
                    // that updateStationEntities just chose from the app link key.
                    mediaSession?.controller?.transportControls?.play()
                }

                // Tells connected browsers to call onLoadChildren again for the root id.
                notifyChildrenChanged(getString(R.string.app_name))

            } else if (stationEntities?.isNotEmpty() == true && isStationListInitialized) {
                Timber.d("stationsObserver: resetEventMetadata false")
                updateStationEntities(stationEntities, false)
                notifyChildrenChanged(getString(R.string.app_name))
            }
        }
    }

    private val serviceJob = Job()
    internal val serviceScope = CoroutineScope(Dispatchers.Main + serviceJob)

    internal val becomingNoisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    internal val becomingNoisyReceiver = AudioPlayerServiceBecomingNoisyReceiverClosure(this)

    /**
     * The start key is the app link key when one is present, otherwise last_station_key. Example:
     * app link "x" and last "y" give start key "x"; the app link is then cleared, so the next call
     * uses "y". commit() writes synchronously, so the clear is in place before the next read.
     */
    fun updateStationEntities(stationEntities: List<StationEntity>, resetEventMetadata: Boolean = false) {

        Timber.d("updateStationEntities")

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val lastKey = prefs.getString("last_station_key", null)
        var startKey = prefs.getString("appLinkStationKey", null)

        if (startKey.isNullOrBlank()) startKey = lastKey

        prefs.edit().putString("appLinkStationKey", null).commit()

        Timber.d("updateStationEntities: startKey = $startKey")

        mediaQueueRepository.setFromStationEntities(stationEntities, startKey)

        // Metadata is reset when the station now current differs from the saved last key, or when
        // the caller forces it. Example: last "y" and current "x" reset it; last "x" and current
        // "x" keep it unless resetEventMetadata is true.
        if (lastKey != mediaQueueRepository.currentStationAsLiveData.value?.key || resetEventMetadata) {
            mediaQueueRepository.resetEventMetadata()
            playerNotificationManager?.invalidate()
        }

        // Pushes the updated current item to the session, whether or not metadata was reset.
        publishQueue()
    }

    /**
     * Scans every entry of each metadata packet and handles only IcyInfo entries. Their url field
     * carries an integer event id; a url that is missing or does not parse as an Int is ignored.
     * The current media id is used as the station key, with an empty string when it is null.
     */
    private fun buildMetadataOutput() = object : MetadataOutput {
        override fun onMetadata(metadata: Metadata) {

            for (i: Int in 0 until metadata.length()) {
                val entry = metadata[i]

                if (entry is IcyInfo) {

                    Timber.d("onMetadata: title=${entry.title} url=${entry.url}")

                    entry.url?.toIntOrNull()?.let { eventId ->

                        val currentStationKey = mediaQueueRepository.currentMediaDescription.mediaId ?: ""

                        updateMetadataFromApi(eventId, currentStationKey)
                    }
                }
            }
        }
    }

    private fun buildPlayerEventListener(): Player.EventListener = AudioPlayerServiceBuildPlayerEventListenerClosure(this)

    /**
     * Abandons a pending preroll. It drops the stream waiting for after the ad, sets the countdown
     * to -1 as the value for no countdown, cancels and drops the timer, and clears the ad. The
     * pause path and every webradio skip call it.
     */
    internal fun stopPrerollCountdown() {
        uriToStreamAfterPreroll = null
        mediaQueueRepository.prerollCountDownSeconds = -1
        prerollCountDownTimer?.cancel()
        prerollCountDownTimer = null
        Timber.d("stopPrerollCountdown: adsWizzAd to null")
        mediaQueueRepository.adsWizzAd = null
    }

    /**
     * onDestroy unregisters the noisy receiver only when this is true, because unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    internal var isBecomingNoisyReceiverRegistered = false
    /**
     * Resume position for the current podcast. It is written on pause and on a seek while paused,
     * reset to 0 on skips and when a different podcast URI arrives, and read by
     * preparePlayerFromUri.
     */
    internal var podcastCurrentPlayerPositionInMs: Long = 0
    /**
     * Set by onTaskRemoved, which also passes the same state to the notification manager.
     */
    internal var wasTaskRemoved = false

    /**
     * Does the same cleanup as stopPrerollCountdown except that the timer reference is kept, and
     * then reverts the repository's current media description.
     */
    internal fun doOnNoSongPlaying() {
        Timber.d("doOnNoSongPlaying: adsWizzAd to null")
        mediaQueueRepository.adsWizzAd = null
        uriToStreamAfterPreroll = null
        prerollCountDownTimer?.cancel()
        mediaQueueRepository.prerollCountDownSeconds = -1
        mediaQueueRepository.revertCurrentMediaDescription()
    }

    /**
     * Every play, pause, stop and seek from the session connector and the notification manager
     * passes through this dispatcher, because setupAudioPlayer hands the same instance to both.
     */
    private fun buildControlDispatcher() = object : DefaultControlDispatcher() {
        override fun dispatchStop(player: Player, reset: Boolean): Boolean {
            // Clears playWhenReady before the base stop, so the player does not start again by
            // itself when it is prepared next time.
            player.playWhenReady = false
            return super.dispatchStop(player, reset)
        }

        override fun dispatchSeekTo(player: Player, windowIndex: Int, positionMs: Long): Boolean {

            // A seek while paused in podcast mode is remembered so that the next play resumes
            // there. While playing, the position is instead captured at pause time.
            if (player.isPlaying.not() && mediaQueueRepository.isPodcastMode) {

                podcastCurrentPlayerPositionInMs = positionMs
            }

            return super.dispatchSeekTo(player, windowIndex, positionMs)
        }

        override fun dispatchSetPlayWhenReady(mediaPlayer: Player, playWhenReady: Boolean): Boolean {

            Timber.d("buildControlDispatcher: dispatchSetPlayWhenReady: $playWhenReady")

            if (playWhenReady) {
                // Seeking to C.TIME_UNSET moves to the default position of the window. Each play
                // then prepares the current description's stream again, so webradio restarts from
                // the live stream rather than from old buffered audio.
                mediaPlayer.seekTo(C.TIME_UNSET)
                val currentMediaDescription = mediaQueueRepository.currentMediaDescription

                val uri = Uri.parse(getStreamUriFromMediaDescription(currentMediaDescription))
                Timber.d("dispatchSetPlayWhenReady: uri $uri")
                Timber.d("dispatchSetPlayWhenReady: ${mediaQueueRepository.currentMediaDescription.title}")
                Timber.d("dispatchSetPlayWhenReady: shouldPlayAlarm $shouldPlayAlarm")
                preparePlayerFromUri(uri, shouldPlayAlarm)

                // Cleared after one use, so only the play that follows an alarm intent gets the
                // alarm sound.
                shouldPlayAlarm = false

                publishQueue()
            } else {

                stopPrerollCountdown()

                if (mediaQueueRepository.isPodcastMode) {
                    // Stores the position unless playback reached the end, in which case it stores
                    // 0 so the next play starts over. Example: position 120000 of duration 600000
                    // stores 120000; position 600000 stores 0.
                    podcastCurrentPlayerPositionInMs = if (mediaPlayer.contentPosition < mediaPlayer.contentDuration) {
                        mediaPlayer.currentPosition
                    } else 0

                    Timber.d("dispatchSetPlayWhenReady: set podcastCurrentPlayerPositionInMs $podcastCurrentPlayerPositionInMs")

                } else {

                    val prefs = PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService)

                    // Recorded with commit() so the flag is written before the method returns.
                    prefs.edit().putBoolean("webradioWasPlaying", false).commit()
                }
            }

            // Mirrors the requested state in both branches, before the player itself changes state
            // in super.
            mediaQueueRepository.isReallyPlaying = playWhenReady

            return super.dispatchSetPlayWhenReady(mediaPlayer, playWhenReady)
        }
    }

    /**
     * Holds the stream that should follow the current preroll ad. It is null whenever no preroll
     * is pending.
     */
    internal var uriToStreamAfterPreroll: Uri? = null

    /**
     * Handles the podcast resume position first, then clears any old ad and builds the data
     * sources. Placeholders in the URI are filled in, and then one path is chosen. An alarm puts
     * the alarm sound before the stream. A station with a vast URL either plays a preroll ad or
     * plays directly, depending on the checks below. Everything else plays directly.
     */
    private fun preparePlayerFromUri(uri: Uri, isAlarm: Boolean = false) {

        if (mediaQueueRepository.isPodcastMode) {
            Timber.d("preparePlayerFromUri: lastPodcastUri $lastPodcastUri")
            Timber.d("preparePlayerFromUri: uri $uri")
            Timber.d("preparePlayerFromUri uri.toString() == lastPodcastUri ${uri.toString() == lastPodcastUri}")

            // Compares string forms. A different URI starts the new podcast from 0; the same URI
            // keeps the saved resume position.
            if (lastPodcastUri != uri.toString()) {
                podcastCurrentPlayerPositionInMs = 0
                lastPodcastUri = uri.toString()
            }

            Timber.d("preparePlayerFromUri: seekTo $podcastCurrentPlayerPositionInMs")
            // This seek runs before any prepare. The resume branch below seeks again after
            // preparing.
            player?.seekTo(podcastCurrentPlayerPositionInMs)
        }

        Timber.d("preparePlayerFromUri: $uri isAlarm $isAlarm")

        Timber.d("preparePlayerFromUri: adsWizzAd to null")
        mediaQueueRepository.adsWizzAd = null
        prerollCountDownTimer?.cancel()

        val userAgent = Util.getUserAgent(this, "Station Player")
        val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
        // DefaultDataSourceFactory wraps the HTTP factory for network URIs and also serves local
        // schemes such as raw resources.
        val dataSourceFactory = DefaultDataSourceFactory(this, httpDataSourceFactory)

        // Both placeholders are filled from SharedPreferences on every call, so the latest stored
        // values go into the request.
        val uriReplaced = uri.toString()
            .replace("[rtffhCookie]", getRtffhCookie())
            .replace("[listenerid]", getListenerId())
        val uriWithAdNoCookie = Uri.parse(uriReplaced)

        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(uriWithAdNoCookie)

        when (isAlarm) {
            false -> {

                val currentQueueItem = mediaQueueRepository.getCurrentQueueItem()

                // Only station items can carry a vast URL. Podcast items and stations with a blank
                // vast URL go straight to the last else branch.
                val vast = ((currentQueueItem as? StationQueueItem)?.station?.vast)

                if (currentQueueItem is StationQueueItem && vast?.isNotBlank() == true) {

                    val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

                    // Preroll
                    val adPrerollDelayInSecondsUntilNextPreroll = prefs.getInt("adPrerollDelay", 0)
                    val adPrerollCappingInMinutes = prefs.getInt("adPrerollCapping", 0)
                    // Written only after an ad with a sound URL is fetched, so a failed or empty
                    // fetch does not count as a shown preroll.
                    val lastDisplayedPrerollMsSinceEpoch = prefs.getLong("preroll_ms_since_epoch", 0)
                    val currentMsSinceEpoch = Date().time

                    // Each closure object is built and invoked at once with (). A true result from
                    // either one suppresses the preroll below.
                    val isPrerollNotBigEnoughAgo = AudioPlayerServicePreparePlayerFromUriIsPrerollDelayActiveClosure(
                        prefs,
                        currentMsSinceEpoch,
                        adPrerollDelayInSecondsUntilNextPreroll
                    )()

                    val playPrerollXThTime = AudioPlayerServicePreparePlayerFromUriIsPrerollCappingActiveClosure(
                        currentMsSinceEpoch,
                        lastDisplayedPrerollMsSinceEpoch,
                        adPrerollCappingInMinutes
                    )()

                    val doNotShowAd = prefs.getBoolean("doNotShowPrerollAd", false)
                    // Works as a one-shot flag: it is read and then cleared synchronously, so it
                    // suppresses the ad for this prepare only.
                    prefs.edit().putBoolean("doNotShowPrerollAd", false).commit()

                    // Any one of the four conditions plays the content without an ad.
                    if (doNotShowAd || mediaQueueRepository.isPodcastMode || isPrerollNotBigEnoughAgo || playPrerollXThTime) {

                        if (mediaQueueRepository.isPodcastMode) {
                            // Runs on the main dispatcher and publishes the content position every
                            // 200 ms while the player is in STATE_READY, until the job is
                            // cancelled.
                            pastMillisecondsPodcastTimer = serviceScope.launch {
                                while (true) {

                                    if (player?.playbackState == Player.STATE_READY) {

                                        mediaQueueRepository.podcastPastMilliseconds = player?.contentPosition?.toInt() ?: 0

                                        Timber.d("pastMillisecondsPodcastTimer: podcastPastMilliseconds ${mediaQueueRepository.podcastPastMilliseconds}")
                                    }

                                    delay(200)
                                }
                            }
                            // When resuming, prepare is called with resetPosition and resetState
                            // false and then followed by a seek. A start from 0 resets the
                            // repository's elapsed time and prepares normally.
                            if (podcastCurrentPlayerPositionInMs > 0) {
                                Timber.d("preparePlayerFromUri: podcastCurrentPlayerPositionInMs=$podcastCurrentPlayerPositionInMs")
                                player?.prepare(mediaSource, false, false)
                                player?.seekTo(podcastCurrentPlayerPositionInMs)
                            } else {
                                mediaQueueRepository.resetPodcastPastSeconds()
                                player?.prepare(mediaSource)
                            }
                        } else {

                            player?.prepare(mediaSource)
                        }

                    } else {

                        fetchPrerollAdJob?.cancel()

                        // Runs on serviceScope's main dispatcher, so it is cancelled along with
                        // serviceJob in onDestroy.
                        fetchPrerollAdJob = serviceScope.launch {

                            // Applies the same placeholder substitution to the ad request URL as
                            // to the stream URI.
                            val correctedVast = vast
                                .replace("[rtffhCookie]", getRtffhCookie())
                                .replace("[listenerid]", getListenerId())

                            // The fetched ad is stored in the repository so other components can
                            // read it. The local copy keeps this coroutine's values intact if
                            // stopPrerollCountdown clears the repository field meanwhile.
                            mediaQueueRepository.adsWizzAd = fetchAdsWizzAd(correctedVast)

                            Timber.d("adsWizzAd fetched: ${mediaQueueRepository.adsWizzAd}")

                            val adsWizzAd = mediaQueueRepository.adsWizzAd?.copy()

                            // Without an ad or a sound URL, the content plays directly and the
                            // preroll timestamp stays unchanged.
                            if (adsWizzAd == null || adsWizzAd.soundUrl.isNullOrBlank()) {
                                player?.prepare(mediaSource)
                                return@launch
                            }

                            // Recorded synchronously before playback, so a quick second play
                            // already sees this preroll.
                            prefs.edit(commit = true) {
                                putLong("preroll_ms_since_epoch", currentMsSinceEpoch)
                            }

                            Timber.d("adsWizzAd: $adsWizzAd")

                            // The ad coroutine runs on its own single thread dispatcher, closed once the coroutine has finished
                            newSingleThreadContext(adsWizzAd.title ?: "Ad").let { threadPoolContext ->
                                launch(
                                    threadPoolContext,
                                    block = AudioPlayerServicePreparePlayerFromUriInvokeSuspendInlinedUseLambda1x1(this, adsWizzAd)
                                ).invokeOnCompletion { threadPoolContext.close() }
                            }

                            // Tracking runs right after the side coroutine is launched. The
                            // preroll is reported as "display" when it has an image URL and as
                            // "audio" otherwise.
                            val currentQueueItem = mediaQueueRepository.getCurrentQueueItem()

                            if (currentQueueItem is StationQueueItem) {

                                trackPreroll(
                                    firebaseAnalytics,
                                    if (adsWizzAd.imageAdUrl.isNullOrBlank()) "audio" else "display",
                                    currentQueueItem.station.name,
                                    adsWizzAd.title ?: ""
                                )
                            }

                            // The countdown starts from the ad's duration. stopPrerollCountdown
                            // sets it back to -1.
                            mediaQueueRepository.prerollCountDownSeconds = adsWizzAd.durationInSeconds

                            // The substituted stream is kept here so it can start once the ad is
                            // over. Skips and pauses clear it through stopPrerollCountdown.
                            uriToStreamAfterPreroll = uriWithAdNoCookie

                            val mediaSourcePreroll: MediaSource =
                                ProgressiveMediaSource.Factory(dataSourceFactory)
                                    .createMediaSource(Uri.parse(adsWizzAd.soundUrl))

                            // The player is prepared with the ad sound, not the station stream.
                            player?.prepare(mediaSourcePreroll)
                        }
                    }

                } else {

                    player?.prepare(mediaSource)
                }

            }
            // The alarm path shows no preroll. It reports the alarm with the local time in HH:mm
            // format, for example 07:30, and the station name.
            true -> {
                Timber.d("preparePlayerFromUri: with alarm")

                val currentQueueItem = mediaQueueRepository.getCurrentQueueItem()

                if (currentQueueItem is StationQueueItem) {

                    trackAlarmAlert(
                        firebaseAnalytics,
                        SimpleDateFormat("HH:mm").format(Date()),
                        currentQueueItem.station.name
                    )
                }

                val dataSpec = DataSpec(RawResourceDataSource.buildRawResourceUri(R.raw.ffh_offline_alarm))
                val rawResourceDataSource = RawResourceDataSource(this)
                // The raw resource is opened only to resolve its URI for the media source, and it
                // is closed once that source has been built.
                rawResourceDataSource.open(dataSpec)
                val dataSourceFactory = AudioPlayerServicePreparePlayerFromUriFactoryClosure(rawResourceDataSource)
                val mediaSourceAlarm = ProgressiveMediaSource.Factory(
                    dataSourceFactory
                ).createMediaSource(rawResourceDataSource.uri)
                rawResourceDataSource.close()


                // Prepare with alarm
                val mediaSourceWithAlarm =
                    ConcatenatingMediaSource(
                        true,
                        mediaSourceAlarm,
                        mediaSource
                    )

                player?.prepare(mediaSourceWithAlarm)
            }
        }
    }

    /**
     * Cleared by onPrepareFromMediaId when a station is chosen, so the resume position check
     * starts over for the next podcast.
     */
    internal var lastPodcastUri = ""

    /**
     * Publishes a single-item queue each time. Its queue id is podcastPosition in podcast mode and
     * currentQueuePosition otherwise. Podcast mode also sets the session metadata directly. The
     * connector is then told to rebuild the queue and metadata it reports.
     */
    fun publishQueue() {

        val mediaDescription = mediaQueueRepository.currentMediaDescription

        Timber.d("publishQueue: mediaDescription KEY_TITLE ${mediaDescription.extras?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}")

        if (mediaQueueRepository.isPodcastMode) {
            Timber.d("publishQueue: isPodcastMode true title=${mediaDescription.title} description=${mediaDescription.description}")

            val podcastMediaDescription =
                MediaSessionCompat.QueueItem(
                    mediaDescription,
                    mediaQueueRepository.podcastPosition.toLong()
                )

            mediaSession?.setMetadata(mediaQueueRepository.mediaMetadata)

            Timber.d("publishQueue: metadata KEY_TITLE ${mediaQueueRepository.mediaMetadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}")

            mediaSession?.setQueue(listOf(podcastMediaDescription))

        } else {
            Timber.d("publishQueue: title=${mediaDescription.title} description=${mediaDescription.description}")

            val webradioMediaDescription =
                MediaSessionCompat.QueueItem(
                    mediaDescription,
                    mediaQueueRepository.currentQueuePosition.toLong()
                )
            mediaSession?.setQueue(listOf(webradioMediaDescription))
        }

        mediaSessionConnector?.invalidateMediaSessionQueue()
        mediaSessionConnector?.invalidateMediaSessionMetadata()
    }

    /**
     * Skipping wraps around at both ends of mediaDescriptionList. After moving, each skip restarts
     * playback through the control dispatcher. The timeline and window callbacks only log.
     */
    private fun buildQueueNavigator() = object : MediaSessionConnector.QueueNavigator {
        override fun onTimelineChanged(player: Player) {
            Timber.d("QueueNavigator/onTimelineChanged: ad ${mediaQueueRepository.adsWizzAd}")
        }

        override fun onCurrentWindowIndexChanged(player: Player) {
            Timber.d("QueueNavigator/onCurrentWindowIndexChanged")
            Timber.d("onCurrentWindowIndexChanged: ${player.currentWindowIndex}")
        }

        // Always reports currentQueuePosition, even in podcast mode, where the published queue id
        // is podcastPosition.
        override fun getActiveQueueItemId(player: Player?): Long {
            return mediaQueueRepository.currentQueuePosition.toLong()
        }

        // In podcast mode it moves podcastPosition back, wrapping to the end. In webradio mode it
        // abandons the preroll, reports the skip with the station it leaves, moves back with wrap,
        // clears that entry's metadata and saves the key. Both modes then publish and restart.
        override fun onSkipToPrevious(player: Player, controlDispatcher: ControlDispatcher) {
            Timber.d("onSkipToPrevious")

            if (mediaQueueRepository.isPodcastMode) {
                podcastCurrentPlayerPositionInMs = 0

                if (mediaQueueRepository.podcastPosition > 0) {
                    mediaQueueRepository.podcastPosition = mediaQueueRepository.podcastPosition - 1
                } else {
                    // Example: with five items and position 0, the position becomes 4.
                    mediaQueueRepository.podcastPosition = mediaQueueRepository.mediaDescriptionList.size - 1
                }

                val podcastEvent = mediaQueueRepository.podcastEventLiveData.value

                // The index is checked against the list size before it is read, so a stale
                // position is not reported.
                if (podcastEvent != null && podcastEvent.podcasts.size > podcastEvent.position) {

                    val podcast = podcastEvent.podcasts[podcastEvent.position]

                    trackPodcastSkip(
                        firebaseAnalytics,
                        "left",
                        podcast.artist,
                        podcast.title
                    )
                }

            } else {

                stopPrerollCountdown()

                val currentQueueItem = mediaQueueRepository.getCurrentQueueItem()

                if (currentQueueItem is StationQueueItem) {

                    trackWebradioSkip(
                        firebaseAnalytics,
                        Direction.LEFT,
                        currentQueueItem.station.name
                    )
                }

                if (mediaQueueRepository.currentQueuePosition > 0) {
                    mediaQueueRepository.currentQueuePosition = mediaQueueRepository.currentQueuePosition - 1

                } else {
                    // we are at 0 so need to jump to end
                    mediaQueueRepository.currentQueuePosition = mediaQueueRepository.mediaDescriptionList.size - 1
                }

                // Delete metadata
                mediaQueueRepository.updateMediaDescription(mediaQueueRepository.currentQueuePosition, null)

                // The key is read after the move, so it names the new station. It is committed
                // synchronously so that updateStationEntities starts there next time.
                val lastStationKey = mediaQueueRepository.currentStationAsLiveData.value?.key

                Timber.d("onSkipToPrevious: set PREFS_LAST_STATION_KEY to $lastStationKey")

                PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService).edit(commit = true) {
                    putString("last_station_key", lastStationKey)
                }
            }

            publishQueue()

            // When nothing is playing, the notification is refreshed here, because no player event
            // will trigger a refresh.
            if (!mediaQueueRepository.isReallyPlaying) playerNotificationManager?.invalidate()

            // Captured before dispatchStop, since the custom stop clears playWhenReady. The
            // following call then replays when the player was playing and stays paused otherwise.
            val playWhenReady = player.playWhenReady

            controlDispatcher.dispatchStop(player, false)
            controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady)
        }

        // In podcast mode the id becomes podcastPosition directly. In webradio mode, ids outside 0
        // to size-1 return after only stopping the preroll. Example: with five items, id 5 returns
        // early and id 4 selects the last station.
        override fun onSkipToQueueItem(player: Player, controlDispatcher: ControlDispatcher, id: Long) {
            Timber.d("onSkipToQueueItem $id")

            if (mediaQueueRepository.isPodcastMode) {
                Timber.d("onSkipToQueueItem: isPodcastMode")

                mediaQueueRepository.podcastPosition = id.toInt()
                publishQueue()

                val playWhenReady = player.playWhenReady

                Timber.d("onSkipToQueueItem: stop")
                controlDispatcher.dispatchStop(player, false)
                controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady)

            } else {

                stopPrerollCountdown()

                if (id < 0 || id > (mediaQueueRepository.mediaDescriptionList.size - 1)) return

                mediaQueueRepository.currentQueuePosition = id.toInt()

                val lastStationKey = mediaQueueRepository.currentStationAsLiveData.value?.key

                Timber.d("onSkipToQueueItem: set PREFS_LAST_STATION_KEY to $lastStationKey")

                PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService).edit(commit = true) {
                    putString("last_station_key", lastStationKey)
                }

                // Delete metadata
                mediaQueueRepository.updateMediaDescription(mediaQueueRepository.currentQueuePosition, null)

                publishQueue()

                if (!mediaQueueRepository.isReallyPlaying) playerNotificationManager?.invalidate()

                val playWhenReady = player.playWhenReady

                Timber.d("onSkipToQueueItem: stop")
                controlDispatcher.dispatchStop(player, false)
                controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady)
            }
        }

        // Mirrors onSkipToPrevious in the forward direction. Example: with five items, position 4
        // wraps to 0 and position 2 moves to 3. Podcast skips are reported as "right", and
        // webradio skips use Direction.RIGHT with the station being left.
        override fun onSkipToNext(player: Player, controlDispatcher: ControlDispatcher) {
            Timber.d("onSkipToNext")

            if (mediaQueueRepository.isPodcastMode) {
                podcastCurrentPlayerPositionInMs = 0

                if (mediaQueueRepository.podcastPosition + 1 <= (mediaQueueRepository.mediaDescriptionList.size - 1)) {
                    mediaQueueRepository.podcastPosition = mediaQueueRepository.podcastPosition + 1

                } else {
                    // We are at the end of the queue -> wrap around 0
                    mediaQueueRepository.podcastPosition = 0

                }

                val podcastEvent = mediaQueueRepository.podcastEventLiveData.value

                if (podcastEvent != null && podcastEvent.podcasts.size > podcastEvent.position) {

                    val podcast = podcastEvent.podcasts[podcastEvent.position]

                    trackPodcastSkip(
                        firebaseAnalytics,
                        "right",
                        podcast.artist,
                        podcast.title
                    )
                }

            } else {

                stopPrerollCountdown()

                val currentQueueItem = mediaQueueRepository.getCurrentQueueItem()

                if (currentQueueItem is StationQueueItem) {

                    trackWebradioSkip(
                        firebaseAnalytics,
                        Direction.RIGHT,
                        currentQueueItem.station.name
                    )
                }

                if (mediaQueueRepository.currentQueuePosition + 1 <= (mediaQueueRepository.mediaDescriptionList.size - 1)) {

                    mediaQueueRepository.currentQueuePosition = mediaQueueRepository.currentQueuePosition + 1

                } else {
                    // We are at the end of the queue -> wrap around 0
                    Timber.d("onSkipToNext: set mediaQueueRepository.currentQueuePosition = 0")

                    mediaQueueRepository.currentQueuePosition = 0
                }

                val lastStationKey = mediaQueueRepository.currentStationAsLiveData.value?.key

                Timber.d("onSkipToNext: set PREFS_LAST_STATION_KEY to $lastStationKey")

                PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService).edit(commit = true) {
                    putString("last_station_key", lastStationKey)
                }

                // Delete metadata
                mediaQueueRepository.updateMediaDescription(mediaQueueRepository.currentQueuePosition, null)
            }

            publishQueue()

            if (!mediaQueueRepository.isReallyPlaying) playerNotificationManager?.invalidate()

            val playWhenReady = player.playWhenReady

            controlDispatcher.dispatchStop(player, false)
            controlDispatcher.dispatchSetPlayWhenReady(player, playWhenReady)
        }

        // Only these three navigation actions are advertised through this navigator.
        override fun getSupportedQueueNavigatorActions(player: Player): Long {
            return PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                    PlaybackStateCompat.ACTION_SKIP_TO_QUEUE_ITEM
        }

        // Returns false for every custom command, so none are consumed here.
        override fun onCommand(
            player: Player,
            controlDispatcher: ControlDispatcher,
            command: String,
            extras: Bundle,
            cb: ResultReceiver
        ): Boolean {
            return false
        }
    }

    private fun buildMediaDescriptionAdapter(serviceContext: AudioPlayerService) =
        object : CustomPlayerNotificationManager.MediaDescriptionAdapter {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, updating its
            // extras each time the notification is built.
            override fun createCurrentContentIntent(player: Player): PendingIntent {

                val intent = Intent(serviceContext, MainHostActivity::class.java)
                return PendingIntent.getActivity(serviceContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            }

            // Podcast mode shows no content text. Webradio shows the station name, or an empty
            // string when no station is set.
            override fun getCurrentContentText(player: Player): String {

                val isPodcastMode = mediaQueueRepository.isPodcastMode

                return if (isPodcastMode) "" else mediaQueueRepository.currentStationAsLiveData.value?.name ?: ""
            }

            // Joins the title and description with " - ", unless the description equals the
            // station name. A blank title shows only the description. Example: title "Station A"
            // with description "Artist - Song" gives "Station A - Artist - Song"; a description of
            // "Station A" gives just "Station A".
            override fun getCurrentContentTitle(player: Player): String {

                val currentMetadata = mediaQueueRepository.currentMediaDescription.description.toString()
                val currentStationName = mediaQueueRepository.currentMediaDescription.title.toString()
                val stationName = mediaQueueRepository.currentStationAsLiveData.value?.name ?: ""

                val descriptionText = if (currentMetadata != stationName) " - $currentMetadata" else ""

                val text = if (currentStationName.isNotBlank())
                    currentStationName + descriptionText
                else
                    currentMetadata

                return text
            }

            // Always returns null at once and loads the icon asynchronously through a target built
            // around callback. Picasso holds targets only weakly, which is why the field keeps the
            // reference.
            override fun getCurrentLargeIcon(player: Player, callback: CustomPlayerNotificationManager.BitmapCallback): Bitmap? {

                mediaQueueRepository.currentMediaDescription.iconUri?.let {

                    imageLoadTarget = null

                    // Need to save reference to avoid early GC
                    imageLoadTarget = AudioPlayerServiceBuildMediaDescriptionAdapterGetCurrentLargeIconClosure1x1(callback)

                    Picasso.get().load(it).into(imageLoadTarget!!)
                }

                return null
            }

            override fun getCurrentSubText(player: Player): String? {
                // Not used
                return null
            }
        }

    private fun buildNotificationListener(): CustomPlayerNotificationManager.NotificationListener {
        return object : CustomPlayerNotificationManager.NotificationListener {
            /**
             * stopForeground(false) leaves the service running in the background and keeps the
             * notification, rather than removing it.
             */
            override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                Timber.d("onNotificationCancelled: $notificationId $dismissedByUser")
                stopForeground(false)
            }

            override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {

                Timber.d("onNotificationPosted: $notificationId $ongoing")

                // Only an ongoing notification promotes the service to the foreground.
                if (ongoing) {
                    Timber.d("onNotificationPosted: startForeground")

                    startForeground(notificationId, notification)
                }
            }

            override fun onLeaveForeground() {
                Timber.d("onLeaveForeground: stopForeground")
                stopForeground(false)
            }
        }
    }

    /**
     * The order matters. The connector gets its preparer, dispatcher and navigator before
     * setPlayer. The notification manager gets the same navigator and dispatcher, so its buttons
     * follow the same rules as session commands. The initialized flag is set just before the
     * deferred alarm check.
     */
    private fun setupAudioPlayer() {

        val serviceContext = this

        val trackSelector = DefaultTrackSelector()

        val queueNavigator = buildQueueNavigator()

        player = ExoPlayerFactory.newSimpleInstance(serviceContext, trackSelector)

        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.CONTENT_TYPE_MUSIC)
            .build()

        // The second argument lets ExoPlayer handle audio focus for these attributes.
        player?.setAudioAttributes(audioAttributes, true)

        // The player starts paused. Playback begins only when a play dispatch prepares a stream.
        player?.playWhenReady = false

        val controlDispatcher = buildControlDispatcher()

        this.mediaSessionConnector = MediaSessionConnector(mediaSession!!).apply {

            setPlaybackPreparer(buildPlaybackPreparer())
            setControlDispatcher(controlDispatcher)
            setQueueNavigator(queueNavigator)
        }

        player?.addMetadataOutput(buildMetadataOutput())

        // Attached only once the preparer, dispatcher and navigator are in place, so the first
        // state the connector reports already uses them.
        mediaSessionConnector?.setPlayer(player)

        playerNotificationManager = CustomPlayerNotificationManager(
            serviceContext,
            mediaQueueRepository,
            queueNavigator,
            buildMediaDescriptionAdapter(serviceContext),
            player!!,
            controlDispatcher,
            buildNotificationListener(),
            getString(R.string.playback_channel_id),
            R.string.playback_channel_name,
            PLAYBACK_NOTIFICATION_ID,
            mediaSession!!.sessionToken,
            votingApi
        ).apply {
            start()
        }

        player?.addListener(buildPlayerEventListener())

        mediaSession?.isActive = true

        publishQueue()

        isAudioPlayerServiceInitialized = true

        // Plays an alarm that onStartCommand received before setup had finished.
        if (shouldPlayAlarm) playAlarm()
    }

    private fun buildPlaybackPreparer() =
        object : MediaSessionConnector.PlaybackPreparer {
            // Preparation without a media id does nothing. Streams are prepared only from a media
            // id, from a URI, or by the play dispatch.
            override fun onPrepare(playWhenReady: Boolean) {
                Timber.d("buildPlaybackPreparer/onPrepare: Do nothing")
            }

            override fun onPrepareFromMediaId(
                mediaId: String,
                playWhenReady: Boolean,
                extras: Bundle
            ) {
                Timber.d("onPrepareFromMediaId: $mediaId playWhenReady $playWhenReady")

                // A blank media id is ignored without changing the queue or the saved key.
                if (mediaId.isBlank()) return

                mediaQueueRepository.playStation(mediaId)

                val lastStationKey = mediaQueueRepository.currentStationAsLiveData.value?.key

                Timber.d("onPrepareFromMediaId: set PREFS_LAST_STATION_KEY to $lastStationKey")

                PreferenceManager.getDefaultSharedPreferences(this@AudioPlayerService).edit(commit = true) {
                    putString("last_station_key", lastStationKey)
                }

                // Choosing a station always leaves podcast mode and forgets the last podcast URI.
                mediaQueueRepository.leavePodcastMode()

                lastPodcastUri = ""

                val mediaDescription = mediaQueueRepository.currentMediaDescription

                Timber.d("onPrepareFromMediaId: md $mediaDescription")
                Timber.d("onPrepareFromMediaId: md.extras ${mediaDescription.extras}")
                Timber.d("onPrepareFromMediaId: md.extras.getString ${mediaDescription.extras?.getString("de.boostix.app.android.radio.harmonyfm.hq_stream_url")}")

                val uri = Uri.parse(getStreamUriFromMediaDescription(mediaDescription))

                Timber.d("onPrepareFromMediaId: uri $uri")

                publishQueue()

                if (playWhenReady) {
                    // play() prepares the station itself, once
                    mediaSession?.controller?.transportControls?.play()
                } else {
                    // Without autoplay, the stream is prepared now, so a preroll check and any ad
                    // fetch can already start.
                    preparePlayerFromUri(uri)
                }
            }

            override fun onPrepareFromSearch(
                query: String,
                playWhenReady: Boolean,
                extras: Bundle
            ) {
                // Search only logs, and it is not among the advertised prepare actions.
                Timber.d("onPrepareFromSearch")
            }

            // Sets the metadata and publishes the queue before preparing the given URI, then plays
            // when asked.
            override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle) {

                mediaSession?.setMetadata(mediaQueueRepository.mediaMetadata)

                publishQueue()

                preparePlayerFromUri(uri)

                if (playWhenReady) {
                    mediaSession?.controller?.transportControls?.play()
                }
            }

            // Only prepare and play-from-media-id are advertised to controllers.
            override fun getSupportedPrepareActions(): Long {
                return PlaybackStateCompat.ACTION_PREPARE or
                        PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            }

            override fun onCommand(
                player: Player,
                controlDispatcher: ControlDispatcher,
                command: String,
                extras: Bundle,
                cb: ResultReceiver
            ) = false
        }

    fun updateMetadataFromApi(eventId: Int, stationKey: String) {

        // The queue position is captured at call time and handed to the closure object with the
        // event id and station key, so the result can be matched to the station that was current.
        val pos = mediaQueueRepository.currentQueuePosition

        currentPlaylistEventUpdateJob?.cancel()

        // Runs on Dispatchers.IO, inside serviceScope so that it is also cancelled by onDestroy.
        currentPlaylistEventUpdateJob = serviceScope.launch(
            Dispatchers.IO,
            block = AudioPlayerServiceUpdateMetadataFromApiClosure(this, eventId, stationKey, pos)
        )
    }

    // Alarm Clock

    fun playAlarm() {
        // Reads the alarm id, station key and volume from alarmIntent. It falls back to the first
        // station when the alarm's station is not in the queue, reschedules the alarm, sets the
        // music volume, then selects the station and plays. The play dispatch adds the alarm sound
        // because shouldPlayAlarm is still true.
        Timber.d("playAlarm started")

        val mediaIdFromAlarmIntent =
            alarmIntent?.getIntExtra(AlarmClockRepositoryImpl.EXTRAS_ALARM_ID, -1)

        // A missing intent or a missing alarm id (-1) returns here, and alarmIntent is left in
        // place.
        if (mediaIdFromAlarmIntent == null || mediaIdFromAlarmIntent == -1) return

        val stationKeyFromAlarmIntent =
            alarmIntent?.getStringExtra(AlarmClockRepositoryImpl.EXTRAS_STATION_KEY) ?: return

        // Fall back to the first station if the alarm's station is not in the queue
        val mediaIdFallback = mediaQueueRepository.getStationKeys()[0]

        // Returns null when the key is not in the queue, which triggers the fallback below.
        val queuePositionFromAlarmIntent =
            mediaQueueRepository.getQueuePositionForStationKey(stationKeyFromAlarmIntent)

        val queuePositionFallback =
            queuePositionFromAlarmIntent ?: mediaQueueRepository.getQueuePositionForStationKey(
                mediaIdFallback
            )

        // Returns without playing when neither the alarm's station nor the first station has a
        // queue position.
        if (queuePositionFallback == null) return

        // The reschedule uses the key that is actually played: the alarm's own key when it was
        // found, otherwise the fallback.
        serviceScope.launch {
            Timber.d("playAlarm: rescheduleAlarmClockById")
            val stationKey = when (queuePositionFromAlarmIntent != null) {
                true -> stationKeyFromAlarmIntent
                false -> mediaIdFallback
            }
            alarmClockRepo.rescheduleAlarmClockById(
                mediaIdFromAlarmIntent.toLong(),
                stationKey
            )
        }

        // Set volume
        val alarmVolumePercentage =
            alarmIntent?.getIntExtra(AlarmClockRepositoryImpl.EXTRAS_VOLUME_IN_PERCENT, -1)

        // A missing volume extra (-1) leaves the system volume unchanged.
        if (alarmVolumePercentage != null && alarmVolumePercentage != -1) {

            val newVolumeConverted = when (alarmVolumePercentage == 0) {
                true -> 0f
                false -> alarmVolumePercentage / 100f
            }

            Timber.d("playAlarm: volume to $newVolumeConverted")

            val am: AudioManager = getSystemService(AUDIO_SERVICE) as AudioManager

            // Scales the percent to the stream's maximum and truncates the result. Example: a
            // maximum of 15 at 50 percent gives 7.5, which becomes 7; 0 percent gives 0.
            val newVolume = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() * alarmVolumePercentage / 100f).toInt()

            // Flags of 0 change the volume without showing the system volume UI.
            am.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                newVolume,
                0
            )
        }

        // Cleared so that another playAlarm call without a new intent returns at the first check.
        alarmIntent = null

        Timber.d("playAlarm: skipToQueueItem $queuePositionFallback")
        // For webradio, the skip also saves the station key and restarts with the current
        // playWhenReady. The play call that follows then starts playback.
        mediaSession?.controller?.transportControls?.skipToQueueItem(queuePositionFallback.toLong())

        Timber.d("playAlarm: play")
        mediaSession?.controller?.transportControls?.play()
    }

    // Sleep Timer

    private fun convertRemainingSecondsToTimeString(remainingSeconds: Long): String {

        Timber.d("convertRemainingSecondsToTimeString: $remainingSeconds")

        // Minutes are not padded or capped, and seconds always get two digits. Example: 125 gives
        // "2:05", 600 gives "10:00" and 3700 gives "61:40".
        val minutes = remainingSeconds / 60
        val secondsLeftOver = remainingSeconds - (minutes * 60)

        val seconds = if (secondsLeftOver < 10) "0" else ""

        val timeString = "$minutes:$seconds$secondsLeftOver"

        Timber.d("convertRemainingSecondsToTimeString: $timeString")

        return timeString
    }

    private fun handleSleepTimerAction(minutes: Int) {

        Timber.d("handleSleepTimerAction: minutes $minutes")

        // always cancel running countdown
        sleepTimerJob?.cancel()

        // 0 minutes cancels the timer and sets the remaining seconds to -1. Any other value starts
        // a new countdown.
        if (minutes == 0) {
            Timber.d("handleSleepTimerAction: cancel sleep timer")

            sleepTimerJob = null
            mediaQueueRepository.sleepTimerSeconds = -1
        } else {
            // Example: 15 minutes gives 900000 ms. The value is shared with the closure object
            // through an AtomicReference.
            val sleepTimeInMs = AtomicReference<Long?>(minutes.toLong() * 60 * 1000)

            Timber.d("handleSleepTimerAction: start sleepTimeInMs ${sleepTimeInMs.get()}")

            sleepTimerJob = serviceScope.launch(
                block = AudioPlayerServiceHandleSleepTimerActionClosure(this, sleepTimeInMs)
            )
        }
    }

    /**
     * Stopping through the controller goes via the session connector, and from there through the
     * custom dispatchStop.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        wasTaskRemoved = true
        playerNotificationManager?.setWasTaskRemoved(true)
        player?.playWhenReady = false
        mediaSession?.controller?.transportControls?.stop()
        playerNotificationManager?.stopNotification(false)
    }

    /**
     * The action is read from an integer extra. A missing key yields 0 and missing extras yield
     * null, and both fall to the else branch. START_STICKY asks the system to restart the service
     * after it is killed, possibly with a null intent, which the null check skips.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        if (intent != null) {

            when (intent.extras?.getInt(EXTRAS_KEY_ACTION)) {
                ACTION_LOAD_STATIONS -> {
                    // No further processing
                    Timber.d("Intent to load stations received")
                }
                ACTION_LAUNCH_ALARM -> {
                    // The intent is stored even when the player is not ready yet; setupAudioPlayer
                    // plays the alarm later through shouldPlayAlarm.
                    alarmIntent = intent
                    shouldPlayAlarm = true

                    if (isAudioPlayerServiceInitialized) {
                        Timber.d("onStartCommand: playAlarm called")
                        playAlarm()
                    }
                }
                ACTION_SEND_METADATA_TO_CLIENTS -> {
                    Timber.d("onStartCommand: ACTION_SEND_METADATA_TO_CLIENTS")

                    // Publishes only when the queue already holds stations.
                    if (mediaQueueRepository.getStationKeys().isNotEmpty()) {

                        publishQueue()
                    }
                }
                ACTION_UPDATE_ONGOING_NOTIFICATION -> {
                    Timber.d("onStartCommand: ACTION_UPDATE_ONGOING_NOTIFICATION")

                    playerNotificationManager?.invalidate()
                }
                ACTION_REMOVE_ONGOING_NOTIFICATION -> {
                    Timber.d("onStartCommand: ACTION_REMOVE_ONGOING_NOTIFICATION")

                    playerNotificationManager?.stopNotification(true)
                }

                ACTION_SLEEP_TIMER_MINUTES -> {

                    Timber.d("onStartCommand: ACTION_SLEEP_TIMER_MINUTES")

                    // A missing minutes extra gives 0, which cancels the timer. The notification
                    // is started or updated first.
                    val minutes = intent.extras?.getInt(EXTRAS_KEY_SLEEP_TIMER_MINUTES) ?: 0

                    playerNotificationManager?.startOrUpdateNotification()

                    handleSleepTimerAction(minutes)
                }
                else -> {
                    // An unknown intent action was received.
                    Timber.d("unknown intent action received ${intent.extras?.getInt(EXTRAS_KEY_ACTION)}")
                }
            }
        }

        return START_STICKY
    }

    override fun onDestroy() {
        Timber.d("onDestroy")

        // Cancelling serviceJob ends every coroutine in serviceScope, including the podcast
        // polling loop, any ad fetch, metadata lookups and the alarm reschedule.
        serviceJob.cancel()

        sleepTimerJob?.cancel()

        mediaQueueRepository.sleepTimerSeconds = -1

        stationsLiveData?.removeObserver(stationsObserver)

        if (isBecomingNoisyReceiverRegistered) {
            unregisterReceiver(becomingNoisyReceiver)
            isBecomingNoisyReceiverRegistered = false
        }

        applicationContext.contentResolver.unregisterContentObserver(audioVolumeChangedObserver!!)

        mediaSession?.setCallback(null)
        mediaSession?.release()
        mediaSession = null

        // The connector is detached from the player before the player is released.
        mediaSessionConnector?.setPlayer(null)
        playerNotificationManager?.stop()
        player?.release()
        player = null

        super.onDestroy()
    }

    /**
     * Read from SharedPreferences on each call, so URL substitution always uses the latest stored
     * value.
     */
    fun getRtffhCookie(): String =
        PreferenceManager.getDefaultSharedPreferences(this).getString("rtffh_cookie", "")!!

    fun getListenerId(): String =
        PreferenceManager.getDefaultSharedPreferences(this).getString("listener_id", "")!!

    /**
     * onStartCommand matches the ACTION values against the integer stored under EXTRAS_KEY_ACTION.
     * PLAYBACK_NOTIFICATION_ID is passed to the notification manager.
     */
    companion object {
        val PLAYBACK_NOTIFICATION_ID = 1
        val MEDIA_SESSION_TAG = "StationMediaSession"
        val EXTRAS_KEY_ACTION = "action"
        val EXTRAS_KEY_SLEEP_TIMER_MINUTES = "sleepTimerMinutes"
        val ACTION_LOAD_STATIONS = 1000
        val ACTION_LAUNCH_ALARM = 1001
        val ACTION_SEND_METADATA_TO_CLIENTS = 1002
        val ACTION_UPDATE_ONGOING_NOTIFICATION = 1003
        val ACTION_REMOVE_ONGOING_NOTIFICATION = 1004
        val ACTION_SLEEP_TIMER_MINUTES = 1005
    }

    /**
     * Chooses the high or low quality stream URL from the description's extras. The preference
     * defaults to high quality when it is not set. Every description passed here must carry extras
     * with the chosen key, because both lookups use !!.
     */
    private fun getStreamUriFromMediaDescription(md: MediaDescriptionCompat): String =
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("highQualityStreamEnabled", true))
            md.extras!!.getString("de.boostix.app.android.radio.harmonyfm.hq_stream_url")!!
        else
            md.extras!!.getString("de.boostix.app.android.radio.harmonyfm.lq_stream_url")!!


    /**
     * Builds a controller callback that holds a partial wake lock and a full Wi-Fi lock. Buffering
     * and playing acquire both locks, paused and stopped release them, and other states leave them
     * unchanged.
     */
    fun locks(thisLocks: Context, mediaController: MediaControllerCompat) = object : MediaControllerCompat.Callback() {

        val wakeLock: PowerManager.WakeLock
        val wifiLock: WifiManager.WifiLock
        // Wake locks are reference-counted by default. Without this flag, two acquires would need
        // two releases, so compareAndSet makes acquire and release each happen once per
        // transition.
        private val acquired: AtomicBoolean = AtomicBoolean(false)

        init {
            val pm = thisLocks.getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "musicservice:wakelock")

            val wm = thisLocks.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "musicservice:wifilock")
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            // A metadata change re-evaluates the locks from the controller's current playback
            // state.
            val state = mediaController.playbackState
            state?.also { updateNotification(it) }
        }

        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {

            // Mirrors the state into the repository, using -1 when no state is given.
            mediaQueueRepository.playbackState = state?.state ?: -1

            if (state?.state == PlaybackStateCompat.STATE_ERROR) {
                Timber.d("MediaControllerCompat: onPlaybackStateChanged STATE_ERROR -> n/a")
            }
            state?.also { updateNotification(it) }
        }

        private fun updateNotification(state: PlaybackStateCompat) {
            when (state.state) {
                PlaybackStateCompat.STATE_PAUSED, PlaybackStateCompat.STATE_STOPPED ->
                    release()
                PlaybackStateCompat.STATE_BUFFERING, PlaybackStateCompat.STATE_PLAYING ->
                    acquire()
            }
        }

        private fun acquire() {
            if (acquired.compareAndSet(false, true)) {
                Timber.wtf("Acquiring WakeLock & WifiLock")
                wakeLock.acquire()
                wifiLock.acquire()
            }
        }

        private fun release() {
            if (acquired.compareAndSet(true, false)) {
                Timber.wtf("Releasing WakeLock & WifiLock")
                wakeLock.release()
                wifiLock.release()
            }
        }
    }

    /**
     * @param onVolumeChange Fired after volume changes with the volume in percent
     *                         and one of: "up", "down".
     */
    class AudioVolumeChangedObserver(
        context: Context,
        handler: Handler, val onVolumeChange: (Int, String) -> Unit
    ) :
        ContentObserver(handler) {
        /**
         * Volume is measured as an integer percent, truncated. Example: volume 7 of 15 gives 46.
         * onChange reports only changes to this percent, so other settings changes and steps that
         * round to the same percent are ignored.
         */
        private val audioManager: AudioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // the volume at registration, so that the first change is compared with it
        private var lastConvertedVolume: Int =
            (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() * 100).toInt()

        /**
         * Returning false means changes this observer causes itself are not delivered to it.
         */
        override fun deliverSelfNotifications(): Boolean {
            return false
        }

        override fun onChange(selfChange: Boolean) {
            val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

            Timber.d("currentVolume = $currentVolume")
            Timber.d("maxVolume = $maxVolume")

            val currentVolumeInPercent = (currentVolume / maxVolume.toFloat() * 100).toInt()

            if (lastConvertedVolume == currentVolumeInPercent) return

            // Equal values returned already, so "up" means the percent rose and "down" means it
            // fell.
            val direction = if (lastConvertedVolume <= currentVolumeInPercent) "up" else "down"

            lastConvertedVolume = currentVolumeInPercent

            onVolumeChange(currentVolumeInPercent, direction)
        }
    }
}
