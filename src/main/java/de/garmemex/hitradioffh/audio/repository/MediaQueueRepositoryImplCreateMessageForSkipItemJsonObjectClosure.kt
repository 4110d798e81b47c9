/*
 * Function object that builds a playerSkip request with cookie, access token and the given
 * direction nested under data.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MediaQueueRepositoryImplCreateMessageForSkipItemJsonObjectClosure(
    private val rtffhCookie: String?,
    private val accessToken: String?,
    private val direction: String
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "function" to "playerSkip",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj("direction" to direction)
    )
}
