/*
 * Builds the JSON message that carries a function name, a cookie, an access token and a
 * data.playlist array with one object per podcast. While mapping the podcasts, it writes to the
 * shared playbackPosition and shouldPlay references for each entry. Once invoke returns, they hold
 * the values set for the last podcast in the list. The podcast equal to currentPodcast gets the
 * live playback position and is marked as playing. Every other podcast uses its stored position
 * and is marked as not playing.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.Podcast

import java.util.concurrent.atomic.AtomicReference

internal class PlayerFragmentViewModelPlayChromeCastMediaClosure1x1(
    private val function: String,
    private val rtffhCookie: String,
    private val accessToken: String,
    private val podcasts: List<Podcast>,
    private val currentPodcast: AtomicReference<Podcast?>,
    private val playbackPosition: AtomicReference<Double?>,
    private val currentPlaybackPosition: AtomicReference<Any?>,
    private val shouldPlay: AtomicReference<Boolean?>,
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "function" to function,
            "rtffhcookie" to rtffhCookie,
            "access_token" to accessToken,

            "data" to json.obj(
                "playlist" to json.array(
                    podcasts.map {

                        // Podcasts are compared with ==, which uses Podcast's equals rather than
                        // identity. A null currentPodcast matches none of them.
                        if ((currentPodcast.get() != null) && (currentPodcast.get()!! == it)){

                            // currentPlaybackPosition must hold a Number for the matching podcast:
                            // null or any other type throws on the cast. An Int 42 becomes 42.0.
                            playbackPosition.set((currentPlaybackPosition.get() as Number).toDouble())
                            shouldPlay.set(true)
                        } else {
                            playbackPosition.set(it.playbackPosition)
                            shouldPlay.set(false)
                        }

                        // The regex keeps only ASCII letters, digits and spaces, so "Folge 3: Über
                        // uns" becomes "Folge 3 ber uns". Colors go out as a two-element array of
                        // start and end.
                        json.obj(
                            "audioId" to it.audioId,
                            "isPlaying" to shouldPlay.get(),
                            "currentPlaybackPosition" to playbackPosition.get(),
                            "title" to it.title.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                            "artist" to it.artist.replace("[^A-Za-z0-9 ]".toRegex(), "").replace("\"", "").replace("\\", ""),
                            "sound" to it.sound,
                            "duration" to it.durationInSeconds,
                            "color" to json.array(it.startColor, it.endColor),
                            "image" to it.image,
                            "sharetext" to it.sharetext,
                            "landingpage" to it.landingpage,
                        )
                    },
                ),
            ),
        )
    }
}
