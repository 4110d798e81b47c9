/*
 * Asks a remote rewriter service, whose address comes from a string resource, to convert a URL,
 * and maps its JSON reply to a DeeplinkingRewriterApiResponse. The HTTP call runs off the caller's
 * thread, and a failed request reaches the caller as an exception.
 */
package de.garmemex.hitradioffh.main

import android.content.Context

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result

import de.garmemex.hitradioffh.R

import java.io.StringReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import timber.log.Timber

class DeeplinkingRewriterApiImpl(val context: Context) : DeeplinkingRewriterApi {

    val apiUrl: String

    init {
        apiUrl = context.getString(R.string.URL_DEEPLINKING_REWRITER_JSON)
    }

    @Throws(UnsupportedEncodingException::class)
    override suspend fun convertUrl(sourceUrl: String): DeeplinkingRewriterApiResponse {
        // Encoding keeps characters such as ? and = in the source URL inside one query value, so
        // "a?b=1" is sent as "a%3Fb%3D1".
        val encodedUrl = URLEncoder.encode(sourceUrl, "UTF-8")
        val jsonUrl = "$apiUrl?url=$encodedUrl"

        Timber.d ("convertUrl: $jsonUrl")

        // The request runs on the IO dispatcher.
        val (_, _, result) = withContext(Dispatchers.IO) {
            Fuel.get(jsonUrl)
                .awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        return when(result){
            is Result.Success -> {
                val responseBody = result.get()
                val klaxon = Klaxon()
                // The body is first parsed into a generic JSON tree, which the next line binds to
                // the response class; the cast fails if the top level is not a JSON object.
                val parsed = klaxon.parser(DeeplinkingRewriterApiResponse::class).parse(StringReader(responseBody))
                klaxon.fromJsonObject(parsed as JsonObject, DeeplinkingRewriterApiResponse::class.java, DeeplinkingRewriterApiResponse::class) as DeeplinkingRewriterApiResponse
            }
            is Result.Failure -> {
                // Rethrowing the Fuel error makes network or HTTP failures surface from this
                // suspend call.
                throw result.error
            }
        }
    }
}
