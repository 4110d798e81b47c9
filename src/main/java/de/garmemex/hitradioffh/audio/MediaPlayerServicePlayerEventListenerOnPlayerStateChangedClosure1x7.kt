package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

/**
 * Sends an already captured position and duration to the FFH API.
 */
internal class MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x7(
    private val service: MediaPlayerService,
    private val playerCurrentPos: Int,
    private val contentDuration: Long,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.mediaQueueRepository.sendDataToFfhApi(playerCurrentPos, contentDuration)
    }
}
