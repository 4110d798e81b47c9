package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.auto.AutoContentItem
import kotlinx.coroutines.CoroutineScope

/**
 * Sends the current playback position of the given Auto queue item to the FFH API.
 */
internal class MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x6(
    private val service: MediaPlayerService,
    private val autoQueueItem: AutoContentItem,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.mediaQueueRepository.sendAutoPlaybackPositionToFFH(
            audioId = autoQueueItem.key,
            pos = service.player?.contentPosition?.toInt() ?: -1,
            duration = service.player?.duration ?: -1L,
        )
    }
}
