/*
 * Counts down a sleep timer, storing the remaining whole seconds in the queue repository on each
 * tick. When it finishes, it stops playback, sets the seconds to -1 and publishes the queue.
 */
package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer

class MediaPlayerServiceHandleSleepTimerActionClosure(millisInFuture: Long, private val service: MediaPlayerService) :
    CountDownTimer(millisInFuture, 999) {

    override fun onTick(millisUntilFinished: Long) {
        // Integer division truncates, so 59_400 ms gives 59.
        service.mediaQueueRepository.sleepTimerSeconds = (millisUntilFinished / 1_000).toInt()
    }

    override fun onFinish() {
        service.player?.playWhenReady = false
        service.player?.stop()
        service.mediaQueueRepository.sleepTimerSeconds = -1
        service.publishQueue()
    }
}
