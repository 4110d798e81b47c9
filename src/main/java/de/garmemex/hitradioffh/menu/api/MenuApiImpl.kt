/*
 * Fetches the menu configuration over HTTP and parses the JSON body into a MenuResponse with Gson.
 * The request carries the stored access token and, if one was cached, an ETag for a conditional
 * request. On a 401 it asks loginApi to refresh the token, rereads it from the default shared
 * preferences and retries once. A second 401 becomes LogoutException, and other failures are
 * rethrown. A 304 reply returns null; otherwise any non-blank ETag is saved under "etagMenuJson"
 * for the next call.
 */
package de.garmemex.hitradioffh.menu.api

import android.content.Context
import android.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.misc.LogoutException
import timber.log.Timber
import java.net.URLEncoder

class MenuApiImpl(val context: Context, val loginApi: LoginApi) : MenuApi {
    override suspend fun fetchMenu(): MenuResponse? {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val preAccessToken = preferences.getString("access_token", null)
        // The token goes into a query string, so it is URL-encoded; for example "a+b" becomes
        // "a%2Bb". If no token is stored this is null.
        val accessToken = preAccessToken?.let { URLEncoder.encode(it, "UTF-8") }

        // The URL already has "?version=", so the token parameter built below must start with "&".
        val url = context.getString(R.string.URL_APP_CONFIG_MENU) + "?version=" + URLEncoder.encode(
                "9.3.1",
                "UTF-8"
        )

        // With no stored token the parameter is left out entirely, and the request goes without
        // authentication.
        val accessTokenParameter = accessToken?.let { "&access_token=$it" } ?: ""
        Timber.d("accessToken present: ${accessToken != null}")
        // the etag read here is also sent with the retried request
        val etag = preferences.getString("etagMenuJson", null)
        Timber.d("fetchMenu: etag from prefs $etag")
        // If-None-Match is added only when an ETag is cached, so the first fetch is always
        // unconditional.
        val (_, response, result) = Fuel.get(url + accessTokenParameter).let {
            if (etag != null) {
                it.appendHeader("If-None-Match" to etag)
            } else  {
                it
            }
        }.awaitStringResponseResult()

        when (result) {
            is Result.Failure -> if (result.error.response.statusCode == 401) {
                // Token ist abgelaufen
                // holen wir uns ein neues:
                loginApi.refreshOAuthToken()
                // und versuchen den Request nochmal abzusenden
                val newAccessToken = preferences.getString("access_token", null)?.let {
                    URLEncoder.encode(it, "UTF-8")
                }
                // The parameter is rebuilt from preferences rather than reused, so the retry
                // carries whatever token refreshOAuthToken stored.
                val newAccessTokenParameter = newAccessToken?.let { "&access_token=$it" } ?: ""
                val (_, retryResponse, retryResult) = Fuel.get(url + newAccessTokenParameter).let {
                    if (etag != null) {
                        it.appendHeader("If-None-Match" to etag)
                    } else  {
                        it
                    }
                }.awaitStringResponseResult()
                when (retryResult) {
                    is Result.Failure -> {
                        // A 401 after a refresh means the new token was also rejected, so the user
                        // has to log in again.
                        if (retryResult.error.response.statusCode == 401) {
                            // nochmal 401, einloggen erforderlich
                            throw LogoutException()
                        } else {
                            throw retryResult.error
                        }
                    }
                    is Result.Success -> {
                        // Null tells the caller the menu is unchanged since the cached ETag.
                        if (retryResponse.statusCode == 304) {
                            Timber.d("fetchMenu: skipping parsing for response2")
                            return null
                        } else {
                            //weiter geht's mit ... retryResult.get()
                            if (retryResponse.header("ETag").isNotEmpty()) {
                                // Only the first ETag value is used. Blank values are not saved,
                                // so the previous ETag stays in place.
                                val newEtag = retryResponse.header("ETag").first().toString()
                                Timber.d("fetchMenu: response2 etag $newEtag")
                                if (newEtag.isNotBlank()) {
                                    preferences.edit().putString("etagMenuJson", newEtag).apply()
                                }
                            }
                            // This parses the retry's body, not the first response's.
                            return Gson().fromJson(retryResult.get(), MenuResponse::class.java)
                        }
                    }
                }
            } else {
                // irgendeinen anderen Fehler
                throw result.error
            }
            is Result.Success -> {
                // Same 304 and ETag handling as the retry branch, applied to the first response.
                if (response.statusCode == 304) {
                    Timber.d("fetchMenu: skipping parsing for response")
                    return null
                } else {
                    //weiter geht's mit ... result.get()
                    if (response.header("ETag").isNotEmpty()) {
                        val newEtag = response.header("ETag").first().toString()
                        Timber.d("fetchMenu: response etag $newEtag")
                        if (newEtag.isNotBlank()) {
                            preferences.edit().putString("etagMenuJson", newEtag).apply()
                        }
                    }
                    return Gson().fromJson(result.get(), MenuResponse::class.java)
                }
            }
        }
    }
}
