/*
 * Builds a playerClear command as JSON. It holds the cookie and access token at the top level and
 * an empty data object, so the command carries no arguments.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackPlayerClearJsonObjectClosure1x1(private val rtffhCookie: String, private val accessToken:String) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "function" to "playerClear",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(

        )
    )
}
