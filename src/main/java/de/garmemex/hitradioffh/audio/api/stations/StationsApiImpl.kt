/*
 * Fetches the station list as JSON from a URL kept in string resources, adding a version and, when
 * one is stored, the access token as query parameters. It sends the saved ETag as If-None-Match,
 * so a 304 reply skips parsing and yields null. On any other success it saves the new ETag and
 * parses the body with Gson into StationsResponse. On a 401 the token is refreshed through
 * LoginApi and the request is sent once more, and a second 401 becomes a LogoutException. Both the
 * token and the ETag live in the default shared preferences, under "access_token" and
 * "etagStationsJson".
 */
package de.garmemex.hitradioffh.audio.api.stations

import android.content.Context
import android.preference.PreferenceManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import com.google.gson.Gson

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.misc.LogoutException

import java.net.URLEncoder

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Reads and writes the default shared preferences of the given context; loginApi is only used to
 * refresh the token after a 401.
 */
class StationsApiImpl(
    val context: Context,
    val loginApi: LoginApi
) : StationsApi {

    /**
     * Returns the parsed stations, or null when the server answers 304; failures other than a
     * repeated 401 are rethrown as the Fuel error.
     */
    override suspend fun fetchStations(): StationsResponse? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val accessToken = prefs.getString("access_token", null)
        // Encoding keeps characters such as + or & in the token from breaking the query string; a
        // null token means no access_token parameter at all.
        val encodedAccessToken = accessToken?.let { URLEncoder.encode(it, "UTF-8") }
        val auth = if (encodedAccessToken != null) "&access_token=$encodedAccessToken" else ""

        val encodedVersion = URLEncoder.encode("9.3.1", "UTF-8")
        // The URL without auth is kept apart so the retry can append a fresh token to it.
        val url = "${context.getString(R.string.URL_STATIONS_JSON)}?version=$encodedVersion"
        val finalUrl = "$url$auth"

        Timber.d("accessToken: ${if (encodedAccessToken != null) "present" else "absent"}")
        val request = Fuel.get(finalUrl)
        val storedEtag = prefs.getString("etagStationsJson", null)
        Timber.d("fetchStations: etag from prefs $storedEtag")

        // With an ETag stored from an earlier fetch the header is added; on first run nothing is
        // stored and the request is unconditional.
        val etaggyRequest = if (storedEtag != null) {
            request.appendHeader("If-None-Match" to storedEtag)
        } else {
            request
        }

        // The blocking network call runs on the IO dispatcher; the first element of the result,
        // the request, is discarded.
        val (_, response, stringResponseResult) = withContext(Dispatchers.IO) {
            etaggyRequest.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        // Token expired: refresh it and retry once with the new token
        if (stringResponseResult is Result.Failure && stringResponseResult.error.response.statusCode == 401) {
            loginApi.refreshOAuthToken()
            // The token is read again after the refresh, so the retry sends whatever value is
            // stored then, or no token if none is.
            val newAccessToken = prefs.getString("access_token", null)
            val encodedNewAccessToken = newAccessToken?.let { URLEncoder.encode(it, "UTF-8") }
            val newAuth = if (encodedNewAccessToken != null) "&access_token=$encodedNewAccessToken" else ""
            val newRequest = Fuel.get("$url$newAuth")
            // The retry reuses the ETag read before the first attempt, so it can still receive a
            // 304.
            val newEtaggyRequest = if (storedEtag != null) {
                newRequest.appendHeader("If-None-Match" to storedEtag)
            } else {
                newRequest
            }

            val (_, retryResponse, retryResponseResult) = withContext(Dispatchers.IO) {
                newEtaggyRequest.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
            }

            when (retryResponseResult) {
                is Result.Success -> {
                    Timber.d("fetchStations: response2 $retryResponse")
                    val jsonString = retryResponseResult.get()
                    // A 304 means the stored copy is current, so null is returned and nothing is
                    // parsed.
                    if (retryResponse.statusCode == 304) {
                        Timber.d("fetchStations: skipping parsing for response2")
                        return null
                    } else {
                        // Only the first ETag header value is kept, and only if it is not blank;
                        // apply() writes it asynchronously.
                        if (retryResponse.header("ETag").isNotEmpty()) {
                            val etag = retryResponse.header("ETag").first().toString()
                            Timber.d("fetchStations: response2 etag $etag")
                            if (etag.isNotBlank()) {
                                prefs.edit().putString("etagStationsJson", etag).apply()
                            }
                        }
                        val start = System.currentTimeMillis()
                        val stations: StationsResponse? = Gson().fromJson(
                            jsonString,
                            StationsResponse::class.java
                        )
                        Timber.d("fetchStations: Gson parse time ${System.currentTimeMillis() - start}ms")
                        return stations
                    }
                }
                is Result.Failure -> {
                    // A 401 even after a refresh is surfaced as LogoutException; any other retry
                    // failure rethrows the Fuel error.
                    if (retryResponseResult.error.response.statusCode == 401) {
                        throw LogoutException()
                    } else {
                        Timber.d("fetchStations: response2 $retryResponse")
                        throw retryResponseResult.error
                    }
                }
            }
        }

        Timber.d("fetchStations: response $response")
        when (stringResponseResult) {
            is Result.Success -> {
                val jsonString = stringResponseResult.get()
                // On 304 nothing is returned here, and control falls through to the final null.
                if (response.statusCode == 304) {
                    Timber.d("fetchStations: skipping parsing for response")
                } else {
                    if (response.header("ETag").isNotEmpty()) {
                        val etag = response.header("ETag").first().toString()
                        Timber.d("fetchStations: response etag $etag")
                        if (etag.isNotBlank()) {
                            prefs.edit().putString("etagStationsJson", etag).apply()
                        }
                    }
                    val start = System.currentTimeMillis()
                    val stations: StationsResponse? = Gson().fromJson(
                        jsonString,
                        StationsResponse::class.java
                    )
                    Timber.d("fetchStations: Gson parse time ${System.currentTimeMillis() - start}ms")
                    return stations
                }
            }
            is Result.Failure -> {
                // First-attempt failures other than 401 propagate unchanged to the caller.
                throw stringResponseResult.error
            }
        }

        // Reached only when the first attempt succeeded with a 304.
        return null
    }
}
