/*
 * Bridges the app's playback layer and a Cast receiver: it loads, pauses, resumes, stops and seeks
 * media through the current session's RemoteMediaClient, and republishes session, player,
 * progress, volume and custom-channel events as LiveData. The constructor registers the class for
 * session events. When a session starts or media is loaded it attaches progress, status, cast and
 * message listeners, and it detaches them when the session ends or the caller asks. Most Cast
 * callbacks use postValue, so values reach observers later on the main thread. Custom messages are
 * parsed by their type field, and most are forwarded only while the state reads as connected.
 */
package de.garmemex.hitradioffh.chromecast.impl

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.media.MediaControlIntent.CATEGORY_REMOTE_PLAYBACK
import androidx.mediarouter.media.MediaRouteSelector

import com.beust.klaxon.JsonObject
import com.google.android.gms.cast.ApplicationMetadata
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.CastDevice
import com.google.android.gms.cast.MediaError
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.CastState
import com.google.android.gms.cast.framework.CastStateListener
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage

import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.chromecast.BaseMessageCast
import de.garmemex.hitradioffh.chromecast.CastResult
import de.garmemex.hitradioffh.chromecast.CastType
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerProgress
import de.garmemex.hitradioffh.chromecast.ChromeCastPlayerState
import de.garmemex.hitradioffh.chromecast.ChromeCastState
import de.garmemex.hitradioffh.chromecast.MessageFromCastBookmark
import de.garmemex.hitradioffh.chromecast.MessageFromCastFinished
import de.garmemex.hitradioffh.chromecast.MessageFromCastMetaData
import de.garmemex.hitradioffh.chromecast.MessageFromCastMusicVote
import de.garmemex.hitradioffh.chromecast.MessageFromCastTimeUpdate
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.chromecast.loadMedia
import de.garmemex.hitradioffh.chromecast.mapMediaStatusToPlayerState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject
import org.koin.core.KoinComponent
import org.koin.core.inject

import timber.log.Timber

/**
 * Acts as the Cast listener, session listener, progress listener and cast-state listener at once,
 * so the same instance is what gets registered and later removed in every add/remove pair below.
 */
class ChromeCastManagerImpl(private val chromeCastContext: CastContext) : Cast.Listener(),
    ChromeCastManager, SessionManagerListener<CastSession>,
    RemoteMediaClient.ProgressListener,
    CastStateListener,
    KoinComponent {
    /**
     * Resolved lazily through Koin on first access; it is only read for time-update messages, to
     * decide whether and how they are forwarded.
     */
    private val mediaQueueRepository: MediaQueueRepository by inject()

    private val _chromeCastState = MutableLiveData<ChromeCastState>()
    /**
     * Built once from the private source, so every observer shares a stream that drops repeated
     * equal states, such as two AVAILABLE posts in a row.
     */
    override val chromeCastState: LiveData<ChromeCastState> =
        _chromeCastState.distinctUntilChanged()

    private val _metadataFromCast = MutableLiveData<MessageFromCastMetaData>()

    private val _finishedStreamFromCast = MutableLiveData<MessageFromCastFinished>()

    private val _musicVoteFromCast = MutableLiveData<MessageFromCastMusicVote>()

    private val _castBookmark = MutableLiveData<MessageFromCastBookmark>()

    private val _timeUpdate = MutableLiveData<Double>()
    /**
     * The getter wraps the source in a new distinctUntilChanged LiveData on every read, so each
     * caller gets its own instance with its own duplicate filtering.
     */
    override val timeUpdate: LiveData<Double>
        get() = _timeUpdate.distinctUntilChanged()

    private val _castVolumeChanged = MutableLiveData<Double>()
    /**
     * Carries the session volume from onVolumeChanged, which may be null when there is no current
     * session.
     */
    override val castVolumeChanged: LiveData<Double>
        get() = _castVolumeChanged.distinctUntilChanged()


    /**
     * Cast session objects are used on the main thread, so the load runs there; it always attaches
     * listeners, so progress and status tracking are active for the media just loaded.
     */
    override suspend fun updateChromeCastMedia(mediaItemForCast: JsonObject?): CastResult =
        withContext(Dispatchers.Main) {
            updateChromeCastMediaBlock(mediaItemForCast, shouldAttachListeners = true)
        }

    /**
     * Does nothing when there is no session or no remote client; the result of the pause request
     * is not awaited.
     */
    override suspend fun pauseChromeCastStream() {
        withContext(Dispatchers.Main) {
            val remoteMediaClient =
                chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient

            remoteMediaClient?.pause()
        }
    }

    /**
     * The second log reads isPlaying right after the stop request, so it usually still shows the
     * state from before the stop.
     */
    override suspend fun stopChromeCastStream(){
        withContext(Dispatchers.Main) {
            Timber.d("stopChromeCastStream")
            val remoteMediaClient =
                chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
            remoteMediaClient?.stop()
            Timber.d("stopChromeCastStream"+remoteMediaClient?.isPlaying )
        }
    }

    /**
     * Main.immediate runs the seek at once without a re-dispatch when the caller is already on the
     * main thread.
     */
    override suspend fun seekToCast(position: Long) {
        withContext(Dispatchers.Main.immediate){
            seekToCastBlock(position)
        }
    }

    /**
     * Load the given media on the connected receiver (attaching the listeners first if asked to).
     */
    private fun updateChromeCastMediaBlock(mediaItemForCast: JsonObject?, shouldAttachListeners: Boolean): CastResult {
        val remoteMediaClient =
            chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
        // Returns CastError before any listener is attached, for example when the session has
        // already ended or the caller passes null.
        if (remoteMediaClient == null || mediaItemForCast == null) {
            Timber.d("updateChromeCastMedia: no cast session or no media")
            return CastResult.CastError
        }
        // Listeners are attached before the load so that status and progress updates for the new
        // media are not missed.
        if (shouldAttachListeners) {
            attachListeners()
        }
        remoteMediaClient.loadMedia(buildMediaInfo(mediaItemForCast))
        return CastResult.CastSuccess
    }

    /**
     * Seek the media on the connected receiver to the given position in milliseconds.
     */
    private fun seekToCastBlock(position: Long) {
        // Position is in milliseconds; a seek of 90000 moves to 1:30. It is a no-op when there is
        // no remote client.
        val remoteMediaClient =
            chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
        remoteMediaClient?.seek(MediaSeekOptions.Builder().setPosition(position).build())
    }

    /**
     * Listeners are removed first, while the current session and its remote client can still be
     * looked up; after endCurrentSession that lookup may give null.
     */
    override suspend fun onDeAttachListeners() {
        deAttachListeners()
        Timber.d("onDeAttachListeners")
        // Passing true also asks the receiver application to stop casting, not just disconnect
        // this sender.
        chromeCastContext.sessionManager.endCurrentSession(true)

        // After this the class gets no further session callbacks until a new instance registers,
        // because only the constructor adds the listener.
        chromeCastContext.sessionManager.removeSessionManagerListener(this, CastSession::class.java)
    }

    override suspend fun sendMessageToCast(message: String) {
        Timber.d("sendMessageToCast$message")

        // The message goes on the custom namespace that the receiver listens to. It is silently
        // dropped when no session exists, and unlike most calls here it does not switch to the
        // main thread.
        chromeCastContext.sessionManager.currentCastSession?.sendMessage(
            CHANNELID,
            message
        )
    }

    override suspend fun getCastDevice(): CastDevice? {
        return withContext(Dispatchers.Main) {

            // Returns null when no session is connected.
            chromeCastContext.sessionManager.currentCastSession?.castDevice
        }
    }

    override suspend fun updatePlayerState() {
        setPlayerState()
    }

    override suspend fun resumeChromeCastStream() {
        withContext(Dispatchers.Main) {
            val remoteMediaClient =
                chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient

            remoteMediaClient?.play()
        }
    }

    /**
     * Shows the MediaRouter chooser filtered to routes that support remote playback; picking a
     * route starts the session that ends in onSessionStarted. The context must be able to host a
     * dialog.
     */
    override suspend fun selectCastDevice(context: Context) {

            val selector: MediaRouteSelector
            selector = MediaRouteSelector
                .Builder()
                .addControlCategory(CATEGORY_REMOTE_PLAYBACK)
                .build()

            val dialog = MediaRouteChooserDialog(context)
            dialog.setRouteSelector(selector)
            dialog.show()

    }

    /**
     * Build media info for the remote media client to play the stream
     */
    internal fun buildMediaInfo(mediaItemForCast: JsonObject): MediaInfo {
        Timber.d("buildMediaInfo${mediaItemForCast.toJsonString()}")
        val musicTrackMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK)
        musicTrackMetadata.putString(MediaMetadata.KEY_SUBTITLE, "Nordwelle Sender")
        musicTrackMetadata.putString(MediaMetadata.KEY_TITLE, "Nordwelle")
        musicTrackMetadata.addImage(
            WebImage(
                Uri.parse("https://static.station.example/images/logo_600x600.jpg")
            )
        )


        // The whole media item rides along as custom data for the receiver. JSONObject.wrap turns
        // the Klaxon map into a JSONObject, and the cast fails with ClassCastException if wrap
        // returns anything else.
        return MediaInfo.Builder("")
            .setStreamType(MediaInfo.STREAM_TYPE_INVALID)
            .setContentType("audio/*")
            .setMetadata(musicTrackMetadata)
            .setCustomData(JSONObject.wrap(mediaItemForCast) as JSONObject)
            .build()
    }

    override fun onApplicationMetadataChanged(applicationMetadata: ApplicationMetadata?) {
        Timber.d("onApplicationMetadataChanged" + applicationMetadata)
        super.onApplicationMetadataChanged(applicationMetadata)
    }

    override fun onApplicationStatusChanged() {
        super.onApplicationStatusChanged()
        Timber.d("onApplicationStatusChanged")
    }

    override fun onApplicationDisconnected(errorCode: Int) {
        super.onApplicationDisconnected(errorCode)
        Timber.d("onApplicationDisconnected")
    }

    override fun onActiveInputStateChanged(inputState: Int) {
        super.onActiveInputStateChanged(inputState)
        Timber.d("onnActiveInputStateChanged")
    }

    override fun onStandbyStateChanged(standbyState: Int) {
        super.onStandbyStateChanged(standbyState)
        Timber.d("onStandbyStateChanged")
    }

    /**
     * Posted instead of set because Cast.Listener callbacks are not guaranteed to arrive on the
     * main thread.
     */
    override fun onVolumeChanged() {
        super.onVolumeChanged()
        val currentSession = chromeCastContext.sessionManager.currentCastSession
        _castVolumeChanged.postValue(currentSession?.volume)
    }


//CHROMECAST PROGRESS
    private val _chromeCastPlayerProgress =
        MutableLiveData(ChromeCastPlayerProgress(position = 0, duration = 0))

    /**
     * Called about once per second, at the interval given in attachListeners. It copies the last
     * value, for example (0, 0) becomes (15000, 0) for a stream without a known duration, and then
     * refreshes the player state on each tick.
     */
    override fun onProgressUpdated(progressMs: Long, durationMs: Long) {
        val chromeCastPlayerProgress=_chromeCastPlayerProgress.value

        // The source starts non-null and is only ever posted copies, so this copy is non-null
        // unless an earlier post has not yet been applied and value still reads the old one.
        val newProgress: ChromeCastPlayerProgress? =
            chromeCastPlayerProgress?.copy(position = progressMs, duration = durationMs)
        _chromeCastPlayerProgress.postValue(newProgress)
        Timber.d("onProgressUpdatedCast :: ${progressMs} :: $durationMs")

        setPlayerState()
    }

    override val chromeCastPlayerProgress: LiveData<ChromeCastPlayerProgress>
        get() = _chromeCastPlayerProgress.distinctUntilChanged()


    override val metadataFromCast: LiveData<MessageFromCastMetaData> =
        _metadataFromCast
    override val finishedStreamFromCast: LiveData<MessageFromCastFinished> =
        _finishedStreamFromCast
    override val musicVote: LiveData<MessageFromCastMusicVote> =
        _musicVoteFromCast
    override val castBookmark: LiveData<MessageFromCastBookmark> =
        _castBookmark

//CHROMECAST PLAYER STATE
    private val _chromeCastPlayerState =
        MutableLiveData<ChromeCastPlayerState>(
            ChromeCastPlayerState(
                state =
                PlayerState.IDLE
            )
        )

    /**
     * Return the player state.
     */
  override val playerState: LiveData<ChromeCastPlayerState> =
        _chromeCastPlayerState.distinctUntilChanged()

    /**
     * Starts true and holds back forwarding of time updates; in this class it is only ever set to
     * false, from the time-update branch.
     */
    private var lockMessages = true
    /**
     * Bound to the main looper, so the delayed unlock runs on the main thread whatever thread the
     * message arrives on.
     */
    private var lockHandler = Handler(Looper.getMainLooper())


    /**
     * Initialization.
     */
    init {
        // Registers during construction, so session callbacks can reach this instance even before
        // any public method is called.
        chromeCastContext.sessionManager
            .addSessionManagerListener(this, CastSession::class.java)
    }

    /**
     * Callback for status updates.
     */
    private val statusCallback: RemoteMediaClient.Callback = object : RemoteMediaClient.Callback() {
        // Every remote status change recomputes the published player state, which gates metadata
        // forwarding and clears metadata when not playing.
        override fun onStatusUpdated() {
            setPlayerState()
            super.onStatusUpdated()
        }

        override fun onMetadataUpdated() {
            setPlayerState()
            Timber.d("cast-onMetadataUpdated")
            super.onMetadataUpdated()
        }

        override fun onQueueStatusUpdated() {
            Timber.d("cast-onQueueStatusUpdated")
            super.onQueueStatusUpdated()
        }

        override fun onSendingRemoteMediaRequest() {
            Timber.d("cast-onSendingRemoteMediaRequest")
            super.onSendingRemoteMediaRequest()
        }

        override fun onAdBreakStatusUpdated() {
            Timber.d("cast-onAdBreakStatusUpdated")
            super.onAdBreakStatusUpdated()
        }

        override fun onMediaError(error: MediaError) {
            Timber.d("cast-onMediaError")
            super.onMediaError(error)
        }

        override fun onPreloadStatusUpdated() {
            Timber.d("cast-onPreloadStatusUpdated")
            super.onPreloadStatusUpdated()
        }
    }

    /**
     * States other than no-devices, connecting and connected map to AVAILABLE, and no-devices maps
     * to NOT_AVAILABLE. Connecting and connected post nothing here, because CONNECTED comes from
     * onSessionStarted.
     */
    override fun onCastStateChanged(castState: Int) {
        Timber.d("onCastStateChanged$castState")
        if (castState != CastState.NO_DEVICES_AVAILABLE && castState != CastState.CONNECTED && castState != CastState.CONNECTING) {
            _chromeCastState.postValue(ChromeCastState.AVAILABLE)
        }
        if (castState == CastState.NO_DEVICES_AVAILABLE) {
            _chromeCastState.postValue(ChromeCastState.NOT_AVAILABLE)
        }
    }

    override fun onSessionStarting(session: CastSession) {
        Timber.d("onSessionStarting")
    }

    /**
     * Listeners are attached here as well as on media load; attachListeners removes before adding,
     * so this leaves one registration each.
     */
    override fun onSessionStarted(session: CastSession, sessionId: String) {
        _chromeCastState.postValue(ChromeCastState.CONNECTED)

        attachListeners()
        Timber.d("onSessionStarted")
    }

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        Timber.d("onSessionStartFailed:" + error + "::" + session.applicationStatus)
    }

    override fun onSessionEnding(session: CastSession) {
        Timber.d("onSessionEnding")
    }

    /**
     * Sets DISCONNECTED before detaching; deAttachListeners only acts if the ended session is
     * still current and has a remote client.
     */
    override fun onSessionEnded(session: CastSession, error: Int) {
        _chromeCastState.postValue(ChromeCastState.DISCONNECTED)

        deAttachListeners()
        Timber.d("onSessionEnded")
    }

    /**
     * A resume while the published state is already connected is treated as a disconnect, and the
     * old listeners are dropped first.
     */
    override fun onSessionResuming(session: CastSession, sessionId: String) {
        Timber.d("onSessionResuming" + chromeCastState.value)
        if (chromeCastState.value.isConnected()) {
            Timber.d("onSessionResumingConnected")
            _chromeCastState.postValue(ChromeCastState.DISCONNECTED)
            deAttachListeners()
        }
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        // The no-argument Handler uses the calling thread's looper. About three seconds after a
        // resume the session is ended and the receiver stopped, so resumed sessions do not stay
        // connected.
        Handler().postDelayed({
            chromeCastContext.sessionManager
                .endCurrentSession(true)
        }, 3000)

        Timber.d("Session Resumed")
    }

    override fun onSessionResumeFailed(session: CastSession, error: Int) {
        Timber.d("onSessionResumeFailed")

    }

    override fun onSessionSuspended(session: CastSession, reason: Int) {

        Timber.d("onSessionSuspended")
    }


    /**
     * Remove-then-add keeps one registration when this is called repeatedly.
     */
    override suspend fun castStateListener() {
        Timber.d("castStateListener")
        chromeCastContext.removeCastStateListener(this)
        chromeCastContext.addCastStateListener(this)
    }

    /**
     * Ends the session and stops the receiver app; onSessionEnded then publishes DISCONNECTED and
     * detaches listeners.
     */
    override suspend fun endCastSession() {
        chromeCastContext.sessionManager
            .endCurrentSession(true)
    }

    /**
     * Get the current media position.
     */
    override val currentCastPosition: Int get() {
        // Returns 0 without a session or client. The approximate position is in milliseconds, and
        // toInt keeps it exact only up to 2,147,483,647 ms, about 24.8 days.
        var position = 0
        if (chromeCastContext.sessionManager.currentCastSession != null) {
            val remoteMediaClient =
                chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
            if (remoteMediaClient != null) {
                position = remoteMediaClient.approximateStreamPosition.toInt()
            }
        }
        return position
    }


    /**
     * Setup listeners.
     */
    private fun attachListeners() {
        val remoteMediaClient =
            chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient

        if (remoteMediaClient != null) {
            // Removing first means repeated calls do not leave duplicate progress listeners.
            remoteMediaClient.removeProgressListener(this)
            // The second argument is the update interval in milliseconds, so onProgressUpdated
            // fires about once a second.
            remoteMediaClient.addProgressListener(this, 1000)
            // Same remove-then-add pattern, so status callbacks are not doubled.
            remoteMediaClient.unregisterCallback(statusCallback)
            remoteMediaClient.registerCallback(statusCallback)
            chromeCastContext.sessionManager.currentCastSession?.addCastListener(this@ChromeCastManagerImpl)
            // The lambda runs for every message on the custom namespace; setting callbacks again
            // for the same namespace replaces the earlier ones.
            chromeCastContext.sessionManager.currentCastSession?.setMessageReceivedCallbacks(
                CHANNELID
            ) { castDevice, nameSpace, message ->
                Timber.d("messageFromCastBeeforeParsing:" + message)

                // The type is read from a base parse first, then the full message is parsed again
                // as the matching subtype. A null parse gives a null type, which ends in the final
                // log-only branch.
                val messageFromCast =BaseMessageCast.fromJson(message)

                val castType =messageFromCast?.type
                // Each branch wraps its parse in try/catch, so a malformed message is logged and
                // dropped without disrupting the Cast callback.
                if (castType == CastType.MEDIA_INFORMATION_CHANGED.value) {
                    try {
                        Timber.d("castType MediaInformation:: " + castType + " :: " + message)
val messageFromCastMetaData= MessageFromCastMetaData.fromJson(message)
                        if (messageFromCastMetaData!=null) {
                            Timber.d("castType MediaInformation:: " + messageFromCastMetaData)
                            // Metadata is forwarded only while connected and while the last
                            // applied player state is PLAYING; a missing state counts as IDLE.
                            if (chromeCastState.value.isConnected()
                                &&(playerState.value?.state?:PlayerState.IDLE == PlayerState.PLAYING)) {
                                _metadataFromCast.postValue(messageFromCastMetaData)
                            }

                        }

                    } catch (e: Exception) {
                        Timber.d("ErrorMediaInformation$e")
                    }
                } else if (castType == CastType.MEDIA_FINISHED.value) {
                    try {
                        Timber.d("Media Finished :: " + castType + " :: " + message)
                        val messageFromCastFinished =MessageFromCastFinished.fromJson(message)

                        if (messageFromCastFinished!=null ) {
                            // Finished, vote and bookmark messages need only the connected state,
                            // not a playing state.
                            if (chromeCastState.value.isConnected()) {
                                _finishedStreamFromCast.postValue(messageFromCastFinished)

                            }


                        }
                    } catch (e: Exception) {
                        Timber.d("ErrorMediaFinished$e")
                    }
                } else if (castType == CastType.MUSIC_VOTE.value) {
                    try {
                        Timber.d("Music_vote :: " + castType + " :: " + message)
                        val messageFromCastMusicVote = MessageFromCastMusicVote.fromJson(message)
                        if (messageFromCastMusicVote!=null  ) {

                            if (chromeCastState.value.isConnected()) {
                                _musicVoteFromCast.postValue(messageFromCastMusicVote)

                            }
                        }
                    } catch (e: Exception) {
                        Timber.d("ErrorMusic_vote$e")
                    }
                } else if (castType == CastType.BOOKMARK.value) {
                    try {
                        Timber.d("cast_bookmark :: " + castType + " :: " + message)
                        val messageFromCastBookmark =MessageFromCastBookmark.fromJson(message)

                        if (messageFromCastBookmark!=null  ) {

                            if (chromeCastState.value.isConnected()) {
                                _castBookmark.postValue( messageFromCastBookmark)

                            }

                        }
                    } catch (e: Exception) {
                        Timber.d("ErrorCast_bookmark$e")
                    }
                } else if (castType == CastType.TIME_UPDATE.value) {
                    try {
                        Timber.d("time_update :: " + castType + " :: " + message)
                        val messageFromCastTimeUpdate =MessageFromCastTimeUpdate.fromJson(message)
                        if (messageFromCastTimeUpdate!=null ) {
                            if (chromeCastState.value.isConnected()) {

                                    // The first true branch wins. A selected page posts 0.0.
                                    // Unlocked posts the receiver's media time. In podcast mode
                                    // while locked, this message is dropped and unlocking is
                                    // scheduled 1.5 s later. In video mode while locked and
                                    // playing, the message is dropped and unlocking is immediate.
                                    when {
                                        mediaQueueRepository.isPageSelecetd() -> {
                                            _timeUpdate.postValue(0.0)
                                        }
                                        (lockMessages.not()) -> {

                                                _timeUpdate.postValue(messageFromCastTimeUpdate.currentMediaTime)
                                            }
                                        (mediaQueueRepository.isPodcastMode) -> {

                                            // Each locked podcast-mode message schedules another
                                            // unlock, so several pending unlocks can queue up; all
                                            // of them set the same value.
                                            lockHandler.postDelayed({
                                                lockMessages = false
                                            }, 1500) }
                                        (mediaQueueRepository.isVideoMode && (playerState.value?.state?:PlayerState.IDLE == PlayerState.PLAYING)) -> {

                                            lockMessages = false
                                            }
                                    }


                            }
                        }
                    } catch (e: Exception) {
                        Timber.d("ErrorCast_bookmark$e")
                    }
                } else {
                    // Unknown types and unparseable messages end up here and are only logged.
                    Timber.d("castType:: " + castType + " :: " + message)
                }
            }
        }
    }

    /**
     * Tear down listeners.
     */
    private fun deAttachListeners() {
        val remoteMediaClient =
            chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
        if (remoteMediaClient != null) {
            // Removes the same listener and callback instances that attachListeners registered.
            remoteMediaClient.removeProgressListener(this)
            remoteMediaClient.unregisterCallback(statusCallback)
            chromeCastContext.sessionManager.currentCastSession
                ?.removeMessageReceivedCallbacks(CHANNELID)
            // Republishes the player state once the listeners are gone, so observers see the
            // client's state at detach time.
            setPlayerState()
        }
    }

    /**
     * Set the current player state.
     */
    fun setPlayerState() {
        // Does nothing without a session or client, so the last published state stays in place
        // after a session disappears.
        if (chromeCastContext.sessionManager.currentCastSession != null) {
            val remoteMediaClient =
                chromeCastContext.sessionManager.currentCastSession?.remoteMediaClient
            if (remoteMediaClient != null) {
                // Builds on the current value with copy, so any other fields of
                // ChromeCastPlayerState are kept and only state changes.
                val newState = remoteMediaClient.mapMediaStatusToPlayerState()
                Timber.d("setPlayerStateCast$newState")
                _chromeCastPlayerState
                    .postValue(_chromeCastPlayerState.value?.copy(state = newState))
                // Clearing with null on every non-playing state means metadata observers must
                // accept null values.
                if(newState!=PlayerState.PLAYING){
                    _metadataFromCast.postValue(null)
                }

            }
        }
    }

    /**
     * Get a URl for a given drawable resource.
     */
    fun getURLForResource(resourceId: Int): Uri? {
        return Uri.parse(
                ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                        "de.garmemex.hitradioffh" + "/" + resourceId
            )
    }

    /**
     * CHANNELID must match the namespace the receiver application registers, or messages will not
     * be delivered in either direction.
     */
    companion object {
        /**
         * Custom namespace for messages exchanged with the receiver.
         */
        private const val CHANNELID = "urn:x-cast:de.radioteleffh.chromecast.function"
    }
}
