/*
 * Fetches the signed-in user's login data and refreshes the OAuth tokens kept in default shared
 * preferences. fetchLogin sends the stored access token. On a 401 it calls refreshOAuthToken,
 * which writes new tokens back to the preferences, and then retries once with the re-read token. A
 * refused refresh or a second 401 ends in LogoutException.
 */
package de.garmemex.hitradioffh.login.api

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.google.gson.Gson
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.misc.LogoutException
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

class LoginApiImpl(val context: Context) : LoginApi {

    // the login response of the signed-in user; null when nobody is signed in
    override suspend fun fetchLogin(): LoginResponse? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        if (prefs.getString("access_token", null) == null) return null

        // A var destructuring of Fuel's request, response and result, so the retry below can
        // overwrite response and result.
        var (_, response, result) = requestLogin(prefs.getString("access_token", null))
        if (response.statusCode == 401) {
            // token expired: refresh it and try once more
            refreshOAuthToken()
            // Reads the token from preferences again because refreshOAuthToken has just stored a
            // new one there.
            val retry = requestLogin(prefs.getString("access_token", null))
            response = retry.second
            result = retry.third
            if (response.statusCode == 401) throw LogoutException()
        }
        // For a failed result other than a handled 401, such as a 500, result.get() throws the
        // request's error.
        return Gson().fromJson(result.get(), LoginResponse::class.java)
    }

    private suspend fun requestLogin(accessToken: String?) = withContext(Dispatchers.IO) {
        val version = URLEncoder.encode("9.3.1", "UTF-8")
        // With a null token, the query carries only the version parameter.
        val token = accessToken?.let { "&access_token=" + URLEncoder.encode(it, "UTF-8") } ?: ""
        Fuel.get(context.getString(R.string.URL_LOGIN_JSON) + "?version=$version$token")
            .awaitStringResponseResult()
    }

    // trades the refresh token for a new access token; a rejected refresh token means logged out
    override suspend fun refreshOAuthToken() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val refreshToken = prefs.getString("refresh_token", null) ?: throw LogoutException()
        val parameters = listOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to context.getString(R.string.OAUTH_CLIENT_ID),
            "client_secret" to context.getString(R.string.OAUTH_CLIENT_SECRET)
        )
        val (_, response, result) = withContext(Dispatchers.IO) {
            Fuel.post(context.getString(R.string.URL_OAUTHTOKEN_JSON), parameters).awaitStringResponseResult()
        }
        // Both 400 and 401 mean the refresh token was refused; other failures throw from
        // result.get() below.
        if (response.statusCode == 400 || response.statusCode == 401) throw LogoutException()
        val token = JSONObject(result.get())
        Timber.d("refreshOAuthToken: new token received")
        // commit writes the new tokens synchronously, before fetchLogin re-reads the access token.
        prefs.edit(commit = true) {
            putString("access_token", token.getString("access_token"))
            putString("refresh_token", token.getString("refresh_token"))
            putInt("token_expires_in", token.getInt("expires_in"))
        }
    }
}
