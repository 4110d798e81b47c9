/*
 * Reports changes of the music stream volume to a callback as a percentage of the stream's
 * maximum, with a direction of "up" or "down". Each notification recomputes the percentage and
 * compares it with the last reported one, so notifications that leave the percentage unchanged are
 * dropped.
 */
package de.garmemex.hitradioffh.audio.obervers

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

import timber.log.Timber

class AudioVolumeChangedObserver(
    context: Context,
    handler: Handler,
    val onVolumeChange: (Int, String) -> Unit
) : ContentObserver(handler) {
    private val audioManager: AudioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // the volume at registration, so that the first change is compared with it
    private var lastConvertedVolume: Int = (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC).toFloat() * 100f).toInt()

    override fun deliverSelfNotifications(): Boolean {
        return false
    }

    override fun onChange(selfChange: Boolean) {
        val currentVolume: Int = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        val maxVolume: Int = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Float division, then truncation, for example 7 of 15 gives 46.67 and so 46.
        val convertedVolume = (currentVolume.toFloat() / maxVolume.toFloat() * 100f).toInt()

        Timber.d("currentVolume = $currentVolume")
        Timber.d("maxVolume = $maxVolume")

        if (lastConvertedVolume == convertedVolume) {
            return
        }

        // Equal values returned early, so "up" here means strictly higher than before.
        val direction = if (lastConvertedVolume <= convertedVolume) "up" else "down"
        lastConvertedVolume = convertedVolume
        onVolumeChange.invoke(lastConvertedVolume, direction)
    }
}
