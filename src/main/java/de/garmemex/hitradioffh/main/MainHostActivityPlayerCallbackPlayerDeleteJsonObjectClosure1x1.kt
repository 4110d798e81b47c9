/*
 * Builds a playerDelete command as JSON. It holds the cookie and access token at the top level,
 * and under data only the playlist index to remove, written unchecked.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackPlayerDeleteJsonObjectClosure1x1(private val rtffhCookie: String, private val accessToken:String, private val index: Int) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "function" to "playerDelete",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
            "index" to index
        )
    )
}
