/*
 * Builds a Klaxon JSON object for one Podcast when invoked with a KlaxonJson builder, taking the
 * playback position from the repository rather than from the podcast.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import kotlin.text.Regex

internal class MediaQueueRepositoryImplCreatePodcastJsonObjClosure(
    private val podcast: Podcast,
    private val impl: MediaQueueRepositoryImpl
) : (KlaxonJson) -> JsonObject {
    /**
     * Position is milliseconds divided by 1000, so 90500 becomes 90.5 seconds; artist and title
     * keep only letters, digits and spaces, so "AC/DC!" becomes "ACDC".
     */
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "audioId" to podcast.audioId,
        "isPlaying" to podcast.isPlaying,
        "currentPlaybackPosition" to impl.getPodcastPastMilliseconds().toFloat() / 1000f,
        "artist" to podcast.artist.replace(Regex("[^A-Za-z0-9 ]"), "").replace("\"", "").replace("\\", ""),
        "title" to podcast.title.replace(Regex("[^A-Za-z0-9 ]"), "").replace("\"", "").replace("\\", ""),
        "sound" to podcast.sound,
        "duration" to podcast.durationInSeconds,
        "color" to json.array(podcast.startColor, podcast.endColor),
        "image" to podcast.image,
        "sharetext" to podcast.sharetext,
        "landingpage" to podcast.landingpage
    )
}
