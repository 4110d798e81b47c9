/*
 * Maps a Dminfos record into a flat JSON object of strings when invoked with a KlaxonJson builder,
 * so all eleven keys are always present.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.api.playlistEvent.Dminfos

internal class MediaQueueRepositoryImplCreateTitleInfoJsonObjClosure(
    private val dminfos: Dminfos
) : (KlaxonJson) -> JsonObject {
    /**
     * Null fields become empty strings; only title and artist are cleaned, losing just double
     * quotes and backslashes, so Say "Hi" becomes Say Hi.
     */
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "id" to (dminfos.id ?: ""),
        "masterSong" to (dminfos.masterid ?: ""),
        "shareText" to (dminfos.sharetext ?: ""),
        "landingpage" to (dminfos.landingpage ?: ""),
        "title" to (dminfos.title ?: "").replace("\"", "").replace("\\", ""),
        "artist" to (dminfos.artist ?: "").replace("\"", "").replace("\\", ""),
        "cover" to (dminfos.cover ?: ""),
        "hook" to (dminfos.hook ?: ""),
        "amazon" to (dminfos.amazon ?: ""),
        "itunes" to (dminfos.itunes ?: ""),
        "googleplay" to (dminfos.googleplay ?: "")
    )
}
