/*
 * Builds a Klaxon JSON request that names the playerPlayElement function. It carries the captured
 * cookie and access token at the top level, and nests the element index and playback position
 * under data.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackPlayerPlayElementJsonObjectClosure1x1(
    private val rtffhCookie:String,
    private val accessToken:String,
    private val index:Int,
    private val playbackPosition: Double
) : (KlaxonJson) -> JsonObject {
    /**
     * Each call builds a fresh object from the same captured values.
     */
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "function" to "playerPlayElement",
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "data" to json.obj(
                            "index" to index,
                            "playbackPosition" to playbackPosition
                            )
        )
    }
}
