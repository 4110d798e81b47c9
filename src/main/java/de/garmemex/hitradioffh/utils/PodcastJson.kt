/*
 * Builds a Podcast from one playlist element of the web player. Missing keys fall back to "",
 * false or 0.0, and coverImage is always null. Each call draws a new random uuid, so two calls on
 * the same object give podcasts with different uuids.
 */
package de.garmemex.hitradioffh.utils

import android.content.Context

import de.garmemex.hitradioffh.audio.repository.Podcast

import java.util.UUID

import org.json.JSONObject

/** a playlist element of the web player (the keys the app sends back to the page) as [Podcast] */
fun JSONObject.createPodcastFromJson(context: Context): Podcast {
    // An absent color array gives "" for both colors; otherwise entries 0 and 1 are used, and a
    // missing index also reads as "".
    val color = optJSONArray("color")
    return Podcast(
        uuid = UUID.randomUUID().toString(),
        audioId = optString("audioId"),
        isPlaying = optBoolean("isPlaying", false),
        playbackPosition = optDouble("currentPlaybackPosition", 0.0),
        artist = optString("artist"),
        title = optString("title"),
        sound = optString("sound"),
        durationInSeconds = optDouble("duration", 0.0),
        image = optString("image"),
        sharetext = optString("sharetext"),
        landingpage = optString("landingpage"),
        startColor = color?.optString(0) ?: "",
        endColor = color?.optString(1) ?: "",
        coverImage = null,
        context = context
    )
}
