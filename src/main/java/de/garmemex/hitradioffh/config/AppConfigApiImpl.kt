/*
 * Downloads the app config JSON with Fuel, sending the stored ETag as If-None-Match. A 304 reply
 * yields null; otherwise the new ETag is saved and the body is parsed into AppConfig.
 */
package de.garmemex.hitradioffh.config

import android.content.Context
import android.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.google.gson.Gson
import de.garmemex.hitradioffh.R
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

class AppConfigApiImpl(val context: Context) : AppConfigApi {

    // null when the config is unchanged since the last fetch (ETag)
    override suspend fun fetchAppConfig(): AppConfig? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val url = context.getString(R.string.URL_APP_CONFIG) + "?version=" + URLEncoder.encode("9.3.1", "UTF-8")
        val etag = preferences.getString("etagAppConfigJson", null)
        val (_, response, result) = withContext(Dispatchers.IO) {
            // The header is added only once an ETag has been stored, so the first fetch is
            // unconditional.
            Fuel.get(url).let { if (etag != null) it.appendHeader("If-None-Match" to etag) else it }
                .awaitStringResponseResult()
        }
        // result.get() throws if Fuel reports a failure, so a failed request leaves before the
        // status check and stores nothing.
        val json = result.get()
        if (response.statusCode == 304) {
            Timber.d("fetchAppConfig: skipping parsing for response")
            return null
        }
        // Only the first ETag header value is kept, and it is saved before the body is parsed.
        response.header("ETag").firstOrNull()?.let {
            preferences.edit().putString("etagAppConfigJson", it).apply()
        }
        return Gson().fromJson(json, AppConfig::class.java)
    }
}
