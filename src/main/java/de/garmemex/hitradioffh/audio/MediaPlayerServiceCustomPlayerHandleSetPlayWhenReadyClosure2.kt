/*
 * Suspend function object that fetches the current media item and pushes it to Chromecast,
 * remembering its URI when one is present.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.chromecast.PlayerState

import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure2(
    private val service: MediaPlayerService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The flag is true only when the cast player state is PLAYING; a null state value gives
        // false.
        val mediaItemUriData = service.mediaQueueRepository.getCurrentMediaItem(
            service.chromeCastManager.playerState.value?.state == PlayerState.PLAYING
        )
        mediaItemUriData.first.let {
            // A blank URI leaves the previous lastPodcastUri in place.
            if (it.isNotBlank()) service.lastPodcastUri = it
        }
        service.chromeCastManager.updateChromeCastMedia(mediaItemUriData.second)
    }
}
