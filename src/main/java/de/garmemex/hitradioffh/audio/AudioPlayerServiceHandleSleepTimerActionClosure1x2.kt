/*
 * Coroutine body that pauses the player, stops the media session, stores -1 as the sleep timer
 * value, republishes the queue and removes the player notification.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

internal class AudioPlayerServiceHandleSleepTimerActionClosure1x2(
        private val audioPlayerService: AudioPlayerService
) : suspend CoroutineScope.() -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        audioPlayerService.player?.playWhenReady = false
        audioPlayerService.mediaSession?.controller?.transportControls?.stop()

        // Set before publishQueue, so anything that call reads from the repository sees -1.
        audioPlayerService.mediaQueueRepository.sleepTimerSeconds = -1
        audioPlayerService.publishQueue()
        audioPlayerService.playerNotificationManager?.invalidate()
        // Yields null when no notification manager exists.
        return audioPlayerService.playerNotificationManager?.stopNotification(false)
    }
}
