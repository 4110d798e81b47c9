/*
 * Builds a traffic news URL from a string resource, the requested type and an optional saved
 * access token, fetches it on the IO dispatcher with Fuel and parses the body as a JSON list with
 * Gson.
 */
package de.garmemex.hitradioffh.audio.api.auto

import android.content.Context
import androidx.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import de.garmemex.hitradioffh.R
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AutoTrafficNewsImpl(val context: Context) : AutoTrafficNewsApi {

    // Fetches the traffic news of the given type; empty on any failure
    override suspend fun getTrafficNewsData(type : String): List<AutoTrafficNewsResponse> {
        val accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", null)
        // Encoding keeps characters such as & or = in the token from breaking the query string;
        // the value stays null when no token is saved.
        val encodedAccessToken = accessToken?.let { URLEncoder.encode(accessToken, "UTF-8") }

        val url = context.getString(R.string.URL_AUTO_NEWS_TRAFFIC_JSON) +
            "?type=$type" +
            (if (encodedAccessToken == null) "" else "&access_token=$encodedAccessToken")


        val request = Fuel.get(url)
        val (_, response, result) = withContext(Dispatchers.IO) {
            request.awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        result.fold({ success ->
            if (response.statusCode != 200) {
                // Any status other than 200, such as 404, counts as no data even when a body
                // arrived.
                return emptyList()
            }

            // The anonymous TypeToken subclass keeps the generic list type that Gson needs at
            // runtime.
            val listType = object : TypeToken<List<AutoTrafficNewsResponse>>() {}.type
            val jsonNewsList = try {
                Gson().fromJson<List<AutoTrafficNewsResponse>>(success, listType)
            } catch (e: JsonParseException) {
                null
            }
            // Gson can also return null, for an empty body, so that case becomes an empty list
            // too.
            return jsonNewsList ?: emptyList()
        }, { _ ->
            return emptyList()
        })
    }
}
