/*
 * Fetches one playlist event over HTTP and parses the JSON body into a PlaylistEventResponse. The
 * request runs on the IO dispatcher, and any failure in transport, status or parsing is logged and
 * turned into null.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

import android.content.Context

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import de.garmemex.hitradioffh.R

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class PlaylistEventApiImpl(val context: Context) : PlaylistEventApi {
    var shouldBeCoverOnly = false

    override suspend fun fetchPlaylistEvent(eventId: Int, stationKey: String): PlaylistEventResponse? {
        val version = URLEncoder.encode("9.3.1", "UTF-8")

        val url =
            context.getString(R.string.url_playlist_api) + "?id=$eventId&station=$stationKey&version=$version"

        Timber.d("fetchPlaylistEvent: $url")

        // Only the result is kept; exceptions thrown by the request itself end the call with null.
        val (_, _, result) = try {
            withContext(Dispatchers.IO) {
                Fuel.get(url).awaitResponseResult(StringDeserializer())
            }
        } catch (e: Throwable) {
            Timber.e(e)

            return null
        }

        return try {
            // A failed result is rethrown so that it is logged and returned as null by the same
            // catch that handles JSON parse errors.
            when (result) {
                is Result.Failure -> throw result.error
                is Result.Success -> Gson().fromJson(result.value, PlaylistEventResponse::class.java)
            }
        } catch (e: Throwable) {
            Timber.e(e)

            null
        }
    }
}
