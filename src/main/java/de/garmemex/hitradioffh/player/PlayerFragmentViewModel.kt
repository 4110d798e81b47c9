/*
 * Connects the player screen and its embedded web page to the media queue, station, menu, login,
 * alarm, bookmark, voting, tracking and Chromecast layers. Long-lived UI state sits in one
 * immutable ViewState held by a MediatorLiveData. Repository streams and UI callbacks each replace
 * it with a modified copy, and many changes keep the previous value in a matching last* field so
 * observers can compare old and new. One-shot results travel through viewEffect instead, including
 * the JSON answers to onJSGet* requests, each tagged with the promiseId it was asked with. Cast
 * methods read cookie and token from default shared preferences, build a klaxon JSON body for the
 * current mode (podcast, video or station) and hand it to ChromeCastManager, while control calls
 * first check connection and player state.
 */
package de.garmemex.hitradioffh.player

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.media3.common.MediaItem
import androidx.preference.PreferenceManager
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.json
import com.google.android.gms.cast.CastDevice
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsResponse
import de.garmemex.hitradioffh.audio.api.playlistEvent.Image
import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.AutoPodcastEvent
import de.garmemex.hitradioffh.audio.repository.EventMetadata
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.PodcastEvent
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.audio.repository.StationsUpdate
import de.garmemex.hitradioffh.audio.repository.Video
import de.garmemex.hitradioffh.audio.repository.VideoEvent
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerProgress
import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerState
import de.garmemex.hitradioffh.chromecast.ChromeCastState
import de.garmemex.hitradioffh.chromecast.MessageFromCastBookmark
import de.garmemex.hitradioffh.chromecast.MessageFromCastFinished
import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData
import de.garmemex.hitradioffh.chromecast.MessageFromCastMusicVote
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.api.TabItem
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.misc.Event
import de.garmemex.hitradioffh.player.extension.asShareIn
import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.voting.VotingApi
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.json.JSONObject
import timber.log.Timber

/**
 * loginRepository has no val, so it is only used while constructing (the init block subscribes to
 * it) and is not kept as a field.
 */
class PlayerFragmentViewModel(
    private val bookmarkApi: BookmarkApi,
    private val votingApi: VotingApi,
    loginRepository: LoginRepository,
    private val contextApplication: Application,
    private val alarmClockRepository: AlarmClockRepository,
    private val menuRepository: MenuRepository,
    private val mediaQueueRepository: MediaQueueRepository,
    private val trackingApi: TrackingApi,
    private val stationRepository: StationRepository,
    internal val chromeCastManager: ChromeCastManager,
    private val autoModeNewsApi: AutoTrafficNewsApi
) : ViewModel() {

    /**
     * Only assigned through .value, which must happen on the main thread; emitViewState is the one
     * place that uses postValue.
     */
    private val _viewState = MediatorLiveData<ViewState>()
    val viewState: LiveData<ViewState>
        get() = _viewState
    /**
     * Holds the last URL a loading indicator was announced for; onChangeWebView compares against
     * it before posting again.
     */
    private val _showLoadingProgress = MutableLiveData<String>()
    val showLoadingProgress: LiveData<String>
        get() = _showLoadingProgress
    private val _getNewsDataForAuto = MutableLiveData<List<AutoTrafficNewsResponse>>()
    val getNewsDataForAuto: LiveData<List<AutoTrafficNewsResponse>>
        get() = _getNewsDataForAuto
    /**
     * Carries no data: each post is just a signal, and several posts before the main thread runs
     * are delivered as one.
     */
    private val _sendEventToWeb = MutableLiveData<Unit>()
    val sendEventToWeb: LiveData<Unit>
        get() = _sendEventToWeb
    /**
     * These cast streams are exposed directly from ChromeCastManager, so every observer of this
     * ViewModel shares the manager's instances.
     */
    val chromeCastState: LiveData<ChromeCastState> =
        chromeCastManager.chromeCastState
    val castPlayerState: LiveData<ChromeCastPlayerState> =
        chromeCastManager.playerState
    val chromeCastPlayerProgress: LiveData<ChromeCastPlayerProgress> =
        chromeCastManager.chromeCastPlayerProgress
    val castBookmark: Flow<MessageFromCastBookmark> =
        chromeCastManager.castBookmark
            .asShareIn(viewModelScope)
    /**
     * LiveData.map runs the closure on the main thread and only while the result has an active
     * observer.
     */
    val metadataFromCast: LiveData<MessageFromCastMetaData?> =
        chromeCastManager.metadataFromCast
            .map(PlayerFragmentViewModelMetadataFromCastClosure)
    val mediaFinishedFromCast: LiveData<MessageFromCastFinished> =
        chromeCastManager.finishedStreamFromCast
            .map(PlayerFragmentViewModelMediaFinishedFromCastClosure)
    val musicVoteFromCast: Flow<MessageFromCastMusicVote> =
        chromeCastManager.musicVote
            .asShareIn(viewModelScope)
    val castVolume: LiveData<Double> = chromeCastManager.castVolumeChanged

    /**
     * Read once at construction, so later cast state changes are not reflected here; observe
     * chromeCastState for updates.
     */
    val initialChromeCastState = chromeCastState.value
    val timeUpdate = chromeCastManager.timeUpdate

    /**
     * Each getter returns the repository's LiveData itself; observers attach to it directly rather
     * than to a copy held here.
     */
    fun getPodcastPastMilliseconds(): LiveData<Int> {
        return mediaQueueRepository.getPodcastPastMillisecondsAsLiveData()
    }

    fun getVideoPastMilliseconds(): LiveData<Int> {
        return mediaQueueRepository.getVideoPastMillisecondsAsLiveData()
    }

    fun getSleepTimerSeconds(): LiveData<Int> {
        return mediaQueueRepository.getSleepTimerSecondsAsLiveData()
    }

    fun getPrerollCountdownSeconds(): LiveData<Int> {
        return mediaQueueRepository.getPrerollCountdownSecondsAsLiveData()
    }

    /**
     * A separate Job, so coroutines in mainScope are not children of viewModelScope;
     * Main.immediate runs a block at once when already on the main thread instead of re-posting
     * it.
     */
    private val castDeviceJob = Job()
    val mainScope = CoroutineScope(Dispatchers.Main.immediate + castDeviceJob)

    fun getStationsUpdate(): LiveData<StationsUpdate> = mediaQueueRepository.stationsUpdate

    /**
     * Only webViewUrl is required; everything else starts null, 0 or empty until a source or
     * callback fills it. Paired current/last fields let observers detect a transition, e.g.
     * playbackState changing from paused to playing.
     */
    data class ViewState(
        val currentStation: Station? = null,
        val lastStation: Station? = null,
        val stations: List<Station>? = null,
        val webViewUrl: String,
        val playbackState: PlaybackStateCompat? = null,
        val lastPlaybackState: PlaybackStateCompat? = null,
        val currentEventMetadata: EventMetadata? = null,
        val lastEventMetadata: EventMetadata? = null,
        val currentSongId: String? = null,
        val lastSongId: String? = null,
        val currentArtistImages: List<Image>? = null,
        val currentArtistImagePosition: Int = 0,
        val startKey : String? = null,
        val adsWizzAd: AdsWizzAd? = null,
        val podcastEvent: PodcastEvent? = null,
        val autoPodcastEvent: AutoPodcastEvent? = null,
        val videoEvent: VideoEvent? = null
    )

    fun getCurrentPodcast(): Podcast? {
        return mediaQueueRepository.getCurrentPodcast()
    }

    fun getAutoPodcastData(): LiveData<AutoPodcastEvent> =
        mediaQueueRepository.getAutoPodcastEventLiveData()

    fun getCurrentPodcasts(): List<Podcast> {
        return mediaQueueRepository.getCurrentPodcastList()
    }

    fun getCurrentPodcastPos(): Int {
        return mediaQueueRepository.getPodcastPosition()
    }

    /**
     * These getters read the current .value once and do not observe; they return null (or whatever
     * the repository holds) until the repository's LiveData has been set.
     */
    fun getEventMetadata(): EventMetadata? = mediaQueueRepository.eventMetadata.value

    fun getCurrentstation(): StationEntity? = mediaQueueRepository.currentStationAsLiveData.value

    fun getAllStations(): List<MediaItem> = mediaQueueRepository.stationsAsMediaItems

    fun getCurrentStationPosition(): Int = mediaQueueRepository.currentQueuePosition

    /**
     * Plain UI model of a station, received through onStationsReceived; it is distinct from
     * StationEntity, which is looked up separately.
     */
    data class Station(
        val key: String,
        val name: String,
        val logo: String,
        val launch: String,
        val playlist: String,
        val startColor: String,
        val endColor: String,
        val shareText: String,
        val mediaStreamUrl: String,
        val carModeColor: String
    )

    /**
     * Wrapped in Event so each effect is handled as a single occurrence rather than re-applied on
     * every observer re-attach.
     */
    private val _viewEffect = MutableLiveData<Event<ViewEffect>>()
    val viewEffect: LiveData<Event<ViewEffect>>
        get() = _viewEffect

    // Store the currently selected station
    private var currentStation : MutableLiveData<StationEntity?> = MutableLiveData()

    /**
     * The initial value must be set before any source is added, because every callback builds its
     * update with ?.copy and a null value would stay null.
     */
    init {
        val initialUrl = contextApplication.getString(R.string.app_launch_url)
        _viewState.value = ViewState(webViewUrl = initialUrl)
        // MediatorLiveData only listens to sources while it has an active observer, so none of
        // these callbacks run during construction; they start once the fragment observes
        // viewState.
        _viewState.addSource(mediaQueueRepository.eventMetadata) {
            val oldState = _viewState.value
            val oldEventMetadata = oldState?.currentEventMetadata
            // Shifts the previous current metadata into lastEventMetadata, so one update yields
            // both the old and the new song info.
            _viewState.value = _viewState.value?.copy(currentEventMetadata = it, lastEventMetadata = oldEventMetadata)
        }
        _viewState.addSource(mediaQueueRepository.prerollAd) {
            Timber.d("adsWizzAd update: $it")
            _viewState.value = _viewState.value?.copy(adsWizzAd = it)
        }

        // This source changes no ViewState field; it only stores the login result and asks the
        // view to redraw the bookmark icon.
        _viewState.addSource(loginRepository.liveData) {
            Timber.d(" _viewState.addSource(loginRepository.getLiveData update")
            loginResponse = it
            _viewEffect.postValue(Event(ViewEffect.RefreshBookmarkIcon))
        }

        _viewState.addSource(mediaQueueRepository.getPodcastEventLiveData()) {
            Timber.d("PodcastEvent (${it.hashCode()}) update: $it")
            _viewState.value = _viewState.value?.copy(podcastEvent = it)
        }

        _viewState.addSource(mediaQueueRepository.getAutoPodcastEventLiveData()) {
            Timber.d("AndroidAuto :: AutoPodcastEvent (${it.hashCode()}) - update :: $it ")
            _viewState.value = _viewState.value?.copy(autoPodcastEvent = it)
        }

        _viewState.addSource(mediaQueueRepository.getVideoEventLiveData()) {
            Timber.d("VideoEvent (${it.hashCode()}) update: $it")
            _viewState.value = _viewState.value?.copy(videoEvent = it)
        }
    }

    /**
     * Re-sends the unchanged state so observers run again; postValue delivers later on the main
     * thread and coalesces several quick calls into one.
     */
    fun emitViewState() {
        _viewState.postValue(_viewState.value)
    }

    fun getTabItems(context: Context): List<TabItem> {
        return menuRepository.getTabsConfig(context)
    }

    suspend fun loadTabsMenu(context: Context) {
        menuRepository.updateMenu(context)
    }

    fun onPodcastAppend(podcast: Podcast, index: Int) {
        mediaQueueRepository.insertPodcast(podcast, index)
    }

    /**
     * clearPodcast defaults to true and is passed unchanged to setPodcasts.
     */
    fun onPodcastPlaylist(podcasts: List<Podcast>, clearPodcast: Boolean = true) {
        mediaQueueRepository.setPodcasts(podcasts, clearPodcast)
    }

    fun onChangeCurrentPodcast(index: Int) {
        mediaQueueRepository.setPodcastPosition(index)
    }

    fun onPlayerMove(fromIndex: Int, toIndex: Int) {
        mediaQueueRepository.movePodcast(fromIndex, toIndex)
    }

    fun sendEventToWeb() {
        _sendEventToWeb.postValue(Unit)
    }

    fun onPlayerDelete(index: Int) {
        mediaQueueRepository.deletePodcast(index)
    }

    /**
     * cleanUpIndex defaults to -1 and is forwarded as is to deletePodcasts.
     */
    fun onPlayerDeleteWithType(type: AutoModeLabel, cleanUpIndex: Int = -1) {
        mediaQueueRepository.deletePodcasts(type, cleanUpIndex)
    }

    fun onPlayerPlayElement(index: Int, playbackPosition: Double) {
        mediaQueueRepository.playPodcast(index, playbackPosition)
    }

    fun onLeavePodcastMode() {
        mediaQueueRepository.leavePodcastMode()
    }

    fun setWebRadioWasPlaying(wasPlaying : Boolean) {
        mediaQueueRepository.webRadioWasPlaying = wasPlaying
    }

    fun onLeaveVideoMode() {
        mediaQueueRepository.leaveVideoMode()
    }

    fun onClearPodcastMode() {
        mediaQueueRepository.clearPodcasts()
    }

    fun resetViewStatePodcastEventAction() {
        mediaQueueRepository.resetPodcastEventAction()
    }

    fun resetViewStateVideoEventAction() {
        mediaQueueRepository.resetVideoEventAction()
    }

    /**
     * Suspends on the API call and may return null, which callers must handle.
     */
    suspend fun playTrafficNews(city: String): List<AutoTrafficNewsResponse>?  {
        return autoModeNewsApi.getTrafficNewsData(city)
    }

    /**
     * Runs in viewModelScope, so the station update is cancelled if the ViewModel is cleared
     * first.
     */
    fun onLoadRadioStations() {
        viewModelScope.launch{
            stationRepository.updateStations()
        }
    }

    /**
     * Returns null when either the update or its entity list is null; otherwise the repository
     * filters the entities.
     */
    fun getAutoStations(stationsUpdate: StationsUpdate?): List<StationEntity>? {
        return stationsUpdate?.stationEntities?.let { stationRepository.getAutoStations(it) }
    }

    fun setUserInteractionOccurred(isInteracted: Boolean) {
        mediaQueueRepository.isUserInteracted = isInteracted
    }

    fun onPlayerUpdate(podcast: Podcast, podcastPosition: Int) {
        mediaQueueRepository.updatePodcast(podcast, podcastPosition)
    }

    /* MediaQueueRepository exposure
    ______________________________________________________________________________________________*/

    // android auto
    fun clearAutoPlaylistMode(isAndroidAuto: Boolean) = mediaQueueRepository.clearAutoPlaylistMode(isAndroidAuto)

    /**
     * Android Auto state lives in the repository; these members only read or forward to it.
     */
    fun isAutoPlaylistMode(): Boolean = mediaQueueRepository.isAutoPlaylistMode

    fun getCurrentAutoQueueItem(): AutoContentItem? = mediaQueueRepository.currentAutoQueueItem

    // chromecast
    fun tellChromeCastToStopUpdateTime(stopUpdating: Boolean) {
        // Only forwards the flag to mediaQueueRepository.pageSelected.
        mediaQueueRepository.pageSelected(stopUpdating)
    }

    /**
     * Picks the payload by mode in a fixed order: podcast when isInPodcast is true, else video
     * when the repository is in video mode, else the current station. Each branch builds a klaxon
     * JsonObject via its closure and sends it with updateChromeCastMedia.
     */
    fun playChromeCastMedia(isInPodcast: Boolean, function: String) {
        viewModelScope.launch {
            // Both values come from default shared preferences; a missing cookie becomes an empty
            // string and a missing token stays null.
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApplication)
            val rtffhCookie: String =
                sharedPref.getString("rtffh_cookie", "") ?: ""
            var accessToken =
                sharedPref.getString("access_token", null)
            // Form URL encoding, so a token such as "a b/c" is sent as "a+b%2Fc".
            if (accessToken != null) accessToken = URLEncoder.encode(accessToken, "UTF-8")
            if (isInPodcast) {
                val podcastPosition = mediaQueueRepository.getPodcastPosition()
                // An unset podcast event gives an empty list, which leaves currentPodcast null
                // below.
                val podcasts = mediaQueueRepository.getPodcastEventLiveData().value?.podcasts ?: emptyList()
                // The Int is widened to Long because the later comparison uses equals on Any?, and
                // a boxed Integer 0 would never equal 0L.
                val pastMilliSeconds = AtomicReference<Any?>((getPodcastPastMilliseconds().value ?: 0).toLong())
                val currentPodcast = AtomicReference<Podcast?>()
                // An out-of-range position or an empty list leaves currentPodcast empty, and the
                // fallback below is then skipped.
                if (podcastPosition in podcasts.indices) {
                    currentPodcast.set(podcasts[podcastPosition])
                }
                // Only when no elapsed time is known does the podcast's own playbackPosition (in
                // seconds) set the start, e.g. 12.5 becomes 12500 ms.
                if (pastMilliSeconds.get() == 0L) {
                    currentPodcast.get()?.let { podcastEntity ->
                        pastMilliSeconds.set((podcastEntity.playbackPosition * 1000).toLong())
                    }
                }
                // Mutable holders passed to the closure, which receives them together with the
                // values above.
                val shouldPlay = AtomicReference<Boolean?>(false)
                val playbackPosition = AtomicReference<Double?>(0.0)
                val json: JsonObject = json(
                    PlayerFragmentViewModelPlayChromeCastMediaClosure1x1(
                        function, rtffhCookie, accessToken, podcasts, currentPodcast, playbackPosition,
                        pastMilliSeconds, shouldPlay
                    )
                )
                chromeCastManager.updateChromeCastMedia(json)
            } else if (mediaQueueRepository.isVideoMode) {
                // Video mode with no video event sends an empty list to the closure.
                val videoData =
                    mediaQueueRepository.getVideoEventLiveData().value?.video ?: emptyList()
                val json: JsonObject = json(
                    PlayerFragmentViewModelPlayChromeCastMediaClosure1x2(function, rtffhCookie, accessToken, videoData)
                )
                chromeCastManager.updateChromeCastMedia(json)
            } else {
                // Can be null when no station is selected; the closure receives it as is.
                val station = mediaQueueRepository.currentStationAsLiveData.value
                val json: JsonObject = json(
                    PlayerFragmentViewModelPlayChromeCastMediaClosure1x3(
                        rtffhCookie, accessToken, this@PlayerFragmentViewModel, station
                    )
                )
                chromeCastManager.updateChromeCastMedia(json)
            }
        }
    }

    /**
     * Parsing runs synchronously before the launch, so a malformed JSONObject throws to the caller
     * and nothing is sent to the cast device.
     */
    fun playChromeCastVideo(data: JSONObject) {
        mediaQueueRepository.setVideo(createVideoFromJson(data))
        viewModelScope.launch {
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(contextApplication)
            val rtffhCookie: String =
                sharedPref.getString("rtffh_cookie", "") ?: ""
            var accessToken =
                sharedPref.getString("access_token", null)
            if (accessToken != null) accessToken =
                URLEncoder.encode(accessToken, "UTF-8")
            val json: JsonObject = json(
                PlayerFragmentViewModelPlayChromeCastVideoJsonObjectClosure1x1(rtffhCookie, accessToken, data)
            )
            chromeCastManager.updateChromeCastMedia(json)

        }
    }

    /**
     * Does nothing unless the cast player reports PLAYING and the session is connected.
     */
    fun pauseChromeCastMedia() {
        if (castPlayerState.value?.state == PlayerState.PLAYING && chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.pauseChromeCastStream()
            }
        }
    }

    fun endCastSession() {
        viewModelScope.launch {
            chromeCastManager.endCastSession()
        }
    }

    fun addCastStateListener() {
        viewModelScope.launch {
            chromeCastManager.castStateListener()

        }
    }

    fun stopChromeCastMedia() {
        // Same guard as pause: it only acts while PLAYING and connected, and is otherwise a silent
        // no-op.
        if (castPlayerState.value?.state == PlayerState.PLAYING && chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.stopChromeCastStream()
            }
        }
    }

    /**
     * Needs only a connected session; the player state is not checked.
     */
    fun seekToCast(position: Long) {
        if (chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.seekToCast(position)
            }
        }
    }

    fun resumeChromeCastMedia() {
        // Resumes only from PAUSED; any other state or a missing session does nothing.
        if (castPlayerState.value?.state == PlayerState.PAUSED &&
            chromeCastState.value.isConnected()
        ) {
            viewModelScope.launch {
                chromeCastManager.resumeChromeCastStream()
            }
        }
    }

    fun messageToCastDevice(message: String) {
        // Messages are dropped without error when no session is connected.
        if (chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.sendMessageToCast(message)
            }
        }
    }

    // Resolves the cast device on the main scope and waits for it
    suspend fun getCastDevice(): CastDevice? {
        // Returns null immediately when not connected. Otherwise the closure runs on mainScope,
        // and the reference is read after await, so the result is whatever the block stored, or
        // null if it stored nothing.
        val castDevice = AtomicReference<CastDevice?>()
        return if (chromeCastState.value.isConnected()) {
            val job = mainScope.async(block = PlayerFragmentViewModelGetCastDeviceAwaitClosure(castDevice, this))
            job.await()
            castDevice.get()
        } else {
            null
        }
    }

    /**
     * Forwards the elapsed time; playChromeCastMedia later reads it back through
     * getPodcastPastMilliseconds.
     */
    fun updatePodcastPastMilliSec(miliSecondsUpdate: Int) {
        Timber.d("miliSecondsUpdate $miliSecondsUpdate")
        mediaQueueRepository.setPodcastPastMilliseconds(miliSecondsUpdate)
    }

    fun updateVideoPastMilliSec(miliSecondsUpdate: Int) {
        Timber.d("miliSecondsUpdate $miliSecondsUpdate")
        mediaQueueRepository.setVideoPastMilliseconds(miliSecondsUpdate)
    }

    fun deAttachCastListeners() {
        viewModelScope.launch {
            chromeCastManager.onDeAttachListeners()
        }
    }

    /**
     * A null key is ignored and leaves the queue position unchanged.
     */
    fun updateMediaQueue(stationKey: String?) {
        stationKey?.let { mediaQueueRepository.setCurrentQueuePositionAutoMode(it) }
    }

    /* View State
    ______________________________________________________________________________________________*/
    sealed class ViewEffect {
        /**
         * Each payload carries the promiseId it was requested with, plus a JSON string answering
         * that request.
         */
        data class GetAlertsPayload(val promiseId: String, val jsonResponse: String) : ViewEffect()
        data class GetChannelListPayload(val promiseId: String, val jsonResponse: String) : ViewEffect()
        data class GetTitleInfoPayload(val promiseId: String, val jsonResponse: String) : ViewEffect()
        object RefreshBookmarkIcon : ViewEffect()
        object RefreshCurrentWebPage : ViewEffect()
    }

    /**
     * Must run on the main thread, since it assigns LiveData values directly.
     */
    fun onChangeCurrentStation(stationKey: String) {
        Timber.d("onChangeCurrentStation: $stationKey")
        // Selecting the already current station changes nothing; comparison uses the stored
        // StationEntity, not the ViewState station.
        if (stationKey == currentStation.value?.key) {
            return
        }
        // A key missing from the latest update stores null, so calling again with that key is not
        // treated as a repeat.
        val stationEntity = mediaQueueRepository.stationsUpdate.value?.stationEntities?.find {
            it.key == stationKey
        }
        Timber.d("onChangeCurrentStation: stationKey $stationKey station $stationEntity")
        currentStation.value = stationEntity
        val oldStation = viewState.value?.currentStation
        // An unknown key falls back to the first station, e.g. key "C" with stations [A, B]
        // selects A; with no stations it is null.
        val newStation = viewState.value?.stations?.find { it.key == stationKey } ?: viewState.value?.stations?.getOrNull(0)
        Timber.d("onChangeCurrentStation: newStation.key ${newStation?.key}")
        // Clears adsWizzAd so a preroll ad from the previous station is not shown for the new one.
        _viewState.value = _viewState.value?.copy(currentStation = newStation, lastStation = oldStation, adsWizzAd = null)
    }

    fun onRefreshWebPage() {
        _viewEffect.postValue(Event(ViewEffect.RefreshCurrentWebPage))
    }

    fun onVoteRequest(
        action: String,
        songMasterId: String,
        songId: String,
        onVote: () -> Unit = PlayerFragmentViewModelOnVoteRequestClosure
    ) {
        // Without a current station an empty key is sent; checkAlreadyVoted is always false here.
        votingApi.requestVote(action, songMasterId, songId, currentStation.value?.key ?: "",
            checkAlreadyVoted = false, onVote)
    }

    /**
     * pos defaults to -1 and is passed unchanged to the repository inside viewModelScope.
     */
    fun onSendDataToFfhApi(pos: Int = -1) {
        Timber.d("sendDataToFfhApi -> tracking/audio.json :: $pos")
        viewModelScope.launch {
            mediaQueueRepository.sendDataToFfhApi(pos)
        }
    }

    /**
     * Read from preferences on every access, not cached; the framework and androidx
     * PreferenceManager both open the same default preferences file.
     */
    val rtffhCookie: String get() =
        android.preference.PreferenceManager.getDefaultSharedPreferences(contextApplication)
            .getString("rtffh_cookie", "")!!

    val listenerId: String get() =
        android.preference.PreferenceManager.getDefaultSharedPreferences(contextApplication)
            .getString("listener_id", "")!!

    /**
     * The tracking call runs only when both station key and song id are non-blank; any Throwable
     * is logged and not rethrown.
     */
    fun onShareCurrentSong() {
        Timber.d("onShareCurrentSong: called")
        viewModelScope.launch {
            try {
                Timber.d("onShareCurrentSong: launching tracking")
                val stationKey = viewState.value?.currentStation?.key
                val songId = viewState.value?.currentEventMetadata?.playlistEventResponse?.current?.dminfos?.id
                if (!songId.isNullOrBlank() && !stationKey.isNullOrBlank()) {
                    trackingApi.sendShare(stationKey = stationKey, songId = songId)
                }
            } catch (e: Throwable) {
                Timber.d(e)
            }
        }
    }

    /**
     * Synchronous query answered by bookmarkApi; onBookmark below does its work in viewModelScope.
     */
    fun isBookmarked(songId: String, songMasterId: String): Boolean =
        bookmarkApi.isBookmarked(songId, songMasterId)

    fun onBookmark(songId: String, songMasterId: String) {
        viewModelScope.launch {
            bookmarkApi.onBookmark(songId, songMasterId, false)
        }
    }

    /**
     * History is stored in the repository so it outlives this ViewModel's own state.
     */
    fun saveWebViewHistory(historyBundle: Bundle) {
        mediaQueueRepository.saveWebViewHistory(historyBundle)
    }

    fun getWebViewHistory() = mediaQueueRepository.getWebViewHistory()

    fun clearWebViewHistory() {
        mediaQueueRepository.clearWebViewHistory()
    }

    fun onChangeWebView(url: String) {
        Timber.d("WebViewURL - onChangeWebView: $url")
        // A case-insensitive match with the last posted URL skips the post; a null current value
        // never matches. Because postValue applies later, two quick calls with the same URL can
        // both post.
        if (!_showLoadingProgress.value.equals(url, true)) _showLoadingProgress.postValue(url)
        // Must run on the main thread; the menu handlers below call it from viewModelScope, which
        // dispatches on Main.
        _viewState.value = _viewState.value?.copy(webViewUrl = url)
    }

    /**
     * Keeps the previous playbackState in lastPlaybackState so observers can tell which transition
     * happened.
     */
    fun onPlaybackStateChanged(playbackState: PlaybackStateCompat?) {
        _viewState.value = _viewState.value?.copy(
            playbackState = playbackState,
            lastPlaybackState = viewState.value?.playbackState
        )
    }

    fun onStationsReceived(receivedStations: List<Station>, station: Station?) {
        Timber.d("onStationsReceived: size = ${receivedStations.size}")
        Timber.d("onStationsReceived: queueId ${station?.key}")
        val oldStation = viewState.value?.currentStation
        // A null station falls back to the first received one, so an empty list with no station
        // throws IndexOutOfBoundsException.
        _viewState.value = _viewState.value?.copy(
            currentStation = station ?: receivedStations[0],
            lastStation = oldStation,
            stations = receivedStations
        )
    }

    /**
     * Reads alarms off the caller's stack and answers with a GetAlertsPayload tagged with the same
     * promiseId.
     */
    fun onJSGetAlerts(promiseId: String) {
        viewModelScope.launch {
            val alerts = alarmClockRepository.getAlarmClocksAsJSON()
            _viewEffect.postValue(Event(ViewEffect.GetAlertsPayload(promiseId, alerts)))
        }
    }

    /**
     * The listener is held by the repository; removePlayerEventListener clears it.
     */
    fun setPlayerEventListener(playerEventListener: PlayerFragment.PlayerEventListener) {
        mediaQueueRepository.setPlayerEventListener(playerEventListener)
    }

    fun removePlayerEventListener() {
        mediaQueueRepository.removePlayerEventListener()
    }

    /**
     * The player event methods below only forward to the repository; createDataJsonForPlayerEvent
     * returns the repository's JSON string unchanged.
     */
    fun onPlayerStartEvent() {
        mediaQueueRepository.onPlayerStartEvent()
    }

    fun onPlayerStopEvent() {
        mediaQueueRepository.onPlayerStopEvent()
    }

    fun onPlayerScrubEvent() {
        mediaQueueRepository.onPlayerScrubEvent()
    }

    fun onPlayerSkipForwardEvent() {
        mediaQueueRepository.onPlayerSkipForwardEvent()
    }

    fun onPlayerSkipBackwardEvent() {
        mediaQueueRepository.onPlayerSkipBackwardEvent()
    }

    fun onPlayerSwipeForwardEvent() {
        mediaQueueRepository.onPlayerSwipeForwardEvent()
    }

    fun onPlayerSwipeBackwardEvent() {
        mediaQueueRepository.onPlayerSwipeBackwardEvent()
    }

    fun createDataJsonForPlayerEvent(eventType: String): String {
        return mediaQueueRepository.createDataJsonForPlayerEvent(eventType)
    }

    /* JS getChannelList
    ______________________________________________________________________________________________*/
    fun onJSGetChannelList(promiseId: String) {
        viewModelScope.launch {

            // A snapshot of the stations at launch time, not observed.
            val stations = mediaQueueRepository.stationsAsLiveData.value
            val consentString = android.preference.PreferenceManager.getDefaultSharedPreferences(contextApplication)
                .getString("IABTCF_TCString", "") as String
            // Null or empty stations answer with "[]", so the web side always gets a reply for its
            // promiseId.
            if (stations != null && stations.isNotEmpty()) {
                val channelList: JsonArray<*> = json(
                    PlayerFragmentViewModelOnJSGetChannelListJsonStationsClosure1x1(
                        stations, this@PlayerFragmentViewModel, consentString
                    )
                )
                val payload = channelList.toJsonString()
                _viewEffect.postValue(Event(ViewEffect.GetChannelListPayload(promiseId, payload)))
            } else {
                _viewEffect.postValue(Event(ViewEffect.GetChannelListPayload(promiseId, "[]")))
            }
        }
    }

    /* JS getTitleInfo
    ______________________________________________________________________________________________*/
    fun onJSGetTitleInfo(promiseId: String) {
        viewModelScope.launch {
            // Reads the metadata once, so a later song change does not affect this reply.
            val metadata = _viewState.value?.currentEventMetadata
            val dmInfos = metadata?.playlistEventResponse?.current?.dminfos

            // Missing dminfos answers with "{}" and ends the coroutine.
            if (dmInfos == null) {
                _viewEffect.postValue(Event(ViewEffect.GetTitleInfoPayload(promiseId, "{}")))
                return@launch
            }
            val playlistEventResponse = metadata?.playlistEventResponse
            val titleInfo: JsonObject = json(PlayerFragmentViewModelOnJSGetTitleInfoTitleInfoClosure1x1(playlistEventResponse))
            val data = titleInfo.toJsonString()
            _viewEffect.postValue(Event(ViewEffect.GetTitleInfoPayload(promiseId, data)))
        }
    }

    /* UI events
    ______________________________________________________________________________________________*/
    fun onStationChooserSelected() {
        viewModelScope.launch {
            // Each menu handler resolves a URL for a fixed menu key and falls back to the home
            // page URL when none is configured.
            val url = menuRepository.getUrlForMenuKey("webradiolist")
                ?: contextApplication.getString(R.string.home_page_url)
            onChangeWebView(url)
        }
    }

    /**
     * A null podcast URL falls back to the home page URL.
     */
    fun onPodcastPageSelected(urlPodcast: String?) {
        val url = urlPodcast ?: contextApplication.getString(R.string.home_page_url)
        onChangeWebView(url)
    }

    fun onRegionSelectSelected() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("regionselect")
                ?: contextApplication.getString(R.string.home_page_url)
            onChangeWebView(url)
        }
    }

    fun onPlaylistSelected() {
        viewModelScope.launch {
            val currentStation = _viewState.value?.currentStation
            // The station's playlist wins over the menu entry; only a null playlist falls back, so
            // a blank one goes straight to the home page.
            val url = currentStation?.playlist
                ?: menuRepository.getUrlForMenuKey("playlist")
            if (url.isNullOrBlank()) {
                onChangeWebView(contextApplication.getString(R.string.home_page_url))
            } else {
                onChangeWebView(url)
            }
        }
    }

    fun onBookmarksSelected() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("bookmarks")
                ?: contextApplication.getString(R.string.home_page_url)
            onChangeWebView(url)
        }
    }

    fun onWebPushSettings() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("pushsettings")
                ?: contextApplication.getString(R.string.home_page_url)
            onChangeWebView(url)
        }
    }

    fun onWebPlayerSettings() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("playersettings")
                ?: contextApplication.getString(R.string.home_page_url)
            onChangeWebView(url)
        }
    }

    /**
     * Stores the previous song id in lastSongId so observers can detect a song change.
     */
    fun onNewSongPlayed(songId: String?) {
        val oldSongId = _viewState.value?.currentSongId
        _viewState.value = _viewState.value?.copy(currentSongId = songId, lastSongId = oldSongId)
    }

    fun onChangeCurrentArtistImages(artistImages: List<Image>?) {
        _viewState.value = _viewState.value?.copy(currentArtistImages = artistImages)
    }

    /**
     * Only records the index; it is not checked against currentArtistImages.
     */
    fun onChangeCurrentArtistImagePosition(position: Int) {
        _viewState.value = _viewState.value?.copy(currentArtistImagePosition = position)
    }

    /**
     * Set from the login source in the init block; null until that source first delivers.
     */
    var loginResponse: LoginResponse? = null
    private var lastLaunchUrl: String? = null
    private var shouldIgnoreLaunchUrl = false
    private var additionalBookmarks: MutableList<String> = mutableListOf()
    private var removedBookmarks: MutableList<String> = mutableListOf()

    /**
     * Reads the nested "video" object; artist, title, sound, image, sharetext, landingpage and
     * color are required and throw JSONException if missing, while audioId, isPlaying and duration
     * fall back to defaults.
     */
    private fun createVideoFromJson(jsonData: JSONObject): List<Video> {
        val videoList = mutableListOf<Video>()
        val audioId = jsonData.getJSONObject("video").optString("audioId")
        val isPlaying = jsonData.getJSONObject("video").optBoolean("isPlaying", false)
        val currentPlaybackPosition = jsonData.getJSONObject("video").optDouble("currentPlaybackPosition", 0.0)
        val artist = jsonData.getJSONObject("video").getString("artist")
        val title = jsonData.getJSONObject("video").getString("title")
        val sound = jsonData.getJSONObject("video").getString("sound")
        val duration = jsonData.getJSONObject("video").optDouble("duration", 0.0)
        val image = jsonData.getJSONObject("video").getString("image")
        val sharetext = jsonData.getJSONObject("video").getString("sharetext")
        val landingpage = jsonData.getJSONObject("video").getString("landingpage")
        // The color array needs at least two entries: index 0 is the start color and index 1 the
        // end color.
        val color = jsonData.getJSONObject("video").getJSONArray("color")
        val startColor = color.getString(0)
        val endColor = color.getString(1)

        videoList.add(
            Video(
                audioId = audioId,
                isPlaying = isPlaying,
                artist = artist,
                sound = sound,
                durationInSeconds = duration,
                title = title,
                image = image,
                sharetext = sharetext,
                landingpage = landingpage,
                startColor = startColor,
                endColor = endColor
            )
        )
        // Always a one-element list built from the single video object.
        return videoList
    }

}
