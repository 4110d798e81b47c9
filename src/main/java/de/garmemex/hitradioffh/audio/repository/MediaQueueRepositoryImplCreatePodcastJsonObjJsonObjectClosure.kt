/*
 * Singleton with no state whose invoke always returns a new empty JSON object.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal object MediaQueueRepositoryImplCreatePodcastJsonObjJsonObjectClosure : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj()
}
