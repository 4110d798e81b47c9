/*
 * Maps the current track of a playlist event response into a flat Klaxon JSON object of eleven
 * string fields. Each field is read through the chain response, current, dminfos, field. A null at
 * any point, including a null response, yields an empty string instead of an error, so the object
 * always has the same keys.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse

internal class PlayerFragmentViewModelOnJSGetTitleInfoTitleInfoClosure1x1(
    private val playlistEventResponse: PlaylistEventResponse?,
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {

        // Only title and artist are cleaned: double quotes and backslashes are removed, so He said
        // "hi"\ becomes He said hi. The other fields, such as the share text and links, are passed
        // through as they are.
        return json.obj(
            "id" to (playlistEventResponse?.current?.dminfos?.id ?: ""),
            "masterSong" to (playlistEventResponse?.current?.dminfos?.masterid ?: ""),
            "shareText" to (playlistEventResponse?.current?.dminfos?.sharetext ?: ""),
            "landingpage" to (playlistEventResponse?.current?.dminfos?.landingpage ?: ""),
            "title" to (playlistEventResponse?.current?.dminfos?.title?.replace("\"", "")?.replace("\\", "") ?: ""),
            "artist" to (playlistEventResponse?.current?.dminfos?.artist?.replace("\"", "")?.replace("\\", "") ?: ""),
            "cover" to (playlistEventResponse?.current?.dminfos?.cover ?: ""),
            "hook" to (playlistEventResponse?.current?.dminfos?.hook ?: ""),
            "amazon" to (playlistEventResponse?.current?.dminfos?.amazon ?: ""),
            "itunes" to (playlistEventResponse?.current?.dminfos?.itunes ?: ""),
            "googleplay" to (playlistEventResponse?.current?.dminfos?.googleplay ?: ""),
        )
    }
}
