package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

/**
 * Builds the JSON state reply for the web page.
 *
 * @property playerCallback The player callback producing this response.
 * @property stationKey The key of the current station.
 * @return A JSON object with the playing state and the station key.
 */
internal class PlayerFragmentInitWebViewPlayerCallbackGetStateJsonReplyClosure1x1(
        val playerCallback: PlayerCallback,
        val stationKey: String
) : (KlaxonJson) -> JsonObject {
    override fun invoke(klaxonJson: KlaxonJson): JsonObject {
        return klaxonJson.obj("isPlaying" to playerCallback.fragment.isPlaying(),
                "station" to stationKey)
    }
}
