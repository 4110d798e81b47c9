/*
 * Function object that builds a playerPlay request with cookie, access token, the repository's
 * listener id and the current station's key as webradio.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MediaQueueRepositoryImplGetCurrentMediaItemClosure2(
    private val rtffhCookie: String?,
    private val accessToken: String?,
    private val impl: MediaQueueRepositoryImpl,
    private val currentStation: StationEntity?
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "function" to "playerPlay",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "listener_id" to impl.getListenerId(),
        "data" to json.obj(
            "webradio" to currentStation?.key
        )
    )
}
