/*
 * Runs as a coroutine body that counts a shared millisecond value down in one-second steps,
 * running a main-thread step before each one-second delay. Once the value reaches zero or below,
 * it runs a different main-thread step and returns. The reference must stay non-null the whole
 * time, or the !! calls throw.
 */
package de.garmemex.hitradioffh.audio

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import timber.log.Timber

// Counts the sleep timer down once per second and stops the music when it runs out
internal class AudioPlayerServiceHandleSleepTimerActionClosure(
    private val service: AudioPlayerService,
    private val sleepTimeInMs: AtomicReference<Long?>
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main, AudioPlayerServiceHandleSleepTimerActionClosure1x1(service, sleepTimeInMs))
        Timber.d("handleSleepTimerAction: sleeping for a second")
        delay(1000)

        while (true) {
            // Each pass subtracts 1000 ms, so a start of 3000 goes to 2000, then 1000, then 0, and
            // ends after three delays.
            sleepTimeInMs.set(sleepTimeInMs.get()!! - 1000)
            Timber.d("handleSleepTimerAction: check sleepTimeInMs ${sleepTimeInMs.get()}")

            // Using <= means a start that is not a multiple of 1000 still ends, as 1500 goes to
            // 500 and then stops at -500.
            if (sleepTimeInMs.get()!! <= 0) {
                Timber.d("handleSleepTimerAction: stopping music")
                withContext(Dispatchers.Main, AudioPlayerServiceHandleSleepTimerActionClosure1x2(service))
                break
            }

            withContext(Dispatchers.Main, AudioPlayerServiceHandleSleepTimerActionClosure1x1(service, sleepTimeInMs))
            Timber.d("handleSleepTimerAction: sleeping for a second")
            delay(1000)
        }
    }
}
