/*
 * Suspend function object that pauses the Chromecast stream through the service's
 * chromeCastManager.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceCustomPlayerHandleSetPlayWhenReadyClosure4(
    private val service: MediaPlayerService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.chromeCastManager.pauseChromeCastStream()
    }
}
