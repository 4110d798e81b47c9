package de.garmemex.hitradioffh.audio.repository

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.lifecycle.LiveData
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.beust.klaxon.JsonObject

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.auto.AutoRootTab
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.player.PlayerFragment

/**
 * One contract for station, podcast, video and auto-playlist playback state. The LiveData members
 * are read-only views, so state changes go through the setters and var properties.
 */
interface MediaQueueRepository {
    fun setPlayerEventListener(playerEventListener: PlayerFragment.PlayerEventListener)
    fun init()

    /**
     * Set/Update the StationEntity list.
     * Calling this method will reset the current list of stations and will
     * try to auto generate a valid station as the new initialValue (which will also be set).
     * The logic to auto generate this new initialValue is as follows:
     * <br>- If [startStationKey] is set and the key is a valid key for one of the stations of the new list, it will be used
     * <br>- Otherwise the first valid station of the list will be used (a valid station is a stationKey with a non empty name, a non empty stream url)
     * <br>- Worst case is that no station has a valid [StationEntity.streamUrl] and the Aac 128 (which should be valid for all ffh stations) will be used
     * @param stations the raw StationEntity item list received from web or some other source
     * @param stationPlaylistMap a Map&lt;StationKey:String, StationName:String&gt; - is used to create the auto mode items on ffh api
     * @param startStationKey a valid stationKey or null, if set that should be the initial value for the new list
     */
    fun setFromStationEntities(stations: List<StationEntity>, stationPlaylistMap: Map<String, String>, startStationKey: String? = null)
    /**
     * Exposed as read-only LiveData, so observers cannot post values through it.
     */
    fun getSleepTimerSecondsAsLiveData(): LiveData<Int>
    var sleepTimerSeconds: Int
    fun resetVideoEventAction()
    fun resetEventMetadata()
    fun getMediaDescriptionListWithOriginalDescription(): List<MediaDescriptionCompat>
    fun updateMediaDescriptionForAutoStation(autoPlaylistPos: Int, playlistEventResponse: PlaylistEventResponse?)
    fun revertCurrentMediaDescription()
    fun updateWebStationsModeCurrentQueuePosition()
    fun addAutoPlaylistItem(position: Int, contentItem: AutoContentItem)
    fun removeAutoPlaylistItem(position: Int)

    fun getVideoEventLiveData(): LiveData<VideoEvent>

    /**
     * The no-argument form returns a Media3 MediaItem, while the overload taking shouldPlay
     * returns a key and JSON pair. The two are not interchangeable.
     */
    fun getCurrentMediaItem(): MediaItem

    fun getAutoPlaylistItems(): List<AutoContentItem>
    fun setAutoPlaylistItems(contentList: List<AutoContentItem>)
    var currentAutoQueueItem: AutoContentItem?

    fun setAutoPlaylistPosition(position: Int)

    fun setCurrentQueuePositionAutoMode(stationKey: String)
    fun getAutoPlaylistPosition(): Int
    var isAutoPlaylistMode: Boolean
    /**
     * contentList may be null, but the return type is a non-null list. A null input must therefore
     * yield an empty list, not null.
     */
    fun getMediaItemsForAutoChildren(
        contentList: List<AutoContentItem>?,
        parentId: String
    ): List<MediaItem>

    fun enableDisableAutoPlaylistMode(isAutoPlaylistMode: Boolean)
    fun addAutoPlaylistItems(position: Int, itemList: List<AutoContentItem>)

    val stationKeys: List<String>

    /**
     * Here only one type of stations must be returned and that has to be the same as [AutoModeLabel.STANDARD_RADIOS]
     */
    fun getMediaItemsForAutoRootTabs(rootTabsList: List<AutoRootTab>): List<MediaBrowserCompat.MediaItem>

    /**
     * Method is called from within [MediaBrowserCompat.MediaBrowserServiceCompat.onLoadChildren] which itself
     * assures that the [MediaDescriptionCompat] is properly set (it's a lambda sending a value to `Androids` mediaBrowser).
     * Implementers of this method must perform a **non-blocking** operation to produce the final result for [MediaDescriptionCompat].
     *
     * @param parentId should include both [AutoContentType] and the [AutoFilter].
     * As each child entry here will likely be a playlist of type [AutoFilter.PLAYLIST_MIX] its [MediaDescriptionCompat]
     * will have to contain [androidx.media2.MediaMetadata.METADATA_KEY_MEDIA_ID] which must be built by combining
     * the current [parentId] and the [AutoContentItem.id].
     *
     * @return must return a [List] of type [MediaBrowserCompat.MediaItem]
     * (this could be a non empty list or null if no [MediaDescriptionCompat] should be send back to Androids mediaBrowser).
     */
    fun getMediaItemsForContentChildren(
        contentList: List<AutoContentItem>?,
        parentId: String
    ): List<MediaBrowserCompat.MediaItem>

    /**
     * Unlike the two content-children methods, contentList here is non-null, so callers must
     * resolve a missing list before calling.
     */
    fun getMediaQueueForContentItems(
        contentList: List<AutoContentItem>,
        parentId: String
    ): List<MediaSessionCompat.QueueItem>

    fun getCurrentAutoPlaylistMediaItems(): List<MediaItem>

    /**
     * Unlike stationsAsMediaItems and getCurrentMediaItem, this uses the browser-compat MediaItem.
     * It is written fully qualified because the imported MediaItem is the Media3 type.
     */
    val mediaItems: List<MediaBrowserCompat.MediaItem>

    fun createDataJsonForPlayerEvent(eventType: String): String

    fun createMessageForPlayerPlayElement(id: Long): String
    fun createMessageForSkipItem(direction: String): String
    val stationsAsMediaItems: List<MediaItem>
    /**
     * Both station streams are observe-only. setFromStationEntities is the entry that replaces the
     * station list and picks the initial station.
     */
    val stationsUpdate: LiveData<StationsUpdate>
    val stationsAsLiveData: LiveData<List<StationEntity>>

    /**
     *
     * @param stationKey may contain a null value
     * @return the index of the stored key
     */
    fun getQueuePositionForStationKey(stationKey: String?): Int?

    fun getCurrentMediaItem(shouldPlay: Boolean): Pair<String, JsonObject>
    val eventMetadata: LiveData<EventMetadata>

    fun getMediaDescriptionList(): List<MediaDescriptionCompat>

    /**
     * **IMPORTANT**: This method will create new [MediaMetadataCompat] objects and MUST be kept that way.
     * We rely on receiving new objects to be able to ensure that we always get updates on each new song
     *
     * @return List of type [QueueItem]
     */
    fun getMediaQueueForCurrentPlaylist(): List<MediaSessionCompat.QueueItem>
    fun updateMediaDescription(position: Int, playlistEventResponse: PlaylistEventResponse?)
    fun getCurrentMediaDescription(): MediaDescriptionCompat
    fun getTemporaryCompletionStatus(audioId: String): PodcastCompletionState

    /**
     * **IMPORTANT**: This method must not run on the main thread (has to be used from within a suspend fun)
     * @param pos needs to contain the current playback position in seconds
     * @param duration is optional and may contain the total audio duration
     */
    suspend fun sendDataToFfhApi(pos: Int = -1, duration: Long = -1L)

    /**
     * **IMPORTANT**: This method must not run on the main thread (has to be used from within a suspend fun)
     * @param audioId must contain a non null value and must be one of [AutoModeLabel] or a [AutoContentItem.id]
     * @param pos needs to contain the current playback position in seconds
     * @param duration is optional and may contain the total audio duration
     */
    suspend fun sendAutoPlaybackPositionToFFH(audioId: String, pos: Int = -1, duration: Long = -1L)
    /**
     * A default on an interface method binds every implementation, because overrides cannot
     * declare their own. Callers that omit playbackDuration therefore always pass -1.
     */
    fun getCurrentMedia3MediaMetadata(playbackDuration: Long = -1): MediaMetadata

    fun onPlayerStartEvent()
    fun onPlayerStopEvent()
    fun onPlayerPositionEvent()
    fun onPlayerScrubEvent()
    fun onPlayerSkipForwardEvent()
    fun onPlayerSkipBackwardEvent()
    fun onPlayerSwipeForwardEvent()
    fun onPlayerSwipeBackwardEvent()
    fun onPlayerTitleChangedEvent()
    /**
     * Takes no listener argument, so it clears whatever setPlayerEventListener stored rather than
     * a chosen listener.
     */
    fun removePlayerEventListener()
    fun setVideo(videos: List<Video>)
    /**
     * Podcast and video progress are held as Int milliseconds. An Int tops out at 2,147,483,647
     * ms, about 24.8 days.
     */
    fun getPodcastPastMilliseconds(): Int
    fun getVideoPastMilliseconds(): Int
    fun setVideoPastMilliseconds(pastMilliseconds: Int)
    fun setPodcastPastMilliseconds(pastMilliseconds: Int)
    fun resetPodcastPastSeconds()
    val currentStationAsLiveData: LiveData<StationEntity>
    fun getPodcastPastMillisecondsAsLiveData(): LiveData<Int>
    fun getVideoPastMillisecondsAsLiveData(): LiveData<Int>
    fun getPodcastEventLiveData(): LiveData<PodcastEvent>
    fun getAutoPodcastEventLiveData(): LiveData<AutoPodcastEvent>
    fun resetPodcastEventAction()
    /**
     * Nullable, so every reader has to handle the case where no ad is held.
     */
    var adsWizzAd: AdsWizzAd?
    val currentQueueItem: MediaQueueItem?
    fun saveWebViewHistory(historyBundle: Bundle)
    fun clearWebViewHistory()
    fun getWebViewHistory(): Bundle
    fun clearPodcasts()
    fun setPodcasts(podcasts: List<Podcast>, clearPodcast: Boolean)
    var isPodcastMode: Boolean

    val webRadiosList: List<MediaQueueItem>

    var currentQueuePosition: Int
    fun clearAutoPlaylistMode(isCarMode: Boolean)
    fun getCurrentPodcast(): Podcast?
    var isUserInteracted: Boolean
    fun getCurrentPodcastList(): List<Podcast>
    var prerollCountDownSeconds: Int
    fun getPrerollCountdownSecondsAsLiveData(): LiveData<Int>
    var doNotShowPrerollAd: Boolean
    val prerollAd: LiveData<AdsWizzAd>
    fun setLockScreenImage(imageBitmap: Bitmap?)
    fun getMediaMetaDataFromCastStation(): MediaMetadataCompat
    fun getMetaDataFromCastVideo(): MediaMetadataCompat?
    fun isPageSelecetd(): Boolean
    fun pageSelected(pageSelected: Boolean)
    fun deletePodcast(index: Int)
    fun deletePodcasts(type: AutoModeLabel, cleanUpIndex: Int)
    var isVideoMode: Boolean
    var playbackState: Int?
    fun getStationQueueItem(stationKey: String):MediaQueueItem?
    fun setReallyPlaying(reallyPlaying: Boolean)

    fun isReallyPlaying(): Boolean
    /**
     * retainEventMetadata defaults to false for every implementation, since an override cannot
     * change an interface default.
     */
    fun playStation(stationKey:String?, retainEventMetadata:Boolean = false)
     fun setPodcastPosition(podcastPosition: Int)
     fun getPodcastPosition(): Int
    fun movePodcast(fromIndex:Int, toIndex:Int)
     fun playPodcast(index:Int, playbackPosition: Double)
     fun leavePodcastMode()
     fun leaveVideoMode()
    fun hasCoverBitmapForCurrentPodcast(): Boolean
    var webRadioWasPlaying: Boolean
    fun getMediaDescription(position:Int): MediaDescriptionCompat
    /**
     * Same rule as getCurrentMedia3MediaMetadata: omitting playbackDuration always passes -1,
     * whatever the implementation.
     */
    fun getMediaMetadata(playbackDuration: Long = -1): MediaMetadataCompat

    fun setCoverImageForCurrentPodcast(coverImage: Bitmap?)
    /**
     * These take seconds as Double, unlike the Int millisecond accessors above, so convert when
     * passing values between them.
     */
    fun updatePodcastContentDuration(seconds:Double)
    fun updateCurrentPodcastPlaybackPosition(seconds: Double)

    fun setCurrentQueuePositionAndRetainEventMetadata(position: Int)

    fun insertPodcast(podcast: Podcast, index: Int)
    fun updatePodcast(podcast: Podcast, index: Int)
}

/** extra MediaMetadata property keys */
const val METADATA_IS_PODCAST = "de.boostix.app.android.radio.harmonyfm.is_podcast"
/**
 * These keys go into metadata extras read by media clients, which look them up by exact string, so
 * renaming one silently drops that value on the reading side. Like METADATA_IS_PODCAST above, they
 * carry a dotted prefix that keeps them apart from the standard "android.media.metadata." keys.
 */
const val METADATA_SONG_ID = "de.boostix.app.android.radio.harmonyfm.song_id"
const val METADATA_SONG_MASTER_ID = "de.boostix.app.android.radio.harmonyfm.song_master_id"
const val METADATA_SHARETEXT = "de.boostix.app.android.radio.harmonyfm.sharetext"
const val METADATA_LANDING_PAGE = "de.boostix.app.android.radio.harmonyfm.landing_page"
const val METADATA_LOGO_URL = "de.boostix.app.android.radio.harmonyfm.logo_url"
const val METADATA_HQ_STREAM_URL = "de.boostix.app.android.radio.harmonyfm.hq_stream_url"
const val METADATA_LQ_STREAM_URL = "de.boostix.app.android.radio.harmonyfm.lq_stream_url"
const val METADATA_PLAYLIST_URL = "de.boostix.app.android.radio.harmonyfm.playlist_url"
const val METADATA_START_COLOR = "de.boostix.app.android.radio.harmonyfm.start_color"
const val METADATA_END_COLOR = "de.boostix.app.android.radio.harmonyfm.end_color"
const val METADATA_CAR_MODE_COLOR = "de.boostix.app.android.radio.harmonyfm.car_mode_color"
const val METADATA_LAUNCH_URL = "de.boostix.app.android.radio.harmonyfm.launch_url"
