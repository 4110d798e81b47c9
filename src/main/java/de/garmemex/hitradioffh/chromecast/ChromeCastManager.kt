/*
 * Declares the cast contract the app uses: LiveData members push player state, progress, volume,
 * metadata, votes, bookmarks and time updates, while suspend functions load, seek, pause, resume
 * and stop media and handle device selection and the session.
 */
package de.garmemex.hitradioffh.chromecast

import android.content.Context
import androidx.lifecycle.LiveData
import com.beust.klaxon.JsonObject
import com.google.android.gms.cast.CastDevice

interface ChromeCastManager {
    val playerState: LiveData<ChromeCastPlayerState>
    /**
     * Read directly as a plain value, unlike the observable LiveData members.
     */
    val currentCastPosition: Int
    val metadataFromCast: LiveData<MessageFromCastMetaData>
    val musicVote: LiveData<MessageFromCastMusicVote>
    val finishedStreamFromCast: LiveData<MessageFromCastFinished>
    val castVolumeChanged: LiveData<Double>
    val chromeCastState: LiveData<ChromeCastState>
    val chromeCastPlayerProgress: LiveData<ChromeCastPlayerProgress>
    val timeUpdate: LiveData<Double>
    val castBookmark: LiveData<MessageFromCastBookmark>

    /**
     * Accepts a nullable JSON media description and reports the outcome as CastSuccess or
     * CastError.
     */
    suspend fun updateChromeCastMedia(mediaItemForCast: JsonObject?): CastResult

    suspend fun seekToCast(position: Long)

    suspend fun pauseChromeCastStream()

    suspend fun stopChromeCastStream()

    suspend fun resumeChromeCastStream()

    suspend fun getCastDevice(): CastDevice?

    suspend fun castStateListener()

    suspend fun selectCastDevice(context: Context)

    suspend fun sendMessageToCast(message: String)

    suspend fun updatePlayerState()

    suspend fun endCastSession()

    suspend fun onDeAttachListeners()
}
