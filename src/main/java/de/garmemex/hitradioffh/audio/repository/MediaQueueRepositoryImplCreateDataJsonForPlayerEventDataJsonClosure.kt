/*
 * Function object that builds a JSON player event from the stored event type and the repository's
 * player status.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MediaQueueRepositoryImplCreateDataJsonForPlayerEventDataJsonClosure(
    private val eventType: String,
    private val impl: MediaQueueRepositoryImpl
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "type" to eventType,
        "playerStatus" to impl.createPlayerStatusJsonObj()
    )
}
