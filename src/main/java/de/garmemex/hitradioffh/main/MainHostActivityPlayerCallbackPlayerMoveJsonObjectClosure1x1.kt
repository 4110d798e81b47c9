/*
 * Builds a playerMove command as JSON. It holds the cookie and access token at the top level, and
 * under data the source and target playlist indices, passed through exactly as given without any
 * check.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackPlayerMoveJsonObjectClosure1x1(private val rtffhCookie: String, private val accessToken:String, private val fromIndex: Int, private val toIndex: Int) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "function" to "playerMove",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
                "fromIndex" to fromIndex,
                "toIndex" to toIndex
        )
    )
}
