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
            playerCurrentPos = service.player?.contentPosition?.toInt() ?: -1,
            contentDuration = service.player?.duration ?: -1L,
        )
    }
}
