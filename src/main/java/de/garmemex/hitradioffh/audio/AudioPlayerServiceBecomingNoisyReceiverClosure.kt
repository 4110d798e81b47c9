/*
 * Broadcast receiver for the owning AudioPlayerService that pauses playback when Android announces
 * that audio output is becoming noisy.
 */
package de.garmemex.hitradioffh.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager

import timber.log.Timber

class AudioPlayerServiceBecomingNoisyReceiverClosure internal constructor(
    private val service: AudioPlayerService,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
            Timber.d("Audio becoming noisy. Pause playback")
            // The pause goes through the media session's transport controls. If the session or any
            // link in the chain is null, nothing happens.
            service.mediaSession?.controller?.transportControls?.pause()
        }
    }
}
