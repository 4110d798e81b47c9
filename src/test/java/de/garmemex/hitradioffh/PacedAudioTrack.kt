/*
 * Shadows AudioTrack so that its playback head advances with uptime at the track's sample rate
 * while it plays, and never beyond what the real shadow reports.
 */
package de.garmemex.hitradioffh

import android.media.AudioTrack
import android.os.SystemClock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

/** An audio track that plays what is written at its sample rate, as a device's does (Robolectric's takes it all at once). */
@Implements(AudioTrack::class)
class PacedAudioTrack : ShadowAudioTrack() {
    @RealObject
    private lateinit var track: AudioTrack
    private var playedFrames = 0L
    private var playingSince = -1L

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        val now = SystemClock.uptimeMillis()
        if (track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            if (playingSince < 0) playingSince = now
        } else if (playingSince >= 0) {
            // Time played so far is banked when playback stops; for example, 500 ms at 44100 Hz
            // adds 22050 frames.
            playedFrames += (now - playingSince) * track.sampleRate / 1000
            playingSince = -1
        }
        val played = playedFrames + if (playingSince < 0) 0 else (now - playingSince) * track.sampleRate / 1000
        // Capped by the base shadow's position, so the head never passes the frames actually
        // written.
        return minOf(super.getPlaybackHeadPosition().toLong(), played).toInt()
    }

    @Implementation
    override fun flush() {
        super.flush()
        // A flush restarts the count from zero.
        playedFrames = 0
        playingSince = -1
    }
}
