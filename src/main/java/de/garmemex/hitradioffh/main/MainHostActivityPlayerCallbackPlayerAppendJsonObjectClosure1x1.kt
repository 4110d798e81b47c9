/*
 * Builds a playerAppend command as JSON. The function name, cookie and access token sit at the top
 * level. Under data sit one podcast, rendered as a playlist element, and the index it is to be
 * added at.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast

/**
 * The index is written exactly as given, with no range or sign check.
 */
internal class MainHostActivityPlayerCallbackPlayerAppendJsonObjectClosure1x1(private val rtffhCookie: String, private val accessToken:String,  private val podcast: Podcast, private val index: Int) : (KlaxonJson) -> JsonObject {

    /**
     * The podcast's fields are read when invoke runs, not when the closure is created. Colors go
     * out as a two-element array, start color first, and duration uses the podcast's seconds
     * value.
     */
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "function" to "playerAppend",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
            "playlistElement" to json.obj(
                "audioId" to podcast.audioId,
                "isPlaying" to podcast.isPlaying,
                "currentPlaybackPosition" to podcast.playbackPosition,
                "title" to podcast.title,
                "artist" to podcast.artist,
                "sound" to podcast.sound,
                "duration" to podcast.durationInSeconds,
                "color" to  json.array(podcast.startColor, podcast.endColor),
                "image" to podcast.image,
                "sharetext" to  podcast.sharetext,
                "landingpage" to  podcast.landingpage
            ),
            "index" to index
        )
    )
}
