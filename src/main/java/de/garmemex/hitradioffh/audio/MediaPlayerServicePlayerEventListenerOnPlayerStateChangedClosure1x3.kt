package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the player's current position and duration to the FFH API.
 */
internal class MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x3(
    private val service: MediaPlayerService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.mediaQueueRepository.sendDataToFfhApi(
            pos = service.player?.contentPosition?.toInt() ?: -1,
            duration = service.player?.duration ?: -1L,
        )
    }
}
