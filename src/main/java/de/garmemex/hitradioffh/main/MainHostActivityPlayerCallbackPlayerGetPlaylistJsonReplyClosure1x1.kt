/*
 * Builds the reply to a playlist request as JSON: the current position index, then each podcast as
 * a playlist element in list order. Only the element whose index equals position takes its
 * playback position from the live playbackPositionMs; the others keep their stored value.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast

internal class MainHostActivityPlayerCallbackPlayerGetPlaylistJsonReplyClosure1x1(private val position: Int, private val podcasts: List<Podcast>, private val playbackPositionMs: Int) : (KlaxonJson) -> JsonObject {

    /**
     * Milliseconds become seconds by dividing by 1000.0F, so 83500 gives 83.5. If position matches
     * no index, every element keeps its stored value. Title and artist keep only ASCII letters,
     * digits and spaces, so "Café & Co" becomes "Caf  Co".
     */
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "positionIndex" to position,
        "playlist" to json.array(podcasts.mapIndexed { index, podcast ->
            json.obj(
                "audioId" to podcast.audioId,
                "isPlaying" to podcast.isPlaying,
                "currentPlaybackPosition" to if (index == position) playbackPositionMs / 1000.0F else podcast.playbackPosition,
                "title" to podcast.title.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                "artist" to podcast.artist.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                "sound" to podcast.sound,
                "duration" to podcast.durationInSeconds,
                "color" to json.array(podcast.startColor, podcast.endColor),
                "image" to podcast.image,
                "sharetext" to podcast.sharetext,
                "landingpage" to podcast.landingpage
            )
        })
    )
}
