/*
 * Converts the Fuel result of a subview request into an ETag/body pair, or null when nothing could
 * be fetched. On a 401 it retries once through fetchSubviewJsonInternal, reusing the captured key
 * and lastETag. The retry is passed false as its last argument. Its result, possibly null, becomes
 * this closure's result.
 */
package de.garmemex.hitradioffh.auto

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class AndroidAutoApiImplFetchSubviewJsonInternalClosure4(
    private val withAccessTokenWhenLoggedIn: Boolean,
    private val androidAutoApi: AndroidAutoApiImpl,
    private val key: String,
    private val lastETag: String?
) : suspend (Triple<Request, Response, Result<String, FuelError>>) -> Pair<String, String>? {

    override suspend fun invoke(
        responseResult: Triple<Request, Response, Result<String, FuelError>>
    ): Pair<String, String>? =
        when (val stringResult = responseResult.third) {
            is Result.Success -> {
                // The ETag is the first header value, or an empty string when the header is
                // absent.
                val newETag = responseResult.second.header("ETag")
                    .run { if (isNotEmpty()) first() else "" }
                Pair(
                    newETag,
                    stringResult.get()
                )
            }
            is Result.Failure -> {
                when {
                    //unauthorized: try again once
                    withAccessTokenWhenLoggedIn && stringResult.error.response.statusCode == 401 -> {
                        androidAutoApi.fetchSubviewJsonInternal(
                            key,
                            lastETag,
                            0L,
                            false
                        )
                    }
                    else -> {
                        //could not fetch data
                        null
                    }
                }
            }
        }
}
