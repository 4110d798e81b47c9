/*
 * Builds a Klaxon JSON request that names the playerScrub function. The cookie and access token
 * sit at the top level, and the scrub direction and time are nested under data.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackPlayerScrubJsonObjectClosure1x1(
    private val rtffhCookie:String,
    private val accessToken:String,
    private val direction:String,
    private val time: Double
) : (KlaxonJson) -> JsonObject {
    /**
     * Direction is sent exactly as given, with no check here.
     */
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "function" to "playerScrub",
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "data" to json.obj(
                            "direction" to direction,
                            "time" to time
                            )
        )
    }
}
