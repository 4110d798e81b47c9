package de.garmemex.hitradioffh.audio

// True while the last preroll was shown less than prerollCappingInSec ago
internal class AudioPlayerServicePreparePlayerFromUriIsPrerollCappingActiveClosure(
    private val currentTimeInMs: Long,
    private val prerollLastShownMsSinceEpoch: Long,
    private val prerollCappingInSec: Int,
) : () -> Boolean {

    override fun invoke(): Boolean {
        val ret = (currentTimeInMs - prerollLastShownMsSinceEpoch) < prerollCappingInSec * 1000
        return ret
    }
}
