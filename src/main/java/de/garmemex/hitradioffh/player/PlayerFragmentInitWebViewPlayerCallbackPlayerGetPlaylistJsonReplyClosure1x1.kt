package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast

/**
 * Builds the JSON reply describing the playlist and the current position.
 *
 * Each entry has `title`, `artist`, `duration` (in seconds) and `imageURL`.
 *
 * @property position The index of the current entry in the playlist.
 * @property podcasts The [Podcast] instances which make up the playlist.
 * @return A JSON object with `positionIndex` and `playlist`.
 */
internal class PlayerFragmentInitWebViewPlayerCallbackPlayerGetPlaylistJsonReplyClosure1x1(
        val position: Int,
        val podcasts: List<Podcast>
) : (KlaxonJson) -> JsonObject {
    override fun invoke(klaxonJson: KlaxonJson): JsonObject =
            klaxonJson.obj("positionIndex" to position, "playlist" to run {
                podcasts.map {
                    klaxonJson.obj(
                            "title" to it.title,
                            "artist" to it.artist,
                            "duration" to it.durationInSeconds,
                            "imageURL" to it.image
                    )
                }.run(klaxonJson::array)
            })
}
