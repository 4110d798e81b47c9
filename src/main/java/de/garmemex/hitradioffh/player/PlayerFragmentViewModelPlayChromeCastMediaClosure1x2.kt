/*
 * Builds a Klaxon JSON object holding the given function name, cookie and access token, plus a
 * nested data.video object filled from the first entry of videos.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.Video

internal class PlayerFragmentViewModelPlayChromeCastMediaClosure1x2(
    private val function: String,
    private val rtffhCookie: String,
    private val accessToken: String,
    private val videos: List<Video>,
) : (KlaxonJson) -> JsonObject {
    /**
     * videos must be non-empty, since videos[0] throws IndexOutOfBoundsException on an empty list,
     * and entries after the first are ignored.
     */
    override fun invoke(json: KlaxonJson): JsonObject {
        // Title and artist keep only ASCII letters, digits and spaces, so "AC/DC & Co." becomes
        // "ACDC  Co". isPlaying is the string "true" and not a boolean.
        return json.obj(
            "function" to function,
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,
            "data" to json.obj(
                "video" to json.obj(
                    "audioId" to videos[0].audioId,
                    "isPlaying" to "true",
                    "title" to videos[0].title.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                    "artist" to videos[0].artist.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                    "sound" to videos[0].sound,
                    "duration" to videos[0].durationInSeconds,
                    "color" to json.array(videos[0].startColor, videos[0].endColor),
                    "image" to videos[0].image,
                    "sharetext" to videos[0].sharetext,
                    "landingpage" to videos[0].landingpage,
                ),
            ),
        )
    }
}
