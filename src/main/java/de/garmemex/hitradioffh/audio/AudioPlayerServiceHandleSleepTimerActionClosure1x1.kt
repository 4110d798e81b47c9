/*
 * Coroutine body that copies the sleep timer's remaining time from a shared AtomicReference into
 * the media queue repository as whole seconds.
 */
package de.garmemex.hitradioffh.audio

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class AudioPlayerServiceHandleSleepTimerActionClosure1x1(
        private val audioPlayerService: AudioPlayerService,
        private val sleepTimeInMs: AtomicReference<Long?>
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Integer division truncates, so 59999 ms becomes 59 seconds; the !! throws if the
        // reference holds null when this runs.
        audioPlayerService.mediaQueueRepository.sleepTimerSeconds = (sleepTimeInMs.get()!! / 1000).toInt()
    }
}
