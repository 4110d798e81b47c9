/*
 * Kotlin extensions that connect the Cast SDK's RemoteMediaClient to the app's PlayerState,
 * IdleReason and ChromeCastState types. loadMedia sends a load request and reports its outcome
 * through callbacks. The mapping functions turn the SDK's integer status codes into app enums and
 * fall back to an unknown value. The ChromeCastState helpers compare a state against single
 * constants.
 */
package de.garmemex.hitradioffh.chromecast

import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.PendingResult

/**
 * Sends mediaInfo with default request options and still returns the PendingResult to the caller.
 * Both callbacks default to no-ops.
 */
fun RemoteMediaClient.loadMedia(mediaInfo: MediaInfo,
                                       onSuccess: () -> Unit = {},
                                       onError: () -> Unit = {}): PendingResult<RemoteMediaClient.MediaChannelResult> = load(
    MediaLoadRequestData.Builder()
        .setMediaInfo(mediaInfo).build()).apply {
    // The callback is registered inside apply, before the result is returned. Any status other
    // than success calls onError.
    setResultCallback { if (it.status.isSuccess) onSuccess() else onError() }
}

fun RemoteMediaClient.mapMediaStatusToPlayerState(): PlayerState {
    return when (playerState){
        MediaStatus.PLAYER_STATE_UNKNOWN -> {
            PlayerState.UNKNOWN
        }

        MediaStatus.PLAYER_STATE_IDLE -> {
            PlayerState.IDLE
        }

        MediaStatus.PLAYER_STATE_PLAYING -> {
            PlayerState.PLAYING
        }

        // Buffering and loading are not told apart; both become BUFFERING.
        MediaStatus.PLAYER_STATE_BUFFERING, MediaStatus.PLAYER_STATE_LOADING -> {
            PlayerState.BUFFERING
        }

        MediaStatus.PLAYER_STATE_PAUSED -> {
            PlayerState.PAUSED
        }

        else -> PlayerState.UNKNOWN
    }
}

fun RemoteMediaClient.mapToIdleReason(): IdleReason {
    // When mediaStatus is null, or the reason is anything other than finished, the result is
    // IDLE_REASON_UNKNOWN.
    return when(mediaStatus?.idleReason) {
        MediaStatus.IDLE_REASON_FINISHED -> {
            IdleReason.IDLE_REASON_FINISHED
        }

        else -> {
            IdleReason.IDLE_REASON_UNKNOWN
        }
    }

}

/**
 * The receiver may be null, and null counts as not connected.
 */
fun ChromeCastState?.isConnected(): Boolean {
    return this == ChromeCastState.CONNECTED
}

fun ChromeCastState?.isNotConnected(): Boolean {
    return this != ChromeCastState.CONNECTED
}

fun ChromeCastState.isAvailable(): Boolean {
    return this == ChromeCastState.AVAILABLE
}

/**
 * This is not the negation of isAvailable: CONNECTED, for example, returns false from both.
 */
fun ChromeCastState.isNotAvailable(): Boolean {
    return this == ChromeCastState.NOT_AVAILABLE
}

/**
 * PLAYING and BUFFERING are absent. mapMediaStatusToPlayerState never yields FINISHED, STOPPED or
 * ERROR.
 */
fun stoppedPlayerStates() = listOf(
    PlayerState.FINISHED, PlayerState.PAUSED,
    PlayerState.STOPPED, PlayerState.UNKNOWN, PlayerState.ERROR, PlayerState.IDLE
)
