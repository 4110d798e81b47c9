package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

/**
 * Sends the current playback position of the given Auto item to the FFH API.
 */
internal class MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x2(
    private val service: MediaPlayerService,
    private val currentAutoItemAudioId: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.mediaQueueRepository.sendAutoPlaybackPositionToFFH(
            audioId = currentAutoItemAudioId,
            pos = service.player?.contentPosition?.toInt() ?: -1,
            duration = service.player?.duration ?: -1L,
        )
    }
}
