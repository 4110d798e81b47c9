/*
 * Suspend function object that logs the start of a root-menu fetch and then has the service's
 * autoRepository refresh the root content.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class MediaPlayerServiceAutoDataHandlerCallbackClosure1x1(
    private val service: MediaPlayerService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Timber.d("AndroidAuto :: Fetching Root Menu now...")
        service.autoRepository.updateAutoRootContent()
    }
}
