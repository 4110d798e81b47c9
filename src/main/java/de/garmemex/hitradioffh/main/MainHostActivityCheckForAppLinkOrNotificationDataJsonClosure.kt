/*
 * Builds a JSON object holding an access token, a refresh token and an expiry value that may be
 * null, given a Klaxon builder when invoked.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityCheckForAppLinkOrNotificationDataJsonClosure(private val accessToken: String, private val refreshToken: String, private val expiresIn: Int?) : (KlaxonJson) -> JsonObject  {
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "accessToken" to accessToken,
        "refreshToken" to refreshToken,
        "expiresIn" to expiresIn

    )
}
