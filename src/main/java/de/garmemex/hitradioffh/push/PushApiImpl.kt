/*
 * Posts the push token, plus the previous one when given, as form parameters to a resource URL
 * carrying a fixed version and, if stored, the access token; the request runs on the IO
 * dispatcher.
 */
package de.garmemex.hitradioffh.push

import android.content.Context
import android.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import de.garmemex.hitradioffh.R
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PushApiImpl(val context: Context) : PushApi {

    // registers the push token with the backend; a failure throws
    override suspend fun sendRegistration(token: String, oldToken: String?) {
        val accessToken = PreferenceManager.getDefaultSharedPreferences(context).getString("access_token", null)
        val url = context.getString(R.string.URL_PUSHTOKEN_JSON) + "?version=" + URLEncoder.encode("9.3.1", "UTF-8") +
                (accessToken?.let { "&access_token=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        // listOfNotNull drops the entry for a null oldToken, so a first registration sends only
        // token.
        val parameters = listOfNotNull("token" to token, oldToken?.let { "oldToken" to it })
        val (_, _, result) = withContext(Dispatchers.IO) {
            Fuel.post(url, parameters).awaitStringResponseResult()
        }
        result.get()
    }
}
