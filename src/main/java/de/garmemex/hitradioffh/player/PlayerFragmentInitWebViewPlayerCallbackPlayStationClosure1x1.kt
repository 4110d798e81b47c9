package de.garmemex.hitradioffh.player

/**
 * Starts playing a particular station.
 *
 * @property playerCallback The player callback producing this task.
 * @property stationKey A unique key that identifies the desired station.
 */
internal class PlayerFragmentInitWebViewPlayerCallbackPlayStationClosure1x1(
        val playerCallback: PlayerCallback,
        val stationKey: String
) : Runnable {
    override fun run() {
        playerCallback.fragment.playStation(stationKey)
    }
}
