/*
 * Builds the JSON payload for a "playerPlay" request for the current station. It combines the
 * cookie and access token it was given with the view model's listener id, and nests the station
 * key under "data".
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.StationEntity

internal class PlayerFragmentViewModelPlayChromeCastMediaClosure1x3(
    private val rtffhCookie: String,
    private val accessToken: String,
    private val viewModel: PlayerFragmentViewModel,
    private val currentStation: StationEntity?
) : (KlaxonJson) -> JsonObject {
    /**
     * The listener id is read from the view model when this is invoked, not when it is
     * constructed. A null station produces a null "webradio" value.
     */
    override fun invoke(json: KlaxonJson) = json.obj(

        "function" to "playerPlay",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "listener_id" to viewModel.listenerId,
        "data" to json.obj(
            "webradio" to currentStation?.key
        )
    )
}
