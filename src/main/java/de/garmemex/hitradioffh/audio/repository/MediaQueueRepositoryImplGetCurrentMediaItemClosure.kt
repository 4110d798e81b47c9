/*
 * Builds a playerPlay request with the cookie, access token and a playlist holding one JSON entry
 * per podcast, in list order. The podcast equal to currentPodcast is reported as playing at the
 * live position, and every other podcast as paused at its stored position. The playbackPosition
 * and isPlaying references are rewritten for each entry, so after a call they hold the last
 * podcast's values.
 */
package de.garmemex.hitradioffh.audio.repository

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex

internal class MediaQueueRepositoryImplGetCurrentMediaItemClosure(
    private val rtffhCookie: String?,
    private val accessToken: String?,
    private val podcasts: List<Podcast>,
    private val currentPodcast: AtomicReference<Podcast?>,
    private val playbackPosition: AtomicReference<Double?>,
    private val currentPlaybackPosition: AtomicReference<Long?>,
    private val isPlaying: AtomicReference<Boolean?>
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject = json.obj(
        "function" to "playerPlay",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
            "playlist" to json.array(podcasts.map {
                // Compares with equals, so a null currentPodcast matches nothing; a null live
                // position gives the playing entry a null position.
                if (currentPodcast.get()==it) {
                    playbackPosition.set(currentPlaybackPosition.get()?.toDouble())
                    isPlaying.set(true)
                } else {
                    playbackPosition.set(it.playbackPosition.toDouble())
                    isPlaying.set(false)
                }

                // Reads back the values set just above, so the setting step must stay before this
                // one.
                json.obj(
                    "audioId" to it.audioId,
                    "isPlaying" to isPlaying.get(),
                    "currentPlaybackPosition" to playbackPosition.get(),
                    "title" to it.title.replace(Regex("[^A-Za-z0-9 ]"), "").replace("\"", "").replace("\\", ""),
                    "artist" to it.artist.replace(Regex("[^A-Za-z0-9 ]"), "").replace("\"", "").replace("\\", ""),
                    "sound" to it.sound,
                    "duration" to it.durationInSeconds,
                    "color" to json.array(it.startColor, it.endColor),
                    "image" to it.image,
                    "sharetext" to it.sharetext,
                    "landingpage" to it.landingpage
                )
            }
            )
        )
    )
}
