package de.garmemex.hitradioffh.auto

import android.content.Context
import android.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginApi
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import timber.log.Timber

class AndroidAutoApiImpl : AndroidAutoApi {

    val context: Context
    val loginApi: LoginApi

    constructor(context: Context, loginApi: LoginApi) {
        this.context = context
        this.loginApi = loginApi
    }

    /**
     * Diese Funktion führt einen Request durch und wiederholt ihn, wenn der Server einen bestimmten Fehlercode zurückgibt.
     *
     * Vor einem Wiederholungsversuch (Retry) wird `beforeRetry` ausgeführt, um z.B. ein Access Token zu erneuern.
     *
     * Am Ende wird der Ergebniswert aus dem Request an die Funktion `handleResponse` übergeben,
     * deren Ergebnis vom generischen Typ `U` ist.
     *
     * @param networkRequest Lambda für den Request der ausgeführt werden soll. Diese wird auch im Wiederholungsversuch erneut ausgeführt.
     * @param beforeRetry Lambda die nach dem Request und vor dem erneuten Ausführen des Request ausgeführt werden soll. z.B. um Access Token neu abzuholen.
     * @param handleResponse Lambda, um das Ergebnis aus dem normalen Request-Flow-/Wiederholungsflow zu verarbeiten.
     * @param errorCode Der Fehlercode mit dem der Request wiederholt werden soll (z.B. 401)
     * @param maxRetryCount Max Anzahl der Wiederholungen von `networkRequest` (`1` = normaldurchlauf + 1 mal retry --> gesamt 2)
     */
    private suspend fun <T, U> fuelNetworkRequestWithErrorCodeRetry(
        networkRequest: suspend () -> Triple<Request, Response, Result<T, FuelError>>,
        beforeRetry: suspend () -> Unit,
        handleResponse: suspend (Triple<Request, Response, Result<T, FuelError>>) -> U,
        errorCode: Int,
        maxRetryCount: Int = 1
    ): U {
        // Total attempts are maxRetryCount + 1. With 0 the request runs once and a matching error
        // code goes straight to handleResponse.
        var retriesLeft = maxRetryCount
        while (true) {
            // execute network request
            val responseData = networkRequest.invoke()
            val result = responseData.third

            // if error code && retry attempts remaining --> execute beforeRetry and retry request (loop again)
            if (retriesLeft > 0 && result is Result.Failure && result.error.response.statusCode == errorCode) {
                // networkRequest runs again after this, so it must read its token at call time for
                // a refreshed token to take effect.
                beforeRetry.invoke()
                // Once no retries are left, a failure with errorCode is handed to handleResponse
                // like any other result. Other failures are never retried.
                retriesLeft--
                continue
            }

            // result
            return handleResponse.invoke(responseData)
        }
    }

    /**
     * Lädt die Android Auto JSON Daten für die Hauptansicht.
     *
     * @param lastETag Der E-Tag der zuletzt angezeigten Ansicht (optional)
     */
    override suspend fun fetchAutoRootStructureJson(lastETag: String?): Pair<String, String>? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // built for each attempt: a retry carries the token that the refresh stored
        val autoRootUrl = {
            val accessToken = prefs.getString("access_token", null)

            val encodedToken = accessToken?.let { token -> URLEncoder.encode(token, "UTF-8") }
            val accessTokenParam = if (encodedToken != null) "&access_token=$encodedToken" else ""

            val appVersion = URLEncoder.encode("9.3.1", "UTF-8")
            "${context.getString(R.string.URL_AUTO_ROOT_JSON)}?version=$appVersion$accessTokenParam"
        }


        // With errorCode 401 and the default maxRetryCount of 1, at most two requests are sent:
        // the first one, and one more after a token refresh.
        return fuelNetworkRequestWithErrorCodeRetry(
            networkRequest = {
                // Prüfe zunächst, ob ein ETag übergeben wurde, um ihn als If-None-Match mitzusenden.
                val request = Fuel.get(autoRootUrl()).apply {
                    // An empty ETag is treated like null, so no If-None-Match header is sent.
                    if (lastETag?.isNotEmpty() == true) {
                        appendHeader(
                            "If-None-Match" to lastETag
                        )
                    }
                }
                // Define the response deserializer
                val deserializer = StringDeserializer(charset = Charsets.UTF_8)

                // Execute the request and await the response
                withContext(Dispatchers.IO) {
                    // The blocking Fuel call runs on the IO dispatcher so the calling coroutine's
                    // thread is not blocked.
                    request.awaitResponseResult(deserializer)
                }
            },
            beforeRetry = {
                Timber.d("AndroidAuto -> fetchAutoRootStructureJson :: refreshOAuthToken")
                try {
                    // A failed refresh is only printed, so the retry still runs with whatever
                    // token is stored.
                    loginApi.refreshOAuthToken()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            },
            AndroidAutoApiImplFetchAutoRootStructureJsonClosure4(),
            401
        )
    }

    /**
     * The public entry always asks for the access token to be sent when one is stored.
     */
    override suspend fun fetchSubviewJson(key: String, lastETag: String?, delayMs: Long): Pair<String, String>? {
        return fetchSubviewJsonInternal(key, lastETag, delayMs, true)
    }

    internal suspend fun fetchSubviewJsonInternal(
        key: String,
        lastETag: String?,
        delayMs: Long = 0,
        withAccessTokenWhenLoggedIn: Boolean
    ): Pair<String, String>? {
        Timber.d("AndroidAuto -> fetchSubviewJson :: key: $key, delayMs: $delayMs")

        // A blank key returns null before any delay or network call.
        if (key.isBlank()) {
            Timber.e("AndroidAuto -> fetchSubviewJson :: key blank, return null")
            return null
        }

        // A zero or negative delayMs means no wait.
        if (delayMs > 0) {
            delay(delayMs)
        }

        val appVersion = URLEncoder.encode("9.3.1", "UTF-8")
        // The key is encoded as a query value. For example, "a b&c" becomes "a+b%26c".
        val encodedKey = URLEncoder.encode(key, "UTF-8")

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // built for each attempt: a retry carries the token that the refresh stored
        val autoSubviewUrl = {
            val accessToken = prefs.getString("access_token", null)
            val encodedToken = accessToken?.let { URLEncoder.encode(it, "UTF-8") }
            val accessTokenParam = if (encodedToken != null && withAccessTokenWhenLoggedIn) "&access_token=$encodedToken" else ""

            "${context.getString(R.string.URL_AUTO_SUBVIEW_JSON)}?version=$appVersion&key=$encodedKey$accessTokenParam"
        }

        // Without the access token a refresh cannot change the request, so 0 retries means a 401
        // is handled after a single attempt.
        return fuelNetworkRequestWithErrorCodeRetry(
            networkRequest = AndroidAutoApiImplFetchSubviewJsonInternalClosure2(autoSubviewUrl, lastETag),
            beforeRetry = AndroidAutoApiImplFetchSubviewJsonInternalClosure3(this),
            handleResponse = AndroidAutoApiImplFetchSubviewJsonInternalClosure4(withAccessTokenWhenLoggedIn, this, key, lastETag),
            errorCode = 401,
            if (withAccessTokenWhenLoggedIn) 1 else 0
        )
    }
}
