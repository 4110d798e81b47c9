/*
 * Builds a Klaxon JSON object describing player state with the supplied KlaxonJson builder. The
 * playing flag and podcast mode are read from the activity on each invoke, while station, index,
 * podcast and position are fixed at construction.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast

internal class MainHostActivityPlayerCallbackGetStateClosure1x1(private val activity: MainHostActivity, private val stationKey: String, private val position: Int, private val podcast: Podcast?, private val playbackPosition: Int) : (KlaxonJson) -> JsonObject  {
    /**
     * With a null podcast, every podcast field becomes null. The position is divided by 1000, so
     * 2500 becomes 2.5. Artist and title keep only letters, digits and spaces, so "AC/DC" becomes
     * "ACDC".
     */
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "isPlaying" to activity.isPlaying(),
        "isPodcast" to activity.viewModel.podcastMode,
        "station" to stationKey,
        "positionIndex" to position,
        "playlistElement" to json.obj(
            "audioId" to podcast?.audioId,
            "isPlaying" to podcast?.isPlaying,
            "currentPlaybackPosition" to playbackPosition/1000.0F,
            "artist" to podcast?.artist?.replace("[^A-Za-z0-9 ]".toRegex(), "")?.replace("\"", "")?.replace("\\", ""),
            "title" to podcast?.title?.replace("[^A-Za-z0-9 ]".toRegex(), "")?.replace("\"", "")?.replace("\\", ""),
            "sound" to podcast?.sound,
            "duration" to podcast?.durationInSeconds,
            "color" to    json.array(podcast?.startColor, podcast?.endColor),
            "image" to    podcast?.image,
            "sharetext" to  podcast?.sharetext,
            "landingpage" to podcast?.landingpage
        )
    )
}
