/*
 * Checks whether the preroll delay is still active by subtracting the stored app start time (0 if
 * none is stored) from currentTimeInMs. For example, a start at 10,000 ms, now 14,000 ms and a 5 s
 * delay gives 4,000 < 5,000, which is true.
 */
package de.garmemex.hitradioffh.audio

import android.content.SharedPreferences

// True while the app was started less than prerollDelayInSec ago
internal class AudioPlayerServicePreparePlayerFromUriIsPrerollDelayActiveClosure(
    private val sharedPref: SharedPreferences,
    private val currentTimeInMs: Long,
    private val prerollDelayInSec: Int,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val appStartMsSinceEpoch = sharedPref.getLong("app_start_ms_since_epoch", 0)

        val ret = (currentTimeInMs - appStartMsSinceEpoch) < prerollDelayInSec * 1000
        return ret
    }
}
