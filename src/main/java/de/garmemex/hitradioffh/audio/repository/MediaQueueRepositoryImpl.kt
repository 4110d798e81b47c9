package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.preference.PreferenceManager

import com.beust.klaxon.JsonObject
import com.beust.klaxon.json

import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.MediaUtils
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.auto.AutoRootTab
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.player.PlayerFragment
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.utils.ifNullOrEmpty

import java.io.File
import java.net.URLEncoder
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

import timber.log.Timber

class MediaQueueRepositoryImpl(
    val context: Context,
    val trackingApi: TrackingApi,
    val chromeCastManager: ChromeCastManager
) : MediaQueueRepository {

    /**
     * Maps a tracking or audio id to "partially" or "completed". updateCompletionStatus fills it
     * as positions are reported, and addExplicitAndCompletionStatusToMediaDescriptionExtras and
     * getTemporaryCompletionStatus read it. It lives only in memory, and no method in this class
     * removes entries from it.
     */
    private val temporaryAutoItemCompletionStatus: MutableMap<String, String> = LinkedHashMap()

    /**
     * playbackState, webRadioWasPlaying and doNotShowPrerollAd are plain storage: no method in
     * this class reads them or writes them.
     */
    override var playbackState: Int? = null
    /**
     * Most lookups check this flag first to decide whether the podcast list supplies the current
     * item. insertPodcast, setPodcasts and clearAutoPlaylistMode set it. leavePodcastMode and
     * clearPodcastMode clear it.
     */
    override var isPodcastMode: Boolean = false
    /**
     * setVideo sets this flag and leaveVideoMode clears it. insertPodcast and setPodcasts leave
     * video mode first, and setVideo leaves podcast mode first, so each of these entry points
     * switches the other mode off before switching its own on.
     */
    override var isVideoMode: Boolean = false
    /**
     * Set to true by updatePodcast, movePodcast, deletePodcast and playPodcast, and by
     * insertPodcast when the list already held an item. No method here sets it back to false.
     */
    override var isUserInteracted: Boolean = false
    override var webRadioWasPlaying: Boolean = false
    override var doNotShowPrerollAd: Boolean = false
    /**
     * Holds the Bundle passed to saveWebViewHistory as the same reference, not a copy.
     */
    private var _webViewHistoryState: Bundle? = null

    override fun saveWebViewHistory(historyBundle: Bundle) {
        _webViewHistoryState = historyBundle
    }

    /**
     * Returns a new empty Bundle when nothing is saved, so callers never get null.
     */
    override fun getWebViewHistory(): Bundle {
        return _webViewHistoryState ?: Bundle()
    }

    /**
     * Empties the saved Bundle in place before dropping the reference, so a caller still holding
     * that same instance also sees it empty.
     */
    override fun clearWebViewHistory() {
        _webViewHistoryState?.clear()
        _webViewHistoryState = null
    }

    // mode for shared auto playlist
    override var isAutoPlaylistMode: Boolean = false
    /**
     * Computed on every read from autoPlaylist and the stored position. It is null outside auto
     * playlist mode, and also when the position is -1 or past the end of the list.
     */
    override var currentAutoQueueItem: AutoContentItem? = null
        get() = if (isAutoPlaylistMode && getAutoPlaylistPosition() >= 0 && getAutoPlaylistPosition() < autoPlaylist.size) {
            autoPlaylist[getAutoPlaylistPosition()]
        } else {
            null
        }

    override fun getAutoPlaylistPosition(): Int {
        return autoPlaylistPosition
    }

    /**
     * Stores the value only when it is below autoPlaylist.size, and negative values such as -1
     * pass that test. The auto podcast event is posted for the given value in every case. With an
     * empty list, setAutoPlaylistPosition(0) keeps the old position but still posts a non-podcast
     * event.
     */
    override fun setAutoPlaylistPosition(value: Int) {
        if (value < autoPlaylist.size) {
            autoPlaylistPosition = value
        }
        updateCurrentAutoPodcastLiveData(value)
    }

    /**
     * updateCurrentAutoPodcastLiveData posts here. The event carries the current auto item as a
     * Podcast when the item is an episode or a news or traffic item. Otherwise it carries false,
     * no podcast and an empty list.
     */
    private val _autoPodcastLiveData: MutableLiveData<AutoPodcastEvent> = MutableLiveData()

    override fun getAutoPodcastEventLiveData(): LiveData<AutoPodcastEvent> {
        return _autoPodcastLiveData
    }

    /**
     * Backing value for getPodcastPastMilliseconds. setPodcastPastMilliseconds also posts it to
     * LiveData. leavePodcastMode and clearPodcastMode set it to zero directly, so observers of the
     * LiveData are not told.
     */
    var _podcastPastMilliseconds: Int = 0
    /**
     * Backing value for getVideoPastMilliseconds. setVideoPastMilliseconds posts it, while
     * leaveVideoMode sets it to zero directly without posting.
     */
    var _videoPastMilliseconds: Int = 0
    private val _podcastPastMillisecondsLiveData: MutableLiveData<Int> = MutableLiveData()
    private val _videoPastMillisecondsLiveData: MutableLiveData<Int> = MutableLiveData()
    /**
     * Emits PodcastEvent snapshots. Each post passes _podcasts.toList(), a new list that later
     * edits to _podcasts do not change, though the Podcast objects inside are shared. postValue
     * delivers on the main thread later and keeps only the newest pending value, so two quick
     * posts may reach observers as one.
     */
    private val _podcastEventLiveData: MutableLiveData<PodcastEvent> = MutableLiveData()
    private val _videoEventLiveData: MutableLiveData<VideoEvent> = MutableLiveData()
    /**
     * Backing value for prerollCountDownSeconds; the property setter mirrors each write to
     * _prerollCountdownSecondsLiveData.
     */
    var _prerollCountdownSeconds: Int = 0
    private val _prerollCountdownSecondsLiveData: MutableLiveData<Int> = MutableLiveData()
    /**
     * Fed only by the adsWizzAd setter and exposed as prerollAd; a null ad is posted too.
     */
    private var _adsWizzAdLiveData: MutableLiveData<AdsWizzAd> = MutableLiveData()
    /**
     * Backing value for sleepTimerSeconds. init sets it to -1 and posts that value.
     */
    var _sleepTimerSeconds: Int = 0
    private val _sleepTimerSecondsLiveData: MutableLiveData<Int> = MutableLiveData()

    // all modes
    var _isReallyPlaying: Boolean = false

    // webRadio MediaQueue mode
    private var currentPosition: Int = -1
    /**
     * Holds the station list exactly as last passed to setFromStationEntities. It is posted only
     * after the start station has been chosen.
     */
    private val _stations: MutableLiveData<List<StationEntity>> = MutableLiveData()
    /**
     * Set with setValue by the currentQueuePosition setter and by
     * setCurrentQueuePositionAndRetainEventMetadata, in each case only when the item at the new
     * position is a StationQueueItem.
     */
    private val _currentStation = MutableLiveData<StationEntity>()
    /**
     * Metadata of the song now on air. updateMediaDescription fills it from a playlist event. A
     * station change, setReallyPlaying(true), revertCurrentMediaDescription and resetEventMetadata
     * replace it with an empty EventMetadata.
     */
    private val _eventMetadata = MutableLiveData<EventMetadata>()
    /**
     * setFromStationEntities posts the stations here together with the start key it chose.
     */
    private val _stationsUpdate: MutableLiveData<StationsUpdate> = MutableLiveData()
    /**
     * Whether this ad is null also decides the duration written by getMediaMetadata and
     * getCurrentMedia3MediaMetadata for stations.
     */
    var _adsWizzAd: AdsWizzAd? = null
    /**
     * Optional lock screen artwork. getMediaMetadata prefers a mutable copy of it over the station
     * bitmap. resetEventMetadata and init set it back to null.
     */
    var lockScreenImageBitmap: Bitmap? = null

    /**
     * Written by pageSelected and read only through isPageSelecetd.
     */
    private var isPageSelected: Boolean = false

    // Podcast mode
    var _podcastPosition: Int = 0
    /**
     * The podcast playlist, indexed by _podcastPosition. The read paths check that position
     * against the size before indexing, but several mutators index with it directly.
     */
    private val _podcasts: MutableList<Podcast> = mutableListOf()
    /**
     * Replaced as a whole by setVideo. Only its first entry is read, in getMetaDataFromCastVideo.
     */
    private val _videos: MutableList<Video> = mutableListOf()
    /**
     * The single listener for player events. Each posted runnable reads this field when it runs,
     * so a listener removed before then is not called.
     */
    private var playerEventListener: PlayerFragment.PlayerEventListener? = null

    // Auto mode
    private val autoPlaylist = mutableListOf<AutoContentItem>()
    /**
     * Index into autoPlaylist, or -1 when no item is selected. It is read through
     * getAutoPlaylistPosition, and most auto lookups bound-check it before indexing.
     */
    private var autoPlaylistPosition: Int = -1

    // media browsable items for webradio mode
    private val webRadioQueueItems = mutableListOf<MediaQueueItem>()

    // Media3 player items for webradio mode
    private val stationsList = mutableListOf<MediaItem>()

    /**
     * Changes the current podcast's playbackPosition in place and posts no event. Observers see
     * the new value only through the shared Podcast object or the next snapshot. Equal values
     * return early.
     */
    override fun updateCurrentPodcastPlaybackPosition(seconds: Double) {
        if (_podcasts.isNotEmpty() && _podcastPosition < _podcasts.size) {
            Timber.d("updateCurrentPodcastPlaybackPosition (${_podcasts[getPodcastPosition()].title}) :: $seconds")
            if (_podcasts[getPodcastPosition()].playbackPosition == seconds) {
                return
            }
            _podcasts[getPodcastPosition()].playbackPosition = seconds
        }
    }

    /**
     * Replaces the current podcast with a copy that carries the new duration, then posts a
     * snapshot, so observers get a new object. This differs from the in-place change of
     * playbackPosition. An empty list or an unchanged duration returns without posting.
     */
    override fun updatePodcastContentDuration(seconds: Double) {
        if (_podcasts.isEmpty()) {
            return
        }
        if (seconds == _podcasts[getPodcastPosition()].durationInSeconds) {
            return
        }
        Timber.d("updatePodcastContentDuration")
        _podcasts[getPodcastPosition()] = _podcasts[getPodcastPosition()].copy(durationInSeconds = seconds)
        _podcastEventLiveData.postValue(PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList()))
    }

    /**
     * True only in podcast mode with a valid position whose podcast already holds a cover bitmap.
     * setCoverImageForCurrentPodcast stores that bitmap on the same object.
     */
    override fun hasCoverBitmapForCurrentPodcast(): Boolean {
        return isPodcastMode && _podcasts.isNotEmpty() && getPodcastPosition() >= 0 &&
                getPodcastPosition() < _podcasts.size && _podcasts[getPodcastPosition()].coverImage != null
    }

    override fun setCoverImageForCurrentPodcast(coverImage: Bitmap?) {
        if (isPodcastMode && _podcasts.isNotEmpty() && getPodcastPosition() >= 0 && getPodcastPosition() < _podcasts.size) {
            _podcasts[getPodcastPosition()].coverImage = coverImage
        }
    }

    /**
     * Returns the list's own Podcast object, so changes made to it show up in _podcasts. Outside
     * podcast mode, or with an out-of-range position, the result is null.
     */
    override fun getCurrentPodcast(): Podcast? {
        if (isPodcastMode && _podcasts.isNotEmpty() && getPodcastPosition() >= 0 && getPodcastPosition() < _podcasts.size) {
            return _podcasts[getPodcastPosition()]
        }
        return null
    }

    /**
     * Returns a copy of the podcast list in podcast mode. Outside podcast mode it returns a new
     * empty list, even if _podcasts still holds items.
     */
    override fun getCurrentPodcastList(): List<Podcast> {
        if (isPodcastMode) {
            return _podcasts.toList()
        }
        return ArrayList()
    }

    /**
     * Works only in auto playlist mode: it records completion for audioId and sends pos through
     * trackingApi. pos and duration are compared to each other directly, so they must use the same
     * unit.
     */
    override suspend fun sendAutoPlaybackPositionToFFH(
        audioId: String, pos: Int, duration: Long
    ) {
        if (isAutoPlaylistMode) {
            updateCompletionStatus(audioId, pos, duration)
            Timber.d("AndroidAuto :: sendDataToFfhApi -> tracking/audio.json ($audioId):: $pos/$duration")
            trackingApi.sendCurrentPlaybackPosition(audioId, pos)
        }
    }

    /**
     * One call can report two sources: first the playable current auto item, then the current
     * podcast of the last PodcastEvent. In both cases a negative pos is replaced by the stored
     * podcast milliseconds.
     */
    override suspend fun sendDataToFfhApi(pos: Int, duration: Long) {
        if (isAutoPlaylistMode && currentAutoQueueItem != null && autoPlaylist.size > 0) {
            if (currentAutoQueueItem?.isPlayableItem() == true) {
                val trackingId = currentAutoQueueItem?.key ?: ""
                val position = if (pos < 0) getPodcastPastMilliseconds() else pos
                // A non-positive duration falls back to the item's duration times 1000. For
                // example, 0 with an item duration of 120.0 gives 120000. A missing item duration
                // gives -1, which updateCompletionStatus ignores.
                val durationMs: Long? =
                    if (duration <= 0) currentAutoQueueItem?.duration?.let { (it * 1000L).toLong() }
                    else duration
                updateCompletionStatus(trackingId, position, durationMs ?: -1L)
                trackingApi.sendCurrentPlaybackPosition(trackingId, position)
            }
        }

        // getValue returns the last delivered value, which can lag behind a postValue that has not
        // been dispatched yet.
        val podcastEvent: PodcastEvent? = getPodcastEventLiveData().value

        if (podcastEvent != null && podcastEvent.isPodcastMode && podcastEvent.podcasts.isNotEmpty() && _podcastPosition < _podcasts.size) {
            // The podcast is taken from the event's own snapshot list at the event's position.
            val currentPodcast = podcastEvent.podcasts[podcastEvent.position]
            val position = if (pos < 0) getPodcastPastMilliseconds() else pos
            updateCompletionStatus(currentPodcast.audioId, position, duration)
            trackingApi.sendCurrentPlaybackPosition(currentPodcast.audioId, position)
        }
    }

    /**
     * Stores "completed" once the position reaches the duration and "partially" before that, and
     * never downgrades. For example, 60000 of 60000 stores completed, and a later 10000 of 60000
     * keeps completed. A negative position or duration leaves the map unchanged.
     */
    private fun updateCompletionStatus(trackingId: String, position: Int, duration: Long) {
        if (position >= 0 && duration >= 0) {
            val completionState = if (position < duration) {
                if (temporaryAutoItemCompletionStatus[trackingId] == "completed") {
                    "completed"
                } else {
                    "partially"
                }
            } else {
                "completed"
            }
            temporaryAutoItemCompletionStatus[trackingId] = completionState
        }
    }

    override fun setPlayerEventListener(playerEventListener: PlayerFragment.PlayerEventListener) {
        this.playerEventListener = playerEventListener
    }

    override fun removePlayerEventListener() {
        this.playerEventListener = null
    }

    /**
     * new Handler() binds to the calling thread's Looper and throws on a thread that has none. The
     * listener therefore runs after this call returns. Each onPlayer method below follows the same
     * pattern with its own status string.
     */
    override fun onPlayerStartEvent() {
        Handler().post {
            playerEventListener?.onPlayerStatusEvent("start")
        }
    }

    override fun onPlayerStopEvent() {
        Handler().post {
            playerEventListener?.onPlayerStatusEvent("stop")
        }
    }

    override fun onPlayerSkipForwardEvent() {
        Handler().post {
            Timber.d("onPlayerSkipForwardEvent")
            playerEventListener?.onPlayerStatusEvent("skipForward")
        }
    }

    override fun onPlayerSkipBackwardEvent() {
        Handler().post {
            Timber.d("onPlayerSkipBackwardEvent")
            playerEventListener?.onPlayerStatusEvent("skipBackward")
        }
    }

    override fun onPlayerSwipeForwardEvent() {
        Handler().post {
            Timber.d("onPlayerSwipeForwardEvent")
            playerEventListener?.onPlayerStatusEvent("swipeForward")
        }
    }

    override fun onPlayerSwipeBackwardEvent() {
        Handler().post {
            Timber.d("onPlayerSwipeBackwardEvent")
            playerEventListener?.onPlayerStatusEvent("swipeBackward")
        }
    }

    override fun onPlayerScrubEvent() {
        Handler().post {
            Timber.d("onPlayerScrubEvent")
            playerEventListener?.onPlayerStatusEvent("scrub")
        }
    }

    override fun onPlayerTitleChangedEvent() {
        Handler().post {
            playerEventListener?.onPlayerStatusEvent("changed")
        }
    }

    /**
     * Position events are passed on only in podcast mode. Otherwise the call returns before
     * anything is posted.
     */
    override fun onPlayerPositionEvent() {
        if (!isPodcastMode) {
            return
        }
        Handler().post {
            playerEventListener?.onPlayerPositionEvent()
        }
    }

    /**
     * Builds the base object from the closure class. Outside podcast mode it adds a titleInfo
     * object for the song on air before turning the whole object into a JSON string.
     */
    override fun createDataJsonForPlayerEvent(eventType: String): String {
        val jsonObj = json(MediaQueueRepositoryImplCreateDataJsonForPlayerEventDataJsonClosure(eventType, this))

        if (!isPodcastMode) {
            jsonObj.put("titleInfo", createTitleInfoJsonObj())
        }

        return jsonObj.toJsonString()
    }

    /**
     * Uses the dminfos of the current playlist event when they exist. Otherwise it returns the
     * fixed object built by the second closure class.
     */
    private fun createTitleInfoJsonObj(): JsonObject {
        val dminfo = _eventMetadata.value?.playlistEventResponse?.current?.dminfos
        if (dminfo != null) {
            return json(MediaQueueRepositoryImplCreateTitleInfoJsonObjClosure(dminfo))
        }
        return json(MediaQueueRepositoryImplCreateTitleInfoJsonObjDminfosClosure)
    }

    /**
     * In podcast mode with a non-empty list, the status adds the position index and a
     * playlistElement for the current podcast. That element is the default object when the
     * position is out of range. Otherwise only the playing state, the mode flag and the current
     * station key are reported.
     */
    internal fun createPlayerStatusJsonObj(): JsonObject {
        if (isPodcastMode && _podcasts.isNotEmpty()) {
            val podcast = if (_podcastPosition >= 0 && _podcastPosition < _podcasts.size) {
                _podcasts[_podcastPosition]
            } else {
                null
            }
            return json {
                obj(
                    "isPlaying" to isReallyPlaying(),
                    "isPodcast" to isPodcastMode,
                    "station" to _currentStation.value?.key,
                    "positionIndex" to _podcastPosition,
                    "playlistElement" to createPodcastJsonObj(podcast)
                )
            }
        }
        return json {
            obj(
                "isPlaying" to isReallyPlaying(),
                "isPodcast" to isPodcastMode,
                "station" to _currentStation.value?.key,
            )
        }
    }

    /**
     * A null podcast yields the default object, so playlistElement is an object in every case.
     */
    private fun createPodcastJsonObj(podcast: Podcast?): JsonObject {
        val defaultJsonObj = json(MediaQueueRepositoryImplCreatePodcastJsonObjJsonObjectClosure)
        if (podcast == null) {
            return defaultJsonObj
        }
        return json(MediaQueueRepositoryImplCreatePodcastJsonObjClosure(podcast, this))
    }

    /**
     * Reads the session cookie, which is empty when unset, and the access token, URL-encoded as
     * UTF-8 or null when unset. It pairs them with the id and a start position. The start position
     * is the live podcast milliseconds, or, when that is 0, the stored playbackPosition in seconds
     * times 1000; for example, 12.5 becomes 12500.
     */
    override fun createMessageForPlayerPlayElement(id: Long): String {
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sessionCookie = defaultPreferences.getString("rtffh_cookie", "")
        val encodedToken = defaultPreferences.getString("access_token", null)?.let {
            URLEncoder.encode(it, "UTF-8")
        }

        val podcastPosition = getPodcastPosition()
        val podcastEvent = getPodcastEventLiveData().value
        val podcasts = podcastEvent?.podcasts ?: emptyList()
        val positionInMilliseconds = AtomicReference<Long?>(getPodcastPastMilliseconds().toLong())
        // Takes the podcast from the last event's snapshot, but indexes it with the repository's
        // current position.
        val item = if (podcastPosition >= 0 && podcastPosition < podcasts.size) podcasts[podcastPosition] else null
        if (positionInMilliseconds.get() == 0L && item != null) {
            positionInMilliseconds.set((item.playbackPosition * 1000L).toLong())
        }

        val jsonObj = json(
            MediaQueueRepositoryImplCreateMessageForPlayerPlayElementJsonObjectClosure(
                sessionCookie, encodedToken, id, positionInMilliseconds
            )
        )

        return jsonObj.toJsonString()
    }

    /**
     * Uses the same cookie and token lookup as the play message, with the skip direction string in
     * place of an id and position.
     */
    override fun createMessageForSkipItem(direction: String): String {
        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sessionCookie = defaultPreferences.getString("rtffh_cookie", "")
        val encodedToken = defaultPreferences.getString("access_token", null)?.let {
            URLEncoder.encode(it, "UTF-8")
        }

        val jsonObj = json(
            MediaQueueRepositoryImplCreateMessageForSkipItemJsonObjectClosure(
                sessionCookie, encodedToken, direction
            )
        )

        return jsonObj.toJsonString()
    }


    /**
     * Returns a pair of URL parameter and JSON body. In podcast mode the parameter is the current
     * podcast's sound URL. With no podcast at the position it is the text "null", because toString
     * is applied to a null value. In station mode the parameter is empty and the body comes from
     * the current station. shouldPlay is only logged.
     */
    override fun getCurrentMediaItem(shouldPlay: Boolean): Pair<String, JsonObject> {
        Timber.d("getCurrentMediaItem$shouldPlay")

        val defaultPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val sessionCookie = defaultPreferences.getString("rtffh_cookie", "")
        val encodedToken = defaultPreferences.getString("access_token", null)?.let {
            URLEncoder.encode(it, "UTF-8")
        }

        val jsonObj: JsonObject
        val urlParam: String

        if (isPodcastMode) {
            val podcastPosition = getPodcastPosition()
            val podcastEvent = getPodcastEventLiveData().value
            val podcasts = podcastEvent?.podcasts ?: emptyList()
            val positionInMilliseconds = AtomicReference<Long?>(getPodcastPastMilliseconds().toLong())
            val currentPodcast = AtomicReference<Podcast?>(null)
            if (podcastPosition >= 0 && podcastPosition < podcasts.size) {
                currentPodcast.set(podcasts[podcastPosition])
            }
            // Uses the same start rule as createMessageForPlayerPlayElement: zero live
            // milliseconds fall back to the stored playbackPosition in seconds times 1000.
            if (positionInMilliseconds.get() == 0L) {
                currentPodcast.get()?.let { positionInMilliseconds.set((it.playbackPosition * 1000L).toLong()) }
            }
            val isPlaying = AtomicReference<Boolean?>(false)
            val playbackPosition = AtomicReference<Double?>(0.0)

            jsonObj = json(
                MediaQueueRepositoryImplGetCurrentMediaItemClosure(
                    sessionCookie,
                    encodedToken,
                    podcasts,
                    currentPodcast,
                    playbackPosition,
                    positionInMilliseconds,
                    isPlaying
                )
            )

            urlParam = currentPodcast.get()?.sound.toString()

        } else {
            jsonObj = json(
                MediaQueueRepositoryImplGetCurrentMediaItemClosure2(
                    sessionCookie,
                    encodedToken,
                    this@MediaQueueRepositoryImpl,
                    _currentStation.value
                )
            )
            urlParam = ""
        }

        return urlParam to jsonObj
    }

    /**
     * Builds compat metadata from the last cast media status. The display title falls back from
     * the custom title to the metadata subtitle, and the artist from the custom artist to the
     * metadata title. All three artwork keys use the first image URL. METADATA_KEY_TITLE gets only
     * the custom title, so it can be null while the display title is set.
     */
    override fun getMediaMetaDataFromCastStation(): MediaMetadataCompat {

        val mediaMetadataBuilder = MediaMetadataCompat.Builder().apply {
            val idCast: String? =
                chromeCastManager.metadataFromCast.value?.media?.contentID


            val url: String? =
                chromeCastManager.metadataFromCast.value?.media?.metadata?.images?.get(
                    0
                )?.url
            val album: String? =
                chromeCastManager.metadataFromCast.value?.media?.metadata?.subtitle

            var title: String? =
                chromeCastManager.metadataFromCast.value?.media?.customData?.title
            if (title == null) {
                title =
                    chromeCastManager.metadataFromCast.value?.media?.metadata?.subtitle
            }

            var artist: String? =
                chromeCastManager.metadataFromCast.value?.media?.customData?.artist
            if (artist == null) {
                artist =
                    chromeCastManager.metadataFromCast.value?.media?.metadata?.title
            }

            val displaySubTitle =
                chromeCastManager.metadataFromCast.value?.media?.customData?.title

            putString(MediaMetadataCompat.METADATA_KEY_TITLE, displaySubTitle)
            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title
            )
            putString(
                MediaMetadataCompat.METADATA_KEY_ARTIST,
                artist
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                artist
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                idCast
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_COMPILATION,
                album
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM,
                album
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                url
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                url
            )

            putString(
                MediaMetadataCompat.METADATA_KEY_ART_URI,
                url
            )
        }
        return mediaMetadataBuilder.build()
    }

    /**
     * Uses only the first video of the last VideoEvent and converts its seconds to milliseconds;
     * for example, 95.2 becomes 95200. It returns null when there is no event or no video.
     */
    override fun getMetaDataFromCastVideo(): MediaMetadataCompat? {
        val videoEvent = getVideoEventLiveData().value
        if (videoEvent != null) {
            val videos = videoEvent.video
            if (videos.isNotEmpty()) {
                val mediaMetadataBuilder = MediaMetadataCompat.Builder()

                videos[0].let {
                    mediaMetadataBuilder.apply {
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it.title)
                        putString(MediaMetadataCompat.METADATA_KEY_ARTIST, it.artist)
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it.artist)
                        putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, it.audioId)
                        putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, it.title)
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM, it.title)
                        putLong(
                            MediaMetadataCompat.METADATA_KEY_DURATION,
                            (it.durationInSeconds * 1000).toLong()
                        )
                        putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, it.image)
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, it.image)
                        putString(MediaMetadataCompat.METADATA_KEY_ART_URI, it.image)
                    }
                }

                return mediaMetadataBuilder.build()
            }
        }
        return null
    }

    /**
     * Reads listener_id with an empty default. The !! asserts that the preference lookup returned
     * non-null.
     */
    fun getListenerId(): String {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context)
            .getString("listener_id", "")!!
    }

    override fun pageSelected(pageSelected: Boolean) {
        this.isPageSelected = pageSelected
    }

    override fun isPageSelecetd(): Boolean {
        return this.isPageSelected
    }

    /**
     * Inserts a podcast and switches to podcast mode, leaving video and auto playlist modes. An
     * index below 0 or above the size appends at the end. Into an empty list, the new item becomes
     * current and starts playing. With [A,B,C] and B current, inserting at 0 moves the position to
     * 2 and flags INSERT_ITEM_INDEX_UPDATE_ITEM_POSITION. Inserting at 1 puts the new item at the
     * current index, flags INSERT_ITEM_INDEX_PLAY_CURR_ITEM and starts it.
     */
    override fun insertPodcast(podcast: Podcast, index: Int) {
        Timber.d("insertPodcast: podcast = $podcast, index = $index")
        // The first item added to an empty list does not count as user interaction.
        if (_podcasts.size >= 1) {
            isUserInteracted = true
        }
        if (isVideoMode) {
            leaveVideoMode()
        }
        isPodcastMode = true
        isAutoPlaylistMode = false
        var action = PodcastItemAction.NONE
        val insertIndex = if (index < 0 || index > _podcasts.size) _podcasts.size else index
        _podcasts.add(insertIndex, podcast)
        if (_podcasts.size == 1) {
            Timber.d("insertPodcast: Podcast playlist was empty, start newly inserted podcast")
            _podcastPosition = 0
            setPodcastPastMilliseconds(0)
            // The new session starts with zero elapsed time and empty song metadata, so values
            // from the previous item do not carry over.
            resetEventMetadata()
            onPlayerStartEvent()
        } else {
            val currentPodcastPosition = _podcastPosition
            if (insertIndex < currentPodcastPosition) {
                Timber.d("insertPodcast: New podcast inserted before currently playing podcast, increase podcastPosition")
                action = PodcastItemAction.INSERT_ITEM_INDEX_UPDATE_ITEM_POSITION
                _podcastPosition++
            } else if (insertIndex == currentPodcastPosition) {
                action = PodcastItemAction.INSERT_ITEM_INDEX_PLAY_CURR_ITEM
                onPlayerStartEvent()
            }
        }
        val event = PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList(), action, insertIndex)
        Timber.d("insertPodcast: event $event")
        _podcastEventLiveData.postValue(event)
    }

    /**
     * With clearPodcast the list is replaced and the position starts at 0. Without it, the new
     * podcasts are inserted at the current position, ahead of the item that was current. For
     * example, [A,B,C] at position 1 plus [X,Y] gives [A,X,Y,B,C] with X current. Both paths reset
     * the elapsed time and song metadata, post an event and start playback.
     */
    override fun setPodcasts(podcasts: List<Podcast>, clearPodcast: Boolean) {
        Timber.d("setPodcasts: $podcasts")
        if (isVideoMode) {
            leaveVideoMode()
        }
        if (!clearPodcast) {
            // Clamps the position to 0..size so the insert start is valid; for example, position 5
            // with 3 items becomes 3 and the new podcasts are appended.
            _podcastPosition = getPodcastPosition().coerceIn(0, _podcasts.size)
            var podcastPosition = getPodcastPosition()
            for (podcast in podcasts) {
                _podcasts.add(podcastPosition, podcast)
                podcastPosition++
            }
        } else {
            _podcasts.clear()
            _podcasts.addAll(podcasts)
            _podcastPosition = 0
        }
        // The isPlaying index is relative to the incoming list, so it is added to the insert
        // start. Inserting [X,Y] at position 1 with Y playing ends at position 2.
        val playingIndex = podcasts.indexOfFirst { it.isPlaying }
        if (playingIndex != -1) {
            _podcastPosition += playingIndex
        }
        setPodcastPastMilliseconds(0)
        resetEventMetadata()
        var action = PodcastItemAction.NONE
        // Adding to a podcast session that is already running flags
        // INSERT_ITEM_INDEX_PLAY_CURR_ITEM. A clearing call, or the first call outside podcast
        // mode, switches podcast mode on with no action.
        if (isPodcastMode && !clearPodcast) {
            action = PodcastItemAction.INSERT_ITEM_INDEX_PLAY_CURR_ITEM
        } else {
            isPodcastMode = true
        }
        isAutoPlaylistMode = false
        val event = PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList(), action)
        Timber.d("setPodcasts: (${event.hashCode()}) event $event")
        _podcastEventLiveData.postValue(event)
        onPlayerStartEvent()
    }

    /**
     * Leaves podcast mode first, then replaces the video list, resets the video elapsed time and
     * posts a snapshot with video mode on.
     */
    override fun setVideo(videos: List<Video>) {
        if (isPodcastMode) {
            leavePodcastMode()
        }
        Timber.d("setVideos: $videos")
        _videos.clear()
        _videos.addAll(videos)
        setVideoPastMilliseconds(0)
        isVideoMode = true
        val event = VideoEvent(isVideoMode, _videos.toList())
        _videoEventLiveData.postValue(event)
    }

    override fun getPodcastPosition(): Int {
        return _podcastPosition
    }

    /**
     * Accepts any value below the size, negative values included. When the list has items it
     * resets the elapsed milliseconds, and then it posts a snapshot. Larger values are only logged
     * as errors and change nothing.
     */
    override fun setPodcastPosition(value: Int) {
        Timber.d("podcastposition ${getPodcastPosition()}")
        if (value < _podcasts.size) {
            _podcastPosition = value
            if (_podcasts.isNotEmpty()) {
                setPodcastPastMilliseconds(0)
            }
            _podcastEventLiveData.postValue(PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList()))
            return
        }
        Timber.e("podcastPosition is not less than _podcasts.size")
    }

    override fun getPodcastPastMillisecondsAsLiveData(): LiveData<Int> {
        return _podcastPastMillisecondsLiveData
    }

    override fun getVideoPastMillisecondsAsLiveData(): LiveData<Int> {
        return _videoPastMillisecondsLiveData
    }

    override fun getPodcastPastMilliseconds(): Int {
        return _podcastPastMilliseconds
    }

    override fun setPodcastPastMilliseconds(value: Int) {
        _podcastPastMilliseconds = value
        _podcastPastMillisecondsLiveData.postValue(value)
    }

    override fun getVideoPastMilliseconds(): Int {
        return _videoPastMilliseconds
    }

    override fun setVideoPastMilliseconds(value: Int) {
        _videoPastMilliseconds = value
        _videoPastMillisecondsLiveData.postValue(value)
    }

    override fun getPodcastEventLiveData(): LiveData<PodcastEvent> {
        return _podcastEventLiveData
    }

    override fun getVideoEventLiveData(): LiveData<VideoEvent> {
        return _videoEventLiveData
    }

    override fun resetPodcastPastSeconds() {
        Timber.d("resetPodcastPastSeconds")
        setPodcastPastMilliseconds(0)
    }

    /**
     * Drops the podcast list, points _podcastPosition at the web radio queue position and posts
     * the empty snapshot. Unlike clearPodcastMode it sends no stop event. The log line builds
     * getCurrentMediaDescription while podcast mode is still on.
     */
    override fun leavePodcastMode() {
        Timber.d("leavePodcastMode: currentQueuePosition $currentQueuePosition")
        Timber.d("leavePodcastMode: getCurrentMediaDescription().title ${getCurrentMediaDescription().title}")
        isPodcastMode = false
        _podcastPosition = currentPosition
        _podcastPastMilliseconds = 0
        _podcasts.clear()
        _podcastEventLiveData.postValue(PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList()))
    }

    /**
     * Turns video mode off, empties the list and posts an empty snapshot. The elapsed time is
     * zeroed without posting to its LiveData.
     */
    override fun leaveVideoMode() {
        Timber.d("leaveVideoMode")
        isVideoMode = false
        _videoPastMilliseconds = 0
        _videos.clear()
        _videoEventLiveData.postValue(VideoEvent(isVideoMode, _videos.toList()))
    }

    override fun clearPodcasts() {
        clearPodcastMode()
    }

    /**
     * Does the same as leavePodcastMode, but also tags the posted event with the given action and
     * then sends a stop event to the listener. deletePodcast uses it with DELETE_ITEM_PLAYER_STOP
     * when the last podcast goes.
     */
    private fun clearPodcastMode(action: PodcastItemAction = PodcastItemAction.NONE) {
        Timber.d("clearPodcastMode: currentQueuePosition $currentQueuePosition")
        Timber.d("clearPodcastMode: getCurrentMediaDescription().title ${getCurrentMediaDescription().title}")
        isPodcastMode = false
        _podcastPosition = currentPosition
        _podcastPastMilliseconds = 0
        _podcasts.clear()
        _podcastEventLiveData.postValue(PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList(), action))
        onPlayerStopEvent()
    }

    /**
     * Replaces the podcast at index in podcast mode. A podcast that is not current gets
     * UPDATE_ITEM. Replacing the current one with the same audioId and sound gets
     * UPDATE_CURR_META, a metadata change only. Any other replacement gets UPDATE_CURR_REPLACE and
     * restarts playback with a start event.
     */
    override fun updatePodcast(podcast: Podcast, index: Int) {
        Timber.d("updatePodcast (pos :: $index) = $podcast")
        if (isPodcastMode && _podcasts.isNotEmpty() && index < _podcasts.size) {
            isUserInteracted = true
            var action = PodcastItemAction.UPDATE_ITEM
            if (_podcastPosition == index) {
                if (podcast.audioId == _podcasts[_podcastPosition].audioId &&
                    podcast.sound == _podcasts[_podcastPosition].sound
                ) {
                    action = PodcastItemAction.UPDATE_CURR_META
                } else {
                    action = PodcastItemAction.UPDATE_CURR_REPLACE
                    onPlayerStartEvent()
                }
            }
            _podcasts[index] = podcast
            val event = PodcastEvent(true, _podcastPosition, _podcasts.toList(), action, index)
            Timber.d("updatePodcast Event :: $event")
            _podcastEventLiveData.postValue(event)
        }
    }

    /**
     * Moves a podcast while the current item keeps playing. With [A,B,C,D] and A current, moving 0
     * to 2 gives [B,C,A,D], with A now at 2 and the action MOVE_ITEM_UPDATE_CURR. Moving 2 to 3
     * leaves A at 0 and flags MOVE_ITEM. Indices outside the list are ignored.
     */
    override fun movePodcast(fromIndex: Int, toIndex: Int) {
        Timber.d("movePodcast $fromIndex -> $toIndex")
        if (isPodcastMode && _podcasts.isNotEmpty() && fromIndex >= 0 && fromIndex < _podcasts.size &&
            toIndex >= 0 && toIndex < _podcasts.size
        ) {
            isUserInteracted = true
            val currentPodcast = _podcasts[_podcastPosition]
            val movedPodcast = _podcasts[fromIndex]
            _podcasts.removeAt(fromIndex)
            // After removal the list is one item shorter, so a target equal to the new size
            // appends. With 4 items, moving 1 to 3 adds at the end.
            if (toIndex >= _podcasts.size) {
                _podcasts.add(movedPodcast)
            } else {
                _podcasts.add(toIndex, movedPodcast)
            }
            // Finds the current podcast again with equals, taking the first equal element. The
            // position then follows that object whether it was the one moved or others shifted
            // around it.
            val newPosition = _podcasts.indexOf(currentPodcast)
            if (newPosition >= 0) {
                val action = if (_podcastPosition != newPosition) {
                    PodcastItemAction.MOVE_ITEM_UPDATE_CURR
                } else {
                    PodcastItemAction.MOVE_ITEM
                }
                _podcastPosition = newPosition
                val event = PodcastEvent(true, _podcastPosition, _podcasts.toList(), action)
                Timber.d("movePodcast Event :: $event")
                _podcastEventLiveData.postValue(event)
            }
        }
    }

    /**
     * Removes podcasts with the given label. With nonCleanUpIndex -1 all of them go. A
     * nonCleanUpIndex inside the list keeps that one entry. A nonCleanUpIndex at or past the size
     * keeps the original last entry. For example, labels [N,M,N,N] with type N and nonCleanUpIndex
     * 2 leave [M,N].
     */
    override fun deletePodcasts(type: AutoModeLabel, nonCleanUpIndex: Int) {
        if (_podcasts.size > 0) {
            val size = _podcasts.size
            var action = PodcastItemAction.DELETE_ITEM_UPDATE_CURR
            val currentPodcast = _podcasts[getPodcastPosition()]
            val firstIndexOfType = _podcasts.indexOfFirst { it.label == type }
            val iterator = _podcasts.iterator()
            var removed = false
            var index = -1
            while (iterator.hasNext()) {
                val podcast = iterator.next()
                if (nonCleanUpIndex != -1) {
                    // index counts positions in the original list, because it advances for every
                    // element, whether removed or kept.
                    index++
                    if (nonCleanUpIndex >= size) {
                        // keep the last item of the original list
                        if (podcast.label != type || index >= size - 1) {
                            continue
                        }
                        iterator.remove()
                    } else {
                        if (podcast.label != type || nonCleanUpIndex == index) {
                            continue
                        }
                        iterator.remove()
                    }
                } else {
                    if (podcast.label != type) {
                        continue
                    }
                    iterator.remove()
                }
                removed = true
            }
            // When nothing matched, no event is posted.
            if (!removed) {
                return
            }
            // An emptied list resets the position to 0 and posts an empty snapshot, but podcast
            // mode stays on.
            if (_podcasts.isEmpty()) {
                _podcastPosition = 0
                val event = PodcastEvent(true, _podcastPosition, emptyList(), PodcastItemAction.NONE)
                _podcastEventLiveData.postValue(event)
                return
            }
            // If the current podcast survived, its new index becomes current. If it was removed,
            // the first index that held the label before deletion, capped at the new last index,
            // becomes current and is flagged UPDATE_CURR_REPLACE.
            _podcastPosition = _podcasts.indexOf(currentPodcast)
            if (getPodcastPosition() == -1) {
                _podcastPosition = firstIndexOfType.coerceAtMost(_podcasts.size - 1)
                action = PodcastItemAction.UPDATE_CURR_REPLACE
            }
            val event = PodcastEvent(true, _podcastPosition, _podcasts.toList(), action)
            _podcastEventLiveData.postValue(event)
        }
    }

    /**
     * Removes one podcast and adjusts the position. With [A,B,C] and C current, deleting 2 moves
     * the position to 1 and sends a stop event. Deleting 0 while 2 is current moves the position
     * to 1 with DELETE_ITEM_UPDATE_CURR. Deleting the only item hands over to clearPodcastMode.
     */
    override fun deletePodcast(index: Int) {
        Timber.d("deletePodcast -> $index")
        if (_podcasts.size <= 0) {
            return
        }
        var action = PodcastItemAction.DELETE_ITEM
        if (index >= 0 && index < _podcasts.size) {
            _podcasts.removeAt(index)
            val currentPodcastPosition = _podcastPosition
            if (index == currentPodcastPosition) {
                action = PodcastItemAction.DELETE_ITEM_PLAYER_STOP
                if (index == _podcasts.size) {
                    _podcastPosition--
                }
                onPlayerStopEvent()
            } else if (index < currentPodcastPosition && _podcasts.size > 0) {
                _podcastPosition--
                action = PodcastItemAction.DELETE_ITEM_UPDATE_CURR
            }
            if (_podcasts.size == 0) {
                clearPodcastMode(PodcastItemAction.DELETE_ITEM_PLAYER_STOP)
            } else {
                val event = PodcastEvent(true, _podcastPosition, _podcasts.toList(), action)
                Timber.d("deletePodcast Event $event")
                _podcastEventLiveData.postValue(event)
            }
            isUserInteracted = true
        }
    }

    /**
     * Selects a podcast and starts it. The elapsed milliseconds are reset, and the requested
     * resume point is stored in the podcast's playbackPosition, which the JSON builders read when
     * the live milliseconds are 0.
     */
    override fun playPodcast(index: Int, playbackPosition: Double) {
        Timber.d("playPodcast -> $index")
        if (_podcasts.size <= 0) {
            return
        }
        if (index >= 0 && index < _podcasts.size) {
            _podcastPosition = index
            setPodcastPastMilliseconds(0)
            _podcasts[_podcastPosition].playbackPosition = playbackPosition
            val event = PodcastEvent(true, _podcastPosition, _podcasts.toList())
            _podcastEventLiveData.postValue(event)
            Timber.d("playPodcast (${event.hashCode()})")
            onPlayerStartEvent()
            isUserInteracted = true
        }
    }

    /**
     * Reposts the current state using PodcastEvent's default action, so the next emission no
     * longer carries the previous action.
     */
    override fun resetPodcastEventAction() {
        Timber.d("resetPodcastEventAction")
        _podcastEventLiveData.postValue(PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList()))
    }

    override fun resetVideoEventAction() {
        Timber.d("resetVideoEventAction")
        _videoEventLiveData.postValue(VideoEvent(isVideoMode, _videos.toList()))
    }

    /**
     * Each write also posts the ad to prerollAd, including null.
     */
    override var adsWizzAd: AdsWizzAd?
        get() = _adsWizzAd
        set(value) {
            _adsWizzAd = value
            _adsWizzAdLiveData.postValue(value)
        }

    override fun getPrerollCountdownSecondsAsLiveData(): LiveData<Int> {
        return _prerollCountdownSecondsLiveData
    }

    override var prerollCountDownSeconds: Int
        get() = _prerollCountdownSeconds
        set(value) {
            _prerollCountdownSeconds = value
            _prerollCountdownSecondsLiveData.postValue(value)
        }

    override fun getSleepTimerSecondsAsLiveData(): LiveData<Int> {
        return _sleepTimerSecondsLiveData
    }

    override var sleepTimerSeconds: Int
        get() = _sleepTimerSeconds
        set(value) {
            _sleepTimerSeconds = value
            _sleepTimerSecondsLiveData.postValue(value)
        }

    override fun isReallyPlaying(): Boolean {
        return _isReallyPlaying
    }

    /**
     * Switching to playing replaces the song metadata with an empty EventMetadata using setValue,
     * so this must run on the main thread. Switching to not playing leaves the metadata as it is.
     */
    override fun setReallyPlaying(value: Boolean) {
        _isReallyPlaying = value
        if (value) {
            _eventMetadata.value = EventMetadata()
        }
    }

    override val eventMetadata: LiveData<EventMetadata>
        get() = _eventMetadata

    /**
     * Unlike the setValue resets elsewhere, this posts the empty EventMetadata, so observers see
     * it only after the main thread dispatches it.
     */
    override fun resetEventMetadata() {
        lockScreenImageBitmap = null
        _eventMetadata.postValue(EventMetadata())
    }

    override fun setLockScreenImage(imageBitmap: Bitmap?) {
        lockScreenImageBitmap = imageBitmap
    }

    /**
     * Yields null while the position is -1 or beyond the list.
     */
    override val currentQueueItem: MediaQueueItem?
        get() = webRadioQueueItems.getOrNull(currentQueuePosition)

    override val prerollAd: LiveData<AdsWizzAd>
        get() = _adsWizzAdLiveData

    /**
     * Resets playing state, countdown, sleep timer, ad and artwork, empties the station queue
     * items and sets the position to -1. stationsList, the podcast list and the auto playlist stay
     * as they are.
     */
    override fun init() {
        setReallyPlaying(false)
        prerollCountDownSeconds = 0
        sleepTimerSeconds = -1
        adsWizzAd = null
        webRadioQueueItems.clear()
        lockScreenImageBitmap = null
        currentPosition = -1
    }

    override val currentStationAsLiveData: LiveData<StationEntity>
        get() = _currentStation

    override val stationsAsLiveData: LiveData<List<StationEntity>>
        get() = _stations

    /**
     * Returns the index of the first item whose mediaId equals the key, or null when none does.
     */
    override fun getQueuePositionForStationKey(stationKey: String?): Int? {
        val item = webRadioQueueItems.find { it.mediaId == stationKey }
        return item?.let { webRadioQueueItems.indexOf(it) }
    }

    /**
     * Returns the live list rather than a copy, so a later setFromStationEntities changes what
     * callers already hold.
     */
    override val webRadiosList: List<MediaQueueItem>
        get() = webRadioQueueItems

    /**
     * Returns a new list on each read.
     */
    override val stationsAsMediaItems: List<MediaItem>
        get() = stationsList.toMutableList()

    /**
     * Built from originalMediaDescription, so song updates made by updateMediaDescription do not
     * appear in these browse items.
     */
    override val mediaItems: List<MediaBrowserCompat.MediaItem>
        get() = webRadioQueueItems.map {
            MediaBrowserCompat.MediaItem(
                it.originalMediaDescription, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
            )
        }

    override val stationKeys: List<String>
        get() = webRadioQueueItems.filterIsInstance<StationQueueItem>().map { it.mediaId }

    /**
     * In range, returns the item's current description, which may include song data. Out of range,
     * including -1, returns an empty description instead of throwing.
     */
    override fun getMediaDescription(position: Int): MediaDescriptionCompat {
        Timber.d("getMediaDescription :: pos - $position -> size - ${webRadioQueueItems.size}")
        return if (position >= 0 && position < webRadioQueueItems.size) {
            webRadioQueueItems.getOrNull(position)?.mediaDescription ?: webRadioQueueItems[0].mediaDescription
        } else {
            MediaDescriptionCompat.Builder().build()
        }
    }

    private fun getStationMediaItemAt(pos: Int): MediaItem {
        return if (pos >= 0 && pos < stationsList.size) {
            stationsList[pos]
        } else {
            MediaItem.Builder().build()
        }
    }

    /**
     * Rewrites the sound URL from http: to https: for the media URI and both stream extras. If
     * parsing the image throws, that is logged and the icon stays null.
     */
    private fun getPodcastMediaDescription(podcast: Podcast): MediaDescriptionCompat {
        val defaultMediaUri = Uri.parse(podcast.sound.replace("http:", "https:"))
        val extras = Bundle()

        var podcastImageUri: Uri? = null
        try {
            podcastImageUri = Uri.parse(podcast.image)
            extras.putParcelable(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                podcastImageUri
            )
        } catch (t: Throwable) {
            Timber.d("Invalid podcast image uri: ${podcast.image}")
        }
        extras.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, podcast.audioId)
        extras.putBoolean("de.boostix.app.android.radio.harmonyfm.is_podcast", true)
        extras.putString("de.boostix.app.android.radio.harmonyfm.landing_page", podcast.landingpage)
        extras.putString("de.boostix.app.android.radio.harmonyfm.sharetext", podcast.sharetext)
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.lq_stream_url", podcast.sound.replace("http:", "https:")
        )
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.hq_stream_url", podcast.sound.replace("http:", "https:")
        )
        extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcast.title)
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, podcast.title)
        extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcast.artist)
        extras.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, podcast.artist)

        return MediaDescriptionCompat.Builder().apply {
            setMediaId(podcast.audioId)
            setDescription(podcast.artist)
            setMediaUri(defaultMediaUri)
            setTitle(podcast.title)
            setSubtitle(podcast.artist)
            setIconUri(podcastImageUri)
            setExtras(extras)
        }.build()
    }

    /**
     * Duration falls back to the podcast's own seconds only when the player gives none; for
     * example, 0 with 90.5 seconds gives 90500. Any positive playbackDuration is used as given.
     */
    private fun getMediaMetadataFromPodcast(
        podcast: Podcast,
        playbackDuration: Long
    ): MediaMetadataCompat {
        return MediaMetadataCompat.Builder().apply {
            // To provide most control over how an item is displayed set the
            // display fields in the metadata
            putString(MediaMetadataCompat.METADATA_KEY_TITLE, podcast.title)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, podcast.title)

            putString(MediaMetadataCompat.METADATA_KEY_ARTIST, podcast.artist)
            putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, podcast.artist)

            putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, podcast.audioId)

            putString("de.boostix.app.android.radio.harmonyfm.landing_page", podcast.landingpage)
            putString("de.boostix.app.android.radio.harmonyfm.is_podcast", "true")

            if (playbackDuration <= 0 && podcast.durationInSeconds > 0) {
                putLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION,
                    (podcast.durationInSeconds * 1000).toLong()
                )
            } else {
                putLong(
                    MediaMetadataCompat.METADATA_KEY_DURATION,
                    playbackDuration
                )
            }

            // The cover bitmap goes into all three artwork keys. Without it, the metadata carries
            // no artwork.
            if (podcast.coverImage != null) {
                Timber.d("getMediaMetadataFromPodcast: lockScreenImageBitmap = ${podcast.coverImage?.hashCode()}")
                putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, podcast.coverImage)
                putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, podcast.coverImage)
                putBitmap(MediaMetadataCompat.METADATA_KEY_ART, podcast.coverImage)
            }
        }.build()
    }

    /**
     * Picks the source in the usual order: podcast, then a non-station auto item, then the station
     * matching the current Media3 item. For stations, song title and artist come from the live
     * playlist event and fall back to the description text, then to the station name. A blank
     * media id returns MediaMetadata.EMPTY.
     */
    override fun getCurrentMedia3MediaMetadata(playbackDuration: Long): androidx.media3.common.MediaMetadata {
        if (isPodcastMode && _podcasts.isNotEmpty() && _podcastPosition >= 0 && _podcastPosition < _podcasts.size) {
            return MediaUtils.buildMediaMetadataFromPodcast(
                _podcasts[_podcastPosition], playbackDuration
            )
        } else if (isAutoPlaylistMode && getAutoPlaylistPosition() >= 0 && getAutoPlaylistPosition() < autoPlaylist.size && autoPlaylist[getAutoPlaylistPosition()].type != "station") {
            return MediaUtils.buildMediaMetadataFromAutoContentItem(
                context, autoPlaylist[getAutoPlaylistPosition()], playbackDuration
            )
        } else {
            val currentItemMedia3 = getCurrentMediaItem()

            if (currentItemMedia3.mediaId.isNotBlank()) {
                val currentMediaDescription = getCurrentMediaDescription()

                // The current media id must belong to a StationQueueItem in webRadioQueueItems;
                // otherwise first throws NoSuchElementException.
                webRadioQueueItems.first {
                    if (it is StationQueueItem) {
                        currentItemMedia3.mediaId == it.mediaId
                    } else {
                        false
                    }
                }.let { currentItem ->

                    currentItem as StationQueueItem

                    var duration = playbackDuration

                    val station = currentItem.station
                    var currentSongTitle =
                        _eventMetadata.value?.playlistEventResponse?.current?.dminfos?.title
                    var currentArtist =
                        _eventMetadata.value?.playlistEventResponse?.current?.dminfos?.artist
                    var coverFfh =
                        _eventMetadata.value?.playlistEventResponse?.current?.dminfos?.cover
                    Timber.d("currentArtist: ${currentArtist}, currentSongTitle: $currentSongTitle")
                    if (currentSongTitle.isNullOrBlank()) {
                        currentSongTitle = if (currentMediaDescription.title.isNullOrBlank()) {
                            station.name
                        } else {
                            currentMediaDescription.title.toString()
                        }
                    }
                    if (currentArtist.isNullOrBlank()) {
                        currentArtist = if (currentMediaDescription.description.isNullOrBlank()) {
                            station.name
                        } else {
                            currentMediaDescription.description.toString()
                        }
                    }
                    // Outside auto mode the song title becomes the title and is then dropped from
                    // the subtitle, so the subtitle is just the artist. In auto mode the station
                    // name is the title and the subtitle reads "Song - Singer". An artist equal to
                    // the title is dropped, which leaves a single space.
                    val title = if (!isAutoPlaylistMode) {
                        currentSongTitle
                    } else {
                        station.name
                    }
                    if (!isAutoPlaylistMode || currentSongTitle.isNullOrBlank() || currentSongTitle == title) {
                        currentSongTitle = null
                    }
                    if (currentArtist == title) {
                        currentArtist = null
                    }
                    // The separator appears only when both parts survive; for example, "Song" and
                    // "Singer" give "Song - Singer", and a missing song gives "Singer".
                    val divider = if (currentSongTitle == null || currentArtist == null) {
                        null
                    } else {
                        " - "
                    }
                    val artistAndTitle =
                        "${currentSongTitle ?: ""}${divider ?: ""}${currentArtist ?: " "}"

                    val album = station.name.ifNullOrEmpty(" ")

                    val extras = Bundle()
                    extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE,
                        title
                    )
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ARTIST, artistAndTitle
                    )
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                        artistAndTitle
                    )
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.key
                    )

                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_COMPILATION, album
                    )
                    extras.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)

                    extras.putString("de.boostix.app.android.radio.harmonyfm.launch_url", station.launch)

                    // Without an ad, a playing station reports duration 1 and a stopped one
                    // reports 0. With an ad, a negative playbackDuration also becomes 0. Only with
                    // an ad and a non-negative value does the real duration pass through.
                    if ((adsWizzAd == null) || (playbackDuration < 0)) {
                        duration = if (adsWizzAd == null && isReallyPlaying()) {
                            1
                        } else {
                            0
                        }
                    }
                    extras.putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION, duration
                    )

                    // A blank song cover falls back to the station logo, which then feeds all
                    // artwork keys and the artwork URI.
                    if (coverFfh.isNullOrBlank()) {
                        coverFfh = station.logo
                    }

                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                        coverFfh
                    )
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        coverFfh
                    )
                    extras.putString(
                        MediaMetadataCompat.METADATA_KEY_ART_URI,
                        coverFfh
                    )

                    return androidx.media3.common.MediaMetadata.Builder().setIsPlayable(true)
                        .setIsBrowsable(false).setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .setTitle(title).setDisplayTitle(title).setSubtitle(artistAndTitle)
                        .setDescription(artistAndTitle).setArtist(artistAndTitle)
                        .setArtworkUri(Uri.parse(coverFfh)).setDurationMs(duration).setExtras(extras)
                        .build()
                }
            }
            return androidx.media3.common.MediaMetadata.EMPTY
        }
    }

    /**
     * Compat version of getCurrentMedia3MediaMetadata. It uses the same source order and the same
     * title and subtitle rules, but takes the id from getCurrentMediaDescription and sets bitmaps
     * instead of a cover URI.
     */
    override fun getMediaMetadata(playbackDuration: Long): MediaMetadataCompat {
        if (isPodcastMode && _podcasts.isNotEmpty() && _podcastPosition >= 0 && _podcastPosition < _podcasts.size) {
            return getMediaMetadataFromPodcast(_podcasts[_podcastPosition], playbackDuration)
        } else if (isAutoPlaylistMode && getAutoPlaylistPosition() >= 0 && getAutoPlaylistPosition() < autoPlaylist.size && autoPlaylist[getAutoPlaylistPosition()].type != "station") {
            return getMediaMetadata(autoPlaylist[getAutoPlaylistPosition()], playbackDuration)
        } else {
            val currentMediaDescription = getCurrentMediaDescription()

            // A blank media id, for example before any station is loaded, returns empty metadata.
            if (currentMediaDescription.mediaId.isNullOrBlank()) {
                return MediaMetadataCompat.Builder().build()
            }

            webRadioQueueItems.first {
                if (it is StationQueueItem) {
                    currentMediaDescription.mediaId == it.mediaId
                } else {
                    false
                }
            }.let { currentItem ->

                currentItem as StationQueueItem

                var duration = playbackDuration

                val station = currentItem.station
                var currentSongTitle =
                    _eventMetadata.value?.playlistEventResponse?.current?.dminfos?.title
                var currentArtist =
                    _eventMetadata.value?.playlistEventResponse?.current?.dminfos?.artist
                Timber.d("currentArtist: ${currentArtist}, currentSongTitle: $currentSongTitle")
                if (currentSongTitle.isNullOrBlank()) {
                    currentSongTitle = if (currentMediaDescription.title.isNullOrBlank()) {
                        station.name
                    } else {
                        currentMediaDescription.title.toString()
                    }
                }
                if (currentArtist.isNullOrBlank()) {
                    currentArtist = if (currentMediaDescription.description.isNullOrBlank()) {
                        station.name
                    } else {
                        currentMediaDescription.description.toString()
                    }
                }
                Timber.d("inAppTitleText: ${currentSongTitle}, inAppSubtitleText: $currentArtist")
                val title = if (!isAutoPlaylistMode) {
                    currentSongTitle
                } else {
                    station.name
                }
                if (!isAutoPlaylistMode || currentSongTitle.isNullOrBlank() || currentSongTitle == title) {
                    currentSongTitle = null
                }
                if (currentArtist == title) {
                    currentArtist = null
                }
                val divider = if (currentSongTitle == null || currentArtist == null) {
                    null
                } else {
                    " - "
                }
                val artistAndTitle = "${currentSongTitle ?: ""}${divider ?: ""}${currentArtist ?: " "}"

                val album = station.name.ifNullOrEmpty(" ")

                return MediaMetadataCompat.Builder().apply {
                    putString(
                        MediaMetadataCompat.METADATA_KEY_TITLE, title
                    )

                    putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title
                    )

                    putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistAndTitle)
                    putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, artistAndTitle
                    )

                    putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.key)

                    putString(MediaMetadataCompat.METADATA_KEY_COMPILATION, album)
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)

                    putString("de.boostix.app.android.radio.harmonyfm.launch_url", station.launch)

                    // Uses the same rule as the Media3 builder, except that the not-playing or
                    // negative case gives -1 here instead of 0.
                    if ((adsWizzAd == null) || (playbackDuration < 0)) {
                        duration = if (adsWizzAd == null && isReallyPlaying()) {
                            1
                        } else {
                            -1
                        }
                    }
                    putLong(
                        MediaMetadataCompat.METADATA_KEY_DURATION, duration
                    )

                    // The lock screen bitmap is copied as mutable when it has a config. A bitmap
                    // with no config yields null, and then the station logo URIs are used, not
                    // stationBitmap. With no lock screen bitmap, the station bitmap is used when
                    // it exists.
                    val lockScreenBitmap = lockScreenImageBitmap
                    val metadataBitmap: Bitmap? = if (lockScreenBitmap == null) {
                        currentItem.stationBitmap
                    } else {
                        lockScreenBitmap.config?.let { bitmapConfig: Bitmap.Config ->
                            lockScreenBitmap.copy(
                                bitmapConfig, true
                            )
                        }
                    }

                    if (metadataBitmap != null) {
                        Timber.d("getMediaMetadata: lockScreenImageBitmap = ${metadataBitmap.hashCode()}")
                        putBitmap(
                            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, metadataBitmap
                        )

                        putBitmap(
                            MediaMetadataCompat.METADATA_KEY_ALBUM_ART, metadataBitmap
                        )

                        putBitmap(
                            MediaMetadataCompat.METADATA_KEY_ART, metadataBitmap
                        )
                    } else {
                        putString(
                            MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, station.logo
                        )

                        putString(
                            MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.logo
                        )

                        putString(
                            MediaMetadataCompat.METADATA_KEY_ART_URI, station.logo
                        )
                    }
                }.build()
            }
        }
    }

    /**
     * In auto mode a playable station is looked up in stationsList by the item's key, giving an
     * empty MediaItem when it is missing. Other auto items are built on the fly with an empty
     * parent id. Otherwise the station at currentQueuePosition is returned, or an empty item when
     * that position is out of range.
     */
    override fun getCurrentMediaItem(): MediaItem {
        if (isPodcastMode && _podcasts.isNotEmpty() && _podcastPosition >= 0 && _podcastPosition < _podcasts.size) {
            return MediaUtils.buildPodcastMediaItem(_podcasts[_podcastPosition])
        } else if (isAutoPlaylistMode && getAutoPlaylistPosition() >= 0 && getAutoPlaylistPosition() < autoPlaylist.size) {
            return if (autoPlaylist[getAutoPlaylistPosition()].isPlayableStation()) {
                stationsList.associateBy { stationMediaItem -> stationMediaItem.mediaId }[autoPlaylist[getAutoPlaylistPosition()].key]
                    ?: MediaItem.Builder().build()
            } else {
                createMedia3MediaItem(autoPlaylist[getAutoPlaylistPosition()], "")
            }
        } else {
            return getStationMediaItemAt(currentQueuePosition)
        }
    }

    /**
     * Uses the same source order as getCurrentMediaItem. Auto stations resolve to the current
     * description of the matching station queue item, so they show song data.
     */
    override fun getCurrentMediaDescription(): MediaDescriptionCompat {
        if (isPodcastMode && _podcasts.isNotEmpty() && _podcastPosition >= 0 && _podcastPosition < _podcasts.size) {
            return getPodcastMediaDescription(_podcasts[_podcastPosition])
        } else if (isAutoPlaylistMode && getAutoPlaylistPosition() >= 0 && getAutoPlaylistPosition() < autoPlaylist.size) {
            return if (autoPlaylist[getAutoPlaylistPosition()].isPlayableStation()) {
                webRadioQueueItems.associateBy({ it.mediaId }, { it.mediaDescription })[autoPlaylist[getAutoPlaylistPosition()].key]
                    ?: MediaDescriptionCompat.Builder().build()
            } else {
                createMediaDescriptionItem(autoPlaylist[getAutoPlaylistPosition()], "")
            }
        } else {
            return getMediaDescription(currentQueuePosition)
        }
    }

    /**
     * In podcast or non-empty auto mode, descriptions are built fresh on each call. Otherwise the
     * stations' current descriptions are returned.
     */
    override fun getMediaDescriptionList(): List<MediaDescriptionCompat> {
        return if (isPodcastMode && _podcasts.isNotEmpty()) {
            _podcasts.map { getPodcastMediaDescription(it) }
        } else if (isAutoPlaylistMode && autoPlaylist.isNotEmpty()) {
            autoPlaylist.map { createMediaDescriptionItem(it, "") }
        } else {
            webRadioQueueItems.map { it.mediaDescription }
        }
    }

    /**
     * Has no auto playlist branch. Outside podcast mode it returns the stations' original
     * descriptions without song data.
     */
    override fun getMediaDescriptionListWithOriginalDescription(): List<MediaDescriptionCompat> {
        return if (isPodcastMode && _podcasts.isNotEmpty()) {
            _podcasts.map { getPodcastMediaDescription(it) }
        } else {
            webRadioQueueItems.map { it.originalMediaDescription }
        }
    }

    /**
     * Rebuilds both station views: Media3 items through MediaUtils and compat queue items built
     * here. It then selects the start station and posts the stations. The start station is
     * startStationKey, or the first queue item when that key is null.
     */
    override fun setFromStationEntities(
        stations: List<StationEntity>,
        stationPlaylistMap: Map<String, String>,
        startStationKey: String?
    ) {
        Timber.d("setFromStationEntities :: stationEntities = ${stations.size}")
        stationsList.clear()
        stationsList.addAll(
            MediaUtils.convertStationsToMediaItems(
                stations, stationPlaylistMap
            )
        )

        Timber.d("setFromStationEntities :: stationsList = ${stationsList.size}")

        webRadioQueueItems.clear()
        stations.forEach {
            // A station whose data throws while building is logged and skipped, so the queue can
            // hold fewer items than stations.
            try {
                val defaultMediaUri = Uri.parse(it.hqstream.replace("http:", "https:"))
                val extras = Bundle()
                val stationName = it.name.ifNullOrEmpty(" ")

                var stationLogoUri: Uri? = null
                try {
                    stationLogoUri = Uri.parse(it.logo)
                    extras.putParcelable(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                        stationLogoUri
                    )
                } catch (t: Throwable) {
                    Timber.d("Invalid station logo uri: ${it.logo}")
                }

                extras.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, it.key)
                extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, " ")
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, " "
                )
                extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, stationName)
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, stationName
                )
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_COMPILATION, stationName
                )
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM, stationName
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.launch_url", it.launch
                )
                // Stations without an entry in stationPlaylistMap get an empty playlist URL.
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.playlist_url",
                    if (stationPlaylistMap.containsKey(it.key)) stationPlaylistMap[it.key] else ""
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.logo_url", it.logo
                )
                // The start and end colours are the first two entries of color, or null when there
                // are fewer.
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.start_color", it.color.getOrNull(0)
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.end_color", it.color.getOrNull(1)
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.sharetext", it.sharetext
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.lq_stream_url", it.lqstream.replace("http:", "https:")
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.hq_stream_url", it.hqstream.replace("http:", "https:")
                )
                extras.putString("uri", defaultMediaUri.toString())

                val description = MediaDescriptionCompat.Builder().apply {
                    // To provide most control over how an item is displayed set the
                    // display fields in the metadata
                    setMediaId(it.key)
                    setMediaUri(defaultMediaUri)
                    setTitle(stationName)
                    setDescription(" ")
                    setSubtitle(" ")
                    setIconUri(stationLogoUri)
                    setExtras(extras)
                }.build()

                webRadioQueueItems.add(
                    StationQueueItem(it.key, description, description, it, context)
                )
            } catch (t: Throwable) {
                Timber.e("MediaQueueRepository: could not add ${it.key}: $t")
            }
        }

        // With no key given, the queue must have at least one item, since index 0 is read here.
        val realStationStartKey = startStationKey ?: webRadioQueueItems[0].mediaId
        Timber.d("MediaQueueRepository :: realStationStartKey = $realStationStartKey")
        // Staying on the same station keeps the song metadata shown. Any other station goes
        // through the setter, which clears it.
        val shouldRetainEventMetadata = realStationStartKey == _currentStation.value?.key
        Timber.d("MediaQueueRepository: setFromStationEntities shouldRetainEventMetadata $shouldRetainEventMetadata")

        playStation(
            stationKey = realStationStartKey, retainEventMetadata = shouldRetainEventMetadata
        )

        _stations.postValue(stations)
        _stationsUpdate.postValue(
            StationsUpdate(
                stations, realStationStartKey
            )
        )
    }

    override val stationsUpdate: LiveData<StationsUpdate>
        get() = _stationsUpdate

    /**
     * Matches only StationQueueItem entries with exactly this key; returns null otherwise.
     */
    override fun getStationQueueItem(stationKey: String): MediaQueueItem? {
        return webRadioQueueItems.find {
            it is StationQueueItem && it.mediaId == stationKey
        }
    }

    /**
     * An unknown or null key falls back to the first station item. retainEventMetadata keeps the
     * current song data and reapplies it to the new position. Otherwise the currentQueuePosition
     * setter clears the data when the position changes.
     */
    override fun playStation(stationKey: String?, retainEventMetadata: Boolean) {
        Timber.d("playStation: stationKey $stationKey")
        var indexOfStationKey =
            webRadioQueueItems.indexOfFirst { it is StationQueueItem && stationKey == it.mediaId }
        if (indexOfStationKey == -1) {
            val defaultStationKey = webRadioQueueItems.find { it is StationQueueItem }?.mediaId
            Timber.d("playStation: using fallback station key $defaultStationKey")
            indexOfStationKey =
                webRadioQueueItems.indexOfFirst { it is StationQueueItem && defaultStationKey == it.mediaId }
        } else {
            Timber.d("playStation: indexOfStationKey $indexOfStationKey")
        }
        if (retainEventMetadata) {
            setCurrentQueuePositionAndRetainEventMetadata(indexOfStationKey)
        } else {
            currentQueuePosition = indexOfStationKey
        }
    }

    /**
     * In auto mode only a playable station is reverted, at its index in the station queue; any
     * other auto item changes nothing. Outside auto mode the station at currentQueuePosition is
     * reverted. setValue runs first and is followed by a posted reset, so this must run on the
     * main thread.
     */
    override fun revertCurrentMediaDescription() {
        if (isAutoPlaylistMode) {
            if (autoPlaylist[getAutoPlaylistPosition()].isPlayableStation()) {
                val currentStationKey = autoPlaylist[getAutoPlaylistPosition()].key
                Timber.d("AndroidAuto :: revertCurrentMediaDescription - $currentStationKey")
                val index =
                    webRadioQueueItems.indexOfFirst { it is StationQueueItem && it.mediaId == currentStationKey }
                _eventMetadata.value = EventMetadata()
                revertMediaDescription(index)
            }
            return
        }
        _eventMetadata.value = EventMetadata()
        revertMediaDescription(currentQueuePosition)
    }

    /**
     * Uses the same key lookup and first-station fallback as playStation, but always goes through
     * the setter, which clears song metadata when the position changes.
     */
    override fun setCurrentQueuePositionAutoMode(stationKey: String) {
        var indexOfStationKey =
            webRadioQueueItems.indexOfFirst { it is StationQueueItem && stationKey == it.mediaId }
        if (indexOfStationKey == -1) {
            val defaultStationKey = webRadioQueueItems.find { it is StationQueueItem }?.mediaId
            Timber.d("setCurrentQueuePositionAutoMode: using fallback station key $defaultStationKey")
            indexOfStationKey =
                webRadioQueueItems.indexOfFirst { it is StationQueueItem && defaultStationKey == it.mediaId }
        } else {
            Timber.d("setCurrentQueuePositionAutoMode: indexOfStationKey $indexOfStationKey")
        }
        currentQueuePosition = indexOfStationKey
    }

    /**
     * Sets the position without clearing _eventMetadata. When a playlist event is already held, it
     * is rewritten onto the description at the new position.
     */
    override fun setCurrentQueuePositionAndRetainEventMetadata(position: Int) {
        currentPosition = position
        Timber.d("setCurrentQueuePositionAndRetainEventMetadata set: $position")
        val currentQueueItem = webRadioQueueItems[currentPosition]
        if (currentQueueItem is StationQueueItem) {
            Timber.d("setCurrentQueuePositionAndRetainEventMetadata updating live data: ${currentQueueItem.station.key}")
            _currentStation.value = currentQueueItem.station
        }
        if (_eventMetadata.value?.playlistEventResponse != null) {
            updateMediaDescription(
                position, _eventMetadata.value?.playlistEventResponse
            )
        }
    }

    /**
     * Ignored when the queue is empty or the value is at or past its size. A change of position
     * clears the song metadata with setValue, so setting it must happen on the main thread.
     */
    override var currentQueuePosition: Int
        get() = currentPosition
        set(value) {
            if (webRadioQueueItems.isNotEmpty() && value < webRadioQueueItems.size) {
                if (value != currentPosition) {
                    _eventMetadata.value = EventMetadata()
                }
                currentPosition = value
                Timber.d("currentQueuePosition set: $value")
                val currentQueueItem = webRadioQueueItems[currentPosition]
                if (currentQueueItem is StationQueueItem) {
                    Timber.d("currentQueuePosition updating live data: ${currentQueueItem.station.key}")
                    _currentStation.value = currentQueueItem.station
                }
            }
        }

    /**
     * Points the station queue at the current auto item when that item is a playable station found
     * in the queue. Otherwise the position stays unchanged.
     */
    override fun updateWebStationsModeCurrentQueuePosition() {
        val currentAutoQueueItem = currentAutoQueueItem
        if (currentAutoQueueItem?.isPlayableStation() == true) {
            Timber.d("AndroidAuto :: updateWebStationsModeCurrentQueuePosition - ${currentAutoQueueItem.key}")
            val pos = webRadioQueueItems.indexOfFirst {
                (it is StationQueueItem) && (it.mediaId == currentAutoQueueItem.key)
            }
            if (pos >= 0) {
                currentQueuePosition = pos
            }
        }
    }

    /**
     * Maps an auto playlist position to the matching station's queue index and updates that
     * description. Auto items that are not stations are ignored.
     */
    @Synchronized
    override fun updateMediaDescriptionForAutoStation(
        autoPlaylistPos: Int,
        playlistEventResponse: PlaylistEventResponse?
    ) {
        Timber.d("AndroidAuto :: updateMediaDescriptionForAutoStations ($autoPlaylistPos) - $playlistEventResponse ")
        if (autoPlaylist[autoPlaylistPos].isPlayableStation()) {
            val currentStationKey = autoPlaylist[autoPlaylistPos].key
            val index =
                webRadioQueueItems.indexOfFirst { it is StationQueueItem && it.mediaId == currentStationKey }
            updateMediaDescription(index, playlistEventResponse)
        }
    }

    /**
     * With a playlist event that has dminfos, rewrites the station's live description and
     * _eventMetadata with the song. A blank artist or title falls back to the station name.
     * Without such an event, the metadata is cleared and the description reverted.
     * originalMediaDescription is left unchanged.
     */
    @Synchronized
    override fun updateMediaDescription(
        position: Int, playlistEventResponse: PlaylistEventResponse?
    ) {
        Timber.d("updateMediaDescription: position = $position playlistEventResponse = $playlistEventResponse")
        if ((playlistEventResponse != null) && (playlistEventResponse.current.dminfos != null)) {

            val originalItem = webRadioQueueItems[position]

            val extras = Bundle()
            val currentArtist = if (!playlistEventResponse.current.dminfos.artist.isNullOrBlank()) {
                playlistEventResponse.current.dminfos.artist.ifNullOrEmpty(" ")
            } else {
                if (originalItem is StationQueueItem) {
                    originalItem.station.name
                } else {
                    " "
                }
            }
            val currentSongTitle = if (!playlistEventResponse.current.dminfos.title.isNullOrBlank()) {
                playlistEventResponse.current.dminfos.title.ifNullOrEmpty(" ")
            } else {
                if (originalItem is StationQueueItem) {
                    originalItem.station.name
                } else {
                    " "
                }
            }
            Timber.d("updateMediaDescription: currentSongTitle: $currentSongTitle")

            extras.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSongTitle
            )
            extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSongTitle)

            extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, currentArtist
            )
            extras.putString(
                "de.boostix.app.android.radio.harmonyfm.song_master_id", playlistEventResponse.current.dminfos.masterid
            )
            extras.putString(
                "de.boostix.app.android.radio.harmonyfm.song_id", playlistEventResponse.current.dminfos.id
            )

            // Copies the existing EventMetadata when there is one, otherwise creates a new one;
            // both get the same fields.
            _eventMetadata.value = _eventMetadata.value?.copy(
                playlistEventResponse.id,
                currentArtist,
                currentSongTitle,
                ImageMetadata(
                    playlistEventResponse.current.dminfos.images?.nineToSixteen,
                    playlistEventResponse.current.dminfos.images?.sixteenToNine,
                    playlistEventResponse.current.dminfos.images?.fourToThree,
                    playlistEventResponse.current.dminfos.cover,
                    playlistEventResponse.current.dminfos.color?.getOrNull(0),
                    playlistEventResponse.current.dminfos.color?.getOrNull(1)
                ),
                playlistEventResponse
            ) ?: EventMetadata(
                playlistEventResponse.id,
                currentArtist,
                currentSongTitle,
                ImageMetadata(
                    playlistEventResponse.current.dminfos.images?.nineToSixteen,
                    playlistEventResponse.current.dminfos.images?.sixteenToNine,
                    playlistEventResponse.current.dminfos.images?.fourToThree,
                    playlistEventResponse.current.dminfos.cover,
                    playlistEventResponse.current.dminfos.color?.getOrNull(0),
                    playlistEventResponse.current.dminfos.color?.getOrNull(1)
                ),
                playlistEventResponse
            )

            // Tells the listener the title changed, before the description itself is replaced
            // below.
            onPlayerTitleChangedEvent()

            try {
                val currentSongCoverUri =
                    Uri.parse(playlistEventResponse.current.dminfos.cover)
                extras.putParcelable(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                    currentSongCoverUri
                )
                extras.putParcelable(
                    MediaMetadataCompat.METADATA_KEY_ART_URI,
                    currentSongCoverUri
                )
            } catch (t: Throwable) {
                Timber.e("Invalid cover uri: ${playlistEventResponse.current.dminfos.cover}")
            }

            if (originalItem is StationQueueItem) {
                try {
                    val stationLogoUri = Uri.parse(originalItem.station.logo)
                    extras.putParcelable(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI,
                        stationLogoUri
                    )
                } catch (t: Throwable) {
                    Timber.d("Invalid station logo uri: ${originalItem.station.logo}")
                }
                val albumName = originalItem.station.name.ifNullOrEmpty(" ")
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_MEDIA_ID, originalItem.station.key
                )
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_COMPILATION, albumName
                )
                extras.putString(
                    MediaMetadataCompat.METADATA_KEY_ALBUM, albumName
                )
                val defaultMediaUri = Uri.parse(originalItem.station.hqstream.replace("http:", "https:"))

                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.lq_stream_url",
                    originalItem.station.lqstream.replace("http:", "https:")
                )
                extras.putString(
                    "de.boostix.app.android.radio.harmonyfm.hq_stream_url",
                    originalItem.station.hqstream.replace("http:", "https:")
                )

                // The icon shows the song cover when one exists and the station logo otherwise.
                val currentStationCoverUri =
                    if (!playlistEventResponse.current.dminfos.cover.isNullOrBlank()) {
                        Uri.parse(playlistEventResponse.current.dminfos.cover)
                    } else {
                        Uri.parse(originalItem.station.logo)
                    }

                val newMediaDescription = MediaDescriptionCompat.Builder()
                    // To provide most control over how an item is displayed set the
                    // display fields in the metadata
                    .setMediaId(originalItem.station.key)
                    .setTitle(currentSongTitle)
                    .setDescription(currentArtist)
                    .setSubtitle(currentArtist)
                    .setMediaUri(defaultMediaUri)
                    .setIconUri(currentStationCoverUri)
                    .setExtras(extras)
                    .build()

                // Only the live description changes. originalMediaDescription keeps the plain
                // station text for browse lists.
                originalItem.mediaDescription = newMediaDescription
            }
        } else {
            _eventMetadata.value = EventMetadata()
            revertMediaDescription(position)
        }
    }

    /**
     * Restores a station's plain description: the station name as title, a single space as artist,
     * and the logo for the icon and art. A negative position only logs a warning. Song metadata is
     * reset through postValue.
     */
    fun revertMediaDescription(position: Int) {
        if (position < 0) {
            Timber.w("Invalid position used for revertMediaDescription(position=$position). This should not happen!")
            return
        }

        resetEventMetadata()

        val originalItem = webRadioQueueItems[position]
        if (originalItem is StationQueueItem) {
            val defaultMediaUri =
                Uri.parse(originalItem.station.hqstream.replace("http:", "https:"))

            var stationLogoUri: Uri? = null
            val extras = Bundle()
            val stationName = originalItem.station.name.ifNullOrEmpty(" ")
            val currentArtist = " "
            val currentSongTitle = stationName
            try {
                stationLogoUri = Uri.parse(originalItem.station.logo)
                extras.putParcelable(
                    MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, stationLogoUri
                )
                extras.putParcelable(
                    MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, stationLogoUri
                )
                extras.putParcelable(
                    MediaMetadataCompat.METADATA_KEY_ART_URI, stationLogoUri
                )
            } catch (t: Throwable) {
                Timber.d("Invalid station logo uri: ${originalItem.station.logo}")
            }
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_ID, originalItem.station.key
            )
            extras.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentArtist)
            extras.putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentSongTitle)
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentSongTitle
            )
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_COMPILATION, stationName
            )
            extras.putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM, stationName
            )
            extras.putString(
                "de.boostix.app.android.radio.harmonyfm.lq_stream_url", originalItem.station.lqstream.replace("http:", "https:")
            )
            extras.putString(
                "de.boostix.app.android.radio.harmonyfm.hq_stream_url", originalItem.station.hqstream.replace("http:", "https:")
            )
            val newMediaDescription = MediaDescriptionCompat.Builder()
                // To provide most control over how an item is displayed set the
                // display fields in the metadata
                .setMediaId(originalItem.station.key)
                .setTitle(currentSongTitle)
                .setDescription(currentArtist)
                .setSubtitle(currentArtist)
                .setMediaUri(defaultMediaUri)
                .setIconUri(stationLogoUri)
                .setExtras(extras)
                .build()

            originalItem.mediaDescription = newMediaDescription
        }
    }


    /**
     * Builds one browsable item per root tab. The icon is the cached local URI when that file
     * exists, otherwise the remote URI. An icon URL that throws while mapping leaves the tab
     * without an icon.
     */
    override fun getMediaItemsForAutoRootTabs(rootTabsList: List<AutoRootTab>): List<MediaBrowserCompat.MediaItem> {
        Timber.d("AndroidAuto -> getMediaItemsForAutoRootTabs :: ${rootTabsList.size}")
        if (rootTabsList.isEmpty()) {
            return mutableListOf()
        }
        val items = mutableListOf<MediaBrowserCompat.MediaItem>()

        rootTabsList.forEach {
            val mediaDescriptionBuilder = MediaDescriptionCompat.Builder()
                .setMediaId(it.key).setTitle(it.label)

            if (it.icon.isNotEmpty()) {
                try {
                    val imageUri = AlbumArtContentProvider.mapUri(Uri.parse(it.icon), context)
                    if (isImageCached(imageUri)) {
                        mediaDescriptionBuilder.setIconUri(imageUri)
                    } else {
                        mediaDescriptionBuilder.setIconUri(Uri.parse(it.icon))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val extras = Bundle()
            // These browse hint keys take 1 for list display and 2 for grid display. Templates
            // other than "list" and "grid" add no hint.
            if (it.template == "list") {
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
                extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)

            } else if (it.template == "grid") {
                extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2)
                extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
            }

            mediaDescriptionBuilder.setExtras(extras)

            items.add(
                MediaBrowserCompat.MediaItem(
                    mediaDescriptionBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                )
            )
        }
        return items
    }

    /**
     * Adds an explicit flag and a playback status of 0, 1 or 2 to the given extras. An unknown
     * status word adds nothing.
     */
    private fun addExplicitAndCompletionStatusToMediaDescriptionExtras(
        extras: Bundle, isExplicit: Boolean? = null, completionStatus: String? = null, trackingId: String? = null
    ) {
        isExplicit?.let {
            if (isExplicit) {
                extras.putLong("android.media.IS_EXPLICIT", 1)
            }
        }
        var temporaryCompletionStatus: String? = completionStatus
        // A locally recorded status replaces the given one unless the given one is already
        // "completed". For example, given "partially" with stored "completed" gives 2, and given
        // null with stored "partially" gives 1.
        trackingId?.let {
            if (temporaryAutoItemCompletionStatus.containsKey(trackingId) && (temporaryCompletionStatus != "completed")) {
                temporaryCompletionStatus = temporaryAutoItemCompletionStatus[trackingId]
            }
        }
        // 0 = not played, 1 = partially played, 2 = fully played
        val mediaDescriptionStatus = temporaryCompletionStatus?.let {
            when (it) {
                "partially" -> {
                    1
                }

                "completed" -> {
                    2
                }

                "new" -> {
                    0
                }

                else -> {
                    null
                }
            }
        }
        mediaDescriptionStatus?.let {
            extras.putInt("android.media.extra.PLAYBACK_STATUS", mediaDescriptionStatus)
        }
    }

    /**
     * Upper-cases the stored word and matches it against the names of the PodcastCompletionState
     * values. A missing id or a word with no matching name returns NEW.
     */
    override fun getTemporaryCompletionStatus(audioId: String): PodcastCompletionState {
        return temporaryAutoItemCompletionStatus[audioId]?.uppercase(Locale.ROOT)?.let {
            PodcastCompletionState.values().find { status -> status.name == it }
        } ?: PodcastCompletionState.NEW
    }

    /**
     * Works on a copy of the item's extras, made with the Bundle copy constructor, so the
     * MediaItem kept in stationsList keeps its own extras. The result is marked playable and not
     * browsable.
     */
    private fun createAutoStationMedia3MediaItem(
        mediaItem: MediaItem,
        parentId: String,
        isExplicit: Boolean? = null,
        completionStatus: String? = null,
        groupName: String? = null
    ): MediaItem {
        val extras = Bundle(mediaItem.mediaMetadata.extras ?: Bundle())
        extras.putString("parent", parentId)
        extras.putString("type", "station")
        extras.putString("source", "auto")
        addExplicitAndCompletionStatusToMediaDescriptionExtras(
            extras, isExplicit, completionStatus, mediaItem.mediaId
        )

        groupName?.let {
            if (groupName.isNotEmpty()) {
                extras.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupName
                )
            }
        }

        return mediaItem.buildUpon().setMediaMetadata(
            mediaItem.mediaMetadata.buildUpon().setIsPlayable(true).setIsBrowsable(false)
                .setExtras(extras).build()
        ).build()
    }

    /**
     * Writes parent, type, source and status into the description's extras bundle, then wraps a
     * rebuilt description as a playable browse item. A description without extras gets none of
     * these keys.
     */
    private fun createAutoStationMediaItem(
        mediaDescription: MediaDescriptionCompat,
        parentId: String,
        isExplicit: Boolean? = null,
        completionStatus: String? = null,
        groupName: String? = null
    ): MediaBrowserCompat.MediaItem {
        val extras = mediaDescription.extras

        if (extras != null) {
            extras.putString("parent", parentId)
            extras.putString("type", "station")
            extras.putString("source", "auto")
            addExplicitAndCompletionStatusToMediaDescriptionExtras(
                extras, isExplicit, completionStatus, mediaDescription.mediaId
            )
        }

        groupName?.let {
            if (groupName.isNotEmpty() && (extras != null)) {
                extras.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupName
                )
            }
        }

        return MediaBrowserCompat.MediaItem(
            MediaDescriptionCompat.Builder().setMediaId(mediaDescription.mediaId)
                .setTitle(mediaDescription.title).setSubtitle(mediaDescription.subtitle)
                .setDescription(mediaDescription.description).setMediaUri(mediaDescription.mediaUri)
                .setIconUri(mediaDescription.iconUri).setExtras(extras).build(),
            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
        )
    }

    /**
     * Converts auto content into Media3 items. Stations missing from stationsList are skipped
     * without notice. A group emits its children rather than itself, with the group key as parent
     * and the group label as title hint. Any other type is built through createMedia3MediaItem.
     */
    override fun getMediaItemsForAutoChildren(
        contentList: List<AutoContentItem>?, parentId: String
    ): List<MediaItem> {
        Timber.d("AndroidAuto -> getMediaItemsForAutoChildren :: ${contentList?.size}")
        if (contentList.isNullOrEmpty()) {
            return mutableListOf()
        }
        val returnList = mutableListOf<MediaItem>()
        val stationsItemsWithChildMediaId = stationsList.associateBy { it.mediaId }
        contentList.forEach { item ->

            if (item.type == "station") {
                val stationMediaItem = stationsItemsWithChildMediaId[item.key]
                if (stationMediaItem != null) {
                    returnList.add(
                        createAutoStationMedia3MediaItem(
                            stationMediaItem, parentId, item.explicit, item.completionStatus
                        )
                    )
                }
            } else if (item.type == "group") {
                val groupContent = item.content
                val groupLabel = item.label
                val groupKey = item.key
                Timber.d("AndroidAuto :: creating MediaItems for Group -> $groupLabel")
                if (groupContent != null) {
                    groupContent.forEach { groupItem ->
                        if (groupItem.type == "station") {
                            val itemOfGroupContent = stationsItemsWithChildMediaId[groupItem.key]
                            if (itemOfGroupContent != null) {
                                returnList.add(
                                    createAutoStationMedia3MediaItem(
                                        itemOfGroupContent,
                                        groupKey,
                                        groupItem.explicit,
                                        groupItem.completionStatus,
                                        groupLabel
                                    )
                                )
                            }
                        } else {
                            returnList.add(
                                createMedia3MediaItem(
                                    groupItem, groupKey, groupItem.explicit, groupItem.completionStatus, groupLabel
                                )
                            )
                        }
                    }
                }
            } else {
                returnList.add(
                    createMedia3MediaItem(
                        item, parentId, item.explicit, item.completionStatus
                    )
                )
            }
        }
        return returnList
    }

    /**
     * Compat version of getMediaItemsForAutoChildren. It uses the stations' original descriptions,
     * and the same group expansion and skipping rules apply.
     */
    override fun getMediaItemsForContentChildren(
        contentList: List<AutoContentItem>?, parentId: String
    ): List<MediaBrowserCompat.MediaItem> {
        Timber.d("AndroidAuto -> getMediaItemsForContentChildren :: ${contentList?.size}")
        if (contentList.isNullOrEmpty()) {
            return mutableListOf()
        }
        val returnList = mutableListOf<MediaBrowserCompat.MediaItem>()
        val stationsItemsWithChildMediaId =
            webRadioQueueItems.associateBy(MediaQueueItem::mediaId, MediaQueueItem::originalMediaDescription)
        contentList.forEach { item ->

            if (item.type == "station") {
                val stationMediaDescription = stationsItemsWithChildMediaId[item.key]
                if (stationMediaDescription != null) {
                    returnList.add(
                        createAutoStationMediaItem(
                            stationMediaDescription,
                            parentId,
                            item.explicit,
                            item.completionStatus
                        )
                    )
                }
            } else if (item.type == "group") {
                val groupContent = item.content
                val groupLabel = item.label
                val groupKey = item.key
                Timber.d("AndroidAuto :: creating MediaItems for Group -> $groupLabel")
                if (groupContent != null) {
                    groupContent.forEach { groupItem ->
                        if (groupItem.type == "station") {
                            val itemOfGroupContent = stationsItemsWithChildMediaId[groupItem.key]
                            if (itemOfGroupContent != null) {
                                returnList.add(
                                    createAutoStationMediaItem(
                                        itemOfGroupContent,
                                        groupKey,
                                        groupItem.explicit,
                                        groupItem.completionStatus,
                                        groupLabel
                                    )
                                )
                            }
                        } else {
                            val mediaDescription = createMediaDescriptionItem(
                                groupItem, groupKey, groupItem.explicit, groupItem.completionStatus, groupLabel
                            )
                            // Only type "item" is playable. "subview" and any other type become
                            // browsable, because the inequality test already covers every type
                            // that is not "item".
                            returnList.add(
                                MediaBrowserCompat.MediaItem(
                                    mediaDescription,
                                    if ((groupItem.type == "subview") || (groupItem.type != "item")) {
                                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                                    } else {
                                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                                    }
                                )
                            )
                        }
                    }
                }
            } else {
                val mediaDescription = createMediaDescriptionItem(
                    item, parentId, item.explicit, item.completionStatus
                )
                returnList.add(
                    MediaBrowserCompat.MediaItem(
                        mediaDescription,
                        if ((item.type == "subview") || (item.type != "item")) {
                            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                        } else {
                            MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
                        }
                    )
                )
            }
        }

        return returnList
    }

    /**
     * A station found in stationsList takes the station path and uses the item's own explicit and
     * completion values. Everything else is built by MediaUtils, with explicit and completion
     * extras added on a copied bundle.
     */
    private fun createMedia3MediaItem(
        contentItem: AutoContentItem,
        parentId: String,
        isExplicit: Boolean? = null,
        completionStatus: String? = null,
        groupName: String? = null
    ): MediaItem {
        if (contentItem.type == "station") {
            val stationMediaItem = stationsList.associateBy { it.mediaId }[contentItem.key]
            if (stationMediaItem != null) {
                return createAutoStationMedia3MediaItem(
                    stationMediaItem, parentId, contentItem.explicit, contentItem.completionStatus, groupName
                )
            }
        }

        val mediaItem = MediaUtils.buildMediaItemForAuto(context, contentItem, parentId, groupName)

        val extras = Bundle(mediaItem.mediaMetadata.extras ?: Bundle())

        addExplicitAndCompletionStatusToMediaDescriptionExtras(
            extras, isExplicit, completionStatus, contentItem.key
        )

        return mediaItem.buildUpon().setMediaMetadata(
            mediaItem.mediaMetadata.buildUpon().setExtras(extras).build()
        ).build()
    }

    /**
     * A station found in the queue returns the description made by createAutoStationMediaItem; an
     * unknown station returns an empty description. Other items get their title from
     * shortLabelOrLabel, the sublabel as subtitle and description, and the audio URL in https:
     * form under the uri and both stream keys.
     */
    private fun createMediaDescriptionItem(
        contentItem: AutoContentItem,
        parentId: String,
        isExplicit: Boolean? = null,
        completionStatus: String? = null,
        groupName: String? = null
    ): MediaDescriptionCompat {
        if (contentItem.type == "station") {
            val stationMediaDescription =
                webRadioQueueItems.associateBy(MediaQueueItem::mediaId, MediaQueueItem::originalMediaDescription)[contentItem.key]
            if (stationMediaDescription != null) {
                val stationItem = createAutoStationMediaItem(
                    stationMediaDescription,
                    parentId,
                    contentItem.explicit,
                    contentItem.completionStatus,
                    groupName
                )
                return stationItem.description
            }
            return MediaDescriptionCompat.Builder().build()
        }

        val extras = Bundle()
        val mediaDescriptionBuilder = MediaDescriptionCompat.Builder().setMediaId(contentItem.key)
            .setTitle(contentItem.shortLabelOrLabel())
        if (!contentItem.sublabel.isNullOrEmpty()) {
            mediaDescriptionBuilder.setSubtitle(contentItem.sublabel)
            mediaDescriptionBuilder.setDescription(contentItem.sublabel)
        }
        // The icon uses the locally cached copy when its file exists and the remote URL otherwise.
        // If parsing or mapping throws, the item is left without an icon.
        if (!contentItem.image.isNullOrEmpty()) {
            try {
                val imageUri = AlbumArtContentProvider.mapUri(Uri.parse(contentItem.image), context)
                if (isImageCached(imageUri)) {
                    Timber.d("getImagePath true createMediaDescriptionItem ")
                    mediaDescriptionBuilder.setIconUri(imageUri)
                } else {
                    mediaDescriptionBuilder.setIconUri(Uri.parse(contentItem.image))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (!contentItem.audio.isNullOrEmpty()) {
            try {
                mediaDescriptionBuilder.setMediaUri(Uri.parse(contentItem.audio))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        extras.putString("source", "auto")
        extras.putString("parent", parentId)
        extras.putString("type", contentItem.type)
        extras.putString("uri", contentItem.audio?.replace("http:", "https:"))
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.lq_stream_url",
            contentItem.audio?.replace("http:", "https:")
        )
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.hq_stream_url",
            contentItem.audio?.replace("http:", "https:")
        )
        addExplicitAndCompletionStatusToMediaDescriptionExtras(
            extras, isExplicit, completionStatus, contentItem.key
        )

        groupName?.let {
            if (groupName.isNotEmpty()) {
                extras.putString(
                    "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT",
                    groupName
                )
            }
        }
        mediaDescriptionBuilder.setExtras(extras)

        return mediaDescriptionBuilder.build()
    }

    /**
     * For an episode or a news or traffic item at this position, posts a Podcast built from the
     * item's fields. It carries a fresh random UUID, and when the item lacks colours it falls back
     * to the app's primary colour resources. Any other item or position posts the non-podcast
     * event.
     */
    private fun updateCurrentAutoPodcastLiveData(autoPlaylistPos: Int) {
        if ((autoPlaylistPos >= 0 && autoPlaylistPos < autoPlaylist.size)) {
            val autoPlaylistItem = autoPlaylist[autoPlaylistPos]
            if ((autoPlaylistItem.isPodcastEpisode() || autoPlaylistItem.isNewsOrTrafficItem())) {
                _autoPodcastLiveData.postValue(
                    AutoPodcastEvent(
                        true, Podcast(
                            UUID.randomUUID().toString(),
                            autoPlaylistItem.key,
                            false,
                            autoPlaylistItem.playbackPosition,
                            autoPlaylistItem.sublabel ?: "",
                            autoPlaylistItem.label ?: "",
                            autoPlaylistItem.audio ?: "",
                            autoPlaylistItem.duration,
                            autoPlaylistItem.image ?: "",
                            autoPlaylistItem.sharetext ?: "",
                            autoPlaylistItem.landingpage ?: "",
                            autoPlaylistItem.color?.getOrNull(0)
                                ?: context.resources.getString(R.color.colorPrimary),
                            autoPlaylistItem.color?.getOrNull(1)
                                ?: context.resources.getString(R.color.colorPrimaryDark),
                            null,
                            context
                        ), autoPlaylist.toList()
                    )
                )
                return
            }
        }
        _autoPodcastLiveData.postValue(AutoPodcastEvent(false, null, listOf()))
    }

    /**
     * Only flips the flag; the playlist and the position stay unchanged.
     */
    override fun enableDisableAutoPlaylistMode(isAutoPlaylistMode: Boolean) {
        this.isAutoPlaylistMode = isAutoPlaylistMode
    }

    /**
     * Runs only outside car mode while auto mode is on. A current playable station becomes the
     * station queue position with its song data kept. Otherwise the playable and news items are
     * appended to the podcast list. Afterwards the auto position is set to -1, auto mode is turned
     * off and the playlist is cleared.
     */
    override fun clearAutoPlaylistMode(isCarMode: Boolean) {
        Timber.w("AndroidAuto :: clearAutoPlaylistMode - isUiCarMode? = $isCarMode & isAutoPlaylistMode? = $isAutoPlaylistMode")
        if (!isCarMode && isAutoPlaylistMode) {
            Timber.w("AndroidAuto :: Transferring AutoPlaylist Items to App Mode & clearAutoPlaylistMode")

            val currentItem = currentAutoQueueItem
            if (currentItem != null) {
                Timber.w("AndroidAuto :: Transferring AutoPlaylist currentItem key - ${currentItem.key}")
                if (currentItem.isPlayableStation()) {
                    val stationIndex =
                        webRadioQueueItems.indexOfFirst { currentItem.key == it.mediaId }
                    if (stationIndex >= 0) {
                        setCurrentQueuePositionAndRetainEventMetadata(stationIndex)
                    }
                } else {
                    val podcastItems =
                        autoPlaylist.filter { it.isPlayableItem() || it.isNewsOrTrafficItem() }
                            .map { autoPlaylistItem ->
                                Podcast(
                                    UUID.randomUUID().toString(),
                                    autoPlaylistItem.key,
                                    false,
                                    autoPlaylistItem.playbackPosition,
                                    autoPlaylistItem.sublabel ?: "",
                                    autoPlaylistItem.label ?: "",
                                    autoPlaylistItem.audio ?: "",
                                    autoPlaylistItem.duration,
                                    autoPlaylistItem.image ?: "",
                                    autoPlaylistItem.sharetext ?: "",
                                    autoPlaylistItem.landingpage ?: "",
                                    autoPlaylistItem.color?.getOrNull(0)
                                        ?: context.resources.getString(R.color.colorPrimary),
                                    autoPlaylistItem.color?.getOrNull(1)
                                        ?: context.resources.getString(R.color.colorPrimaryDark),
                                    null,
                                    context
                                )
                            }
                    val podcastIndex = podcastItems.indexOfFirst { currentItem.key == it.audioId }
                    Timber.d("AndroidAuto :: Transferring Auto Playlist Items - Current Pos :: $podcastIndex")
                    isPodcastMode = true
                    _podcasts.addAll(podcastItems)

                    // Points at the current item inside the appended block. For example, 3
                    // existing podcasts plus 4 appended, with the current item at 1, gives
                    // position 3 + 1 = 4.
                    _podcastPosition = _podcasts.size - podcastItems.size + podcastIndex

                    val podcastEvent = PodcastEvent(isPodcastMode, _podcastPosition, _podcasts.toList())

                    Timber.d("AndroidAuto :: Transferring Auto Playlist Items to App => Pos = ${_podcastPosition}, Size = ${_podcasts.size}")

                    _podcastEventLiveData.postValue(podcastEvent)
                }
            }
            setAutoPlaylistPosition(-1)
            isAutoPlaylistMode = false
            autoPlaylist.clear()
        }
    }

    /**
     * Replaces the playlist and turns auto mode on, but leaves autoPlaylistPosition as it was.
     */
    override fun setAutoPlaylistItems(contentList: List<AutoContentItem>) {
        Timber.d("AndroidAuto :: setAutoPlaylistItems - ${contentList.size}")
        this.isAutoPlaylistMode = true
        autoPlaylist.clear()
        autoPlaylist.addAll(contentList)
    }

    /**
     * Turns auto mode on even when the position is out of range and nothing is added.
     */
    override fun addAutoPlaylistItem(position: Int, contentItem: AutoContentItem) {
        Timber.d("AndroidAuto :: addAutoPlaylistItem - pos = $position")
        this.isAutoPlaylistMode = true
        if (position >= 0 && position <= autoPlaylist.size) {
            autoPlaylist.add(position, contentItem)
        }
    }

    override fun addAutoPlaylistItems(position: Int, itemList: List<AutoContentItem>) {
        Timber.d("AndroidAuto :: addAutoPlaylistItems(${itemList.size}) - pos = $position")
        this.isAutoPlaylistMode = true
        if (position >= 0 && position <= autoPlaylist.size) {
            autoPlaylist.addAll(position, itemList)
        }
    }

    /**
     * Only negative positions are filtered out here. The current position is not adjusted after
     * the removal.
     */
    override fun removeAutoPlaylistItem(position: Int) {
        Timber.d("AndroidAuto :: removeAutoPlaylistItem - pos = $position")
        if (position >= 0) {
            autoPlaylist.removeAt(position)
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    override fun getAutoPlaylistItems(): List<AutoContentItem> {
        return autoPlaylist
    }

    /**
     * Each queue id is the item's index in contentList. A station missing from the queue leaves a
     * gap: with three items and the middle one unknown, the ids are 0 and 2. Groups are not
     * expanded here.
     */
    override fun getMediaQueueForContentItems(
        contentList: List<AutoContentItem>, parentId: String
    ): List<MediaSessionCompat.QueueItem> {
        Timber.d("AndroidAuto :: getMediaQueueForContentItems - ${contentList.size}")
        if (contentList.isEmpty()) {
            return mutableListOf()
        }
        val returnList = mutableListOf<MediaSessionCompat.QueueItem>()
        val stationsItemsWithChildMediaId =
            webRadioQueueItems.associateBy(MediaQueueItem::mediaId, MediaQueueItem::originalMediaDescription)
        contentList.forEachIndexed { idx, item ->

            if (item.type == "station") {
                val stationMediaDescription = stationsItemsWithChildMediaId[item.key]
                if (stationMediaDescription != null) {
                    val mediaDescriptionItem = createAutoStationMediaItem(
                        stationMediaDescription,
                        parentId,
                        item.explicit,
                        item.completionStatus
                    )
                    returnList.add(
                        MediaSessionCompat.QueueItem(mediaDescriptionItem.description, idx.toLong())
                    )
                }
            } else {
                val mediaDescription = createMediaDescriptionItem(
                    item, parentId, item.explicit, item.completionStatus
                )
                returnList.add(
                    MediaSessionCompat.QueueItem(mediaDescription, idx.toLong())
                )
            }
        }

        return returnList
    }

    /**
     * Builds the queue from the whole auto playlist with an empty parent id.
     */
    override fun getMediaQueueForCurrentPlaylist(): List<MediaSessionCompat.QueueItem> {
        if (autoPlaylist.isEmpty()) {
            return listOf()
        }
        return getMediaQueueForContentItems(autoPlaylist, "")
    }

    /**
     * Copies the playlist before converting it. Stations are taken from stationsList and unknown
     * ones are skipped; groups are not expanded.
     */
    override fun getCurrentAutoPlaylistMediaItems(): List<MediaItem> {
        if (autoPlaylist.isEmpty()) {
            return emptyList()
        }
        val currentList = autoPlaylist.toMutableList()

        if (currentList.isEmpty()) {
            return mutableListOf()
        }
        val returnList = mutableListOf<MediaItem>()
        val stationsItemsWithChildMediaId = stationsList.associateBy { it.mediaId }
        currentList.forEach { item ->

            if (item.type == "station") {
                val stationMediaItem = stationsItemsWithChildMediaId[item.key]
                if (stationMediaItem != null) {
                    returnList.add(
                        createAutoStationMedia3MediaItem(
                            stationMediaItem, "", item.explicit, item.completionStatus
                        )
                    )
                }
            } else {
                returnList.add(
                    createMedia3MediaItem(
                        item, "", item.explicit, item.completionStatus
                    )
                )
            }
        }

        return returnList
    }

    /**
     * Builds compat metadata for one auto item. A null item or one with an empty key returns empty
     * metadata. Station items return the result of the parameterless getMediaMetadata call. Other
     * items use the label, the sublabel and a duration that falls back to the item's seconds; for
     * example, 0 with 45.0 gives 45000.
     */
    private fun getMediaMetadata(
        autoContentItem: AutoContentItem?, playbackDuration: Long
    ): MediaMetadataCompat {
        Timber.d("AndroidAuto :: getMediaMetadata - ${autoContentItem?.key}")
        if (autoContentItem == null || autoContentItem.key.isEmpty()) {
            return MediaMetadataCompat.Builder().build()
        }

        if (autoContentItem.type == "station") {
            val metaData = getMediaMetadata()
            if (metaData != null) {
                return metaData
            }
        }

        val metadataBuilder = MediaMetadataCompat.Builder()
        val inAppTitleText = autoContentItem.shortLabelOrLabel().ifNullOrEmpty(" ")
        val inAppSubtitleText = autoContentItem.sublabel.ifNullOrEmpty(" ")
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, inAppTitleText)
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, inAppTitleText)

        if (!autoContentItem.sublabel.isNullOrEmpty()) {
            metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, inAppSubtitleText)
            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, inAppSubtitleText
            )

            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, inAppSubtitleText
            )

            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, inAppSubtitleText
            )
        }

        if (playbackDuration <= 0 && autoContentItem.duration > 0) {
            metadataBuilder.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION, (autoContentItem.duration * 1000).toLong()
            )
        } else {
            metadataBuilder.putLong(
                MediaMetadataCompat.METADATA_KEY_DURATION, playbackDuration
            )
        }

        metadataBuilder.putString(
            MediaMetadataCompat.METADATA_KEY_MEDIA_ID, autoContentItem.key
        )

        // Points the artwork at the cached local copy when its file exists and at the remote URL
        // otherwise.
        if (autoContentItem.image != null) {
            var iconUri = AlbumArtContentProvider.mapUri(Uri.parse(autoContentItem.image), context)

            if (!isImageCached(iconUri)) {
                iconUri = Uri.parse(autoContentItem.image)
            }
            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, iconUri.toString()
            )

            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, iconUri.toString()
            )

            metadataBuilder.putString(
                MediaMetadataCompat.METADATA_KEY_ART_URI, iconUri.toString()
            )
        }
        return metadataBuilder.build()
    }

    /**
     * Treats an image as cached when a file with the URI's path exists under the app cache
     * directory.
     */
    private fun isImageCached(image: Uri): Boolean {
        val file = File(context.cacheDir, image.path)
        return file.exists()
    }
}
