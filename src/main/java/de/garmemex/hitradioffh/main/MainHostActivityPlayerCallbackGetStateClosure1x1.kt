package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import de.garmemex.hitradioffh.audio.repository.Podcast
import java.util.concurrent.atomic.AtomicReference

internal class MainHostActivityPlayerCallbackGetStateClosure1x1(private val activity: MainHostActivity, private val stationKey: String, private val position: Int, private val podcast: AtomicReference<Podcast?>, private val playbackPosition: Int) : (KlaxonJson) -> JsonObject  {
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "isPlaying" to activity.isPlaying(),
        "isPodcast" to activity.viewModel.podcastMode,
        "station" to stationKey,
        "positionIndex" to position,
        "playlistElement" to json.obj(
            "audioId" to podcast.get()?.audioId,
            "isPlaying" to podcast.get()?.isPlaying,
            "currentPlaybackPosition" to playbackPosition/1000.0F,
            "artist" to podcast.get()?.artist?.replace("[^A-Za-z0-9 ]".toRegex(), "")?.replace("\"", "")?.replace("\\", ""),
            "title" to podcast.get()?.title?.replace("[^A-Za-z0-9 ]".toRegex(), "")?.replace("\"", "")?.replace("\\", ""),
            "sound" to podcast.get()?.sound,
            "duration" to podcast.get()?.durationInSeconds,
            "color" to    json.array(podcast.get()?.startColor, podcast.get()?.endColor),
            "image" to    podcast.get()?.image,
            "sharetext" to  podcast.get()?.sharetext,
            "landingpage" to podcast.get()?.landingpage
        )
    )
}
