/*
 * Function object that builds a playerPlayElement request with cookie, access token and a data
 * block holding the element index and playback position.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import java.util.concurrent.atomic.AtomicReference

internal class MediaQueueRepositoryImplCreateMessageForPlayerPlayElementJsonObjectClosure(
    private val rtffhCookie: String?,
    private val accessToken: String?,
    private val id: Long,
    private val playbackPosition: AtomicReference<Long?>
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "function" to "playerPlayElement",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
            "index" to id,
            "playbackPosition" to playbackPosition.get()
        )
    )
}
