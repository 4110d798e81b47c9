package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse

internal class PlayerFragmentViewModelOnJSGetTitleInfoTitleInfoClosure1x1(
    private val per: PlaylistEventResponse?,
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {

        return json.obj(
            "id" to (per?.current?.dminfos?.id ?: ""),
            "masterSong" to (per?.current?.dminfos?.masterid ?: ""),
            "shareText" to (per?.current?.dminfos?.sharetext ?: ""),
            "landingpage" to (per?.current?.dminfos?.landingpage ?: ""),
            "title" to (per?.current?.dminfos?.title?.replace("\"", "")?.replace("\\", "") ?: ""),
            "artist" to (per?.current?.dminfos?.artist?.replace("\"", "")?.replace("\\", "") ?: ""),
            "cover" to (per?.current?.dminfos?.cover ?: ""),
            "hook" to (per?.current?.dminfos?.hook ?: ""),
            "amazon" to (per?.current?.dminfos?.amazon ?: ""),
            "itunes" to (per?.current?.dminfos?.itunes ?: ""),
            "googleplay" to (per?.current?.dminfos?.googleplay ?: ""),
        )
    }
}
