/*
 * Sends three kinds of tracking events (volume changes, shares and playback positions) as Fuel
 * POST requests to URLs held in string resources. Each method reads the stored "rtffh_cookie" from
 * the default shared preferences, adds a URL-encoded fixed version query parameter, runs the
 * request on Dispatchers.IO and only logs the outcome through Timber. Fuel failures and thrown
 * errors are both caught and logged, so callers get neither a result nor an exception. The methods
 * share only the Context and its preferences and need no call order.
 */
package de.garmemex.hitradioffh.tracking

import androidx.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import de.garmemex.hitradioffh.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class TrackingApiImpl(val context: android.content.Context): TrackingApi {

    override suspend fun sendVolumeChange(stationKey: String, changeDirection: String, volumePercent: Int, auto: Boolean) {
        Timber.d("sendVolumeChange: called")

        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing cookie falls back to the default, so the parameter is still sent with an
            // empty value rather than left out.
            val rtffhCookie = preferences.getString("rtffh_cookie", "")

            val versionEnc = java.net.URLEncoder.encode("9.3.1", "UTF-8")

            // listOfNotNull drops the null entry, so the context parameter is only sent when auto
            // is true.
            val urlParams = listOfNotNull(
                    "station" to stationKey,
                    "volume" to volumePercent,
                    "direction" to changeDirection,
                    "rtffhCookie" to rtffhCookie,
                    if (auto) "context" to "androidauto" else null
            )
            val url = context.getString(R.string.URL_VOLUME_JSON) + "?version=" + versionEnc

            // Only the Result is kept. The request and response objects are discarded, and the
            // network call stays off the caller's dispatcher.
            val (_, _, result) = withContext(Dispatchers.IO) {
                Fuel.post(url, urlParams).awaitResponseResult(StringDeserializer())
            }
            when (result) {
                is com.github.kittinunf.result.Result.Success -> {
                    Timber.d("sendVolumeChange: Success")
                }
                is com.github.kittinunf.result.Result.Failure -> {
                    // A failed request, including an error response, arrives here as a Failure
                    // value rather than as an exception.
                    Timber.e(result.error)
                }
            }
        } catch (t: Throwable) {
            // Errors thrown outside Fuel's Result, such as those from preferences or resource
            // lookup, end here and are only logged.
            Timber.e(t)
        }
    }

    override suspend fun sendShare(stationKey: String, songId: String) {
        Timber.d("sendShare: called")

        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val rtffhCookie = preferences.getString("rtffh_cookie", "")

            val versionEnc = java.net.URLEncoder.encode("9.3.1", "UTF-8")

            // Builds the same kind of name-value pairs as the volume call, with no optional
            // entries.
            val urlParams = mutableListOf<Pair<String, Any?>>().apply {
                add("station" to stationKey)
                add("songId" to songId)
                add("rtffhCookie" to rtffhCookie)
            }
            val url = context.getString(R.string.URL_SHARE) + "?version=" + versionEnc

            Timber.d("sendShare: url " + url)
            val (_, _, result) = withContext(Dispatchers.IO) {
                Fuel.post(url, urlParams).awaitResponseResult(StringDeserializer())
            }
            when (result) {
                is com.github.kittinunf.result.Result.Success -> {
                    Timber.d("sendShare: Success")
                }
                is com.github.kittinunf.result.Result.Failure -> {
                    Timber.e(result.error)
                }
            }
        } catch (t: Throwable) {
            Timber.e(t)
        }
    }

    override suspend fun sendCurrentPlaybackPosition(audioId: String, playbackPosition: Int) {
        // Position is sent in seconds; negative positions are reported as -1
        val seconds = if (playbackPosition >= 0) {
            // Example: 12345 ms becomes 12.345f, and 0 stays 0f.
            playbackPosition / 1000f
        } else {
            -1f
        }

        Timber.d("sendCurrentPlaybackPosition ($audioId) :: Pos = $seconds")

        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Unlike the cookie, a missing access token defaults to null so that it can be left
            // out of the URL entirely.
            val rtffhAccessToken = preferences.getString("access_token", null)
            val rtffhAccessTokenEnc = rtffhAccessToken?.let { java.net.URLEncoder.encode(it, "UTF-8") }
            val rtffhCookie = preferences.getString("rtffh_cookie", "")

            val versionEnc = java.net.URLEncoder.encode("9.3.1", "UTF-8")

            // The token goes into the query string, and "&access_token=" is appended only when a
            // token was stored.
            val url = context.getString(R.string.URL_AUDIO_TRACKING) + "?version=" + versionEnc + (rtffhAccessTokenEnc?.let { "&access_token=" + it } ?: "")

            // None of these pairs can be null, so all three parameters are always sent.
            val urlParams = listOfNotNull(
                    "audioId" to audioId,
                    "currentPlaybackPosition" to seconds,
                    "rtffhCookie" to rtffhCookie
            )
            val (_, _, result) = withContext(Dispatchers.IO) {
                Fuel.post(url, urlParams).awaitResponseResult(StringDeserializer())
            }
            when (result) {
                is com.github.kittinunf.result.Result.Success -> {
                    // On success, get() yields the response body string, which is logged.
                    val data = result.get()
                    Timber.d("sendCurrentPlaybackPosition: Success - $data")
                }
                is com.github.kittinunf.result.Result.Failure -> {
                    Timber.e(result.error)
                }
            }
        } catch (t: Throwable) {
            Timber.e(t)
        }
    }

}
