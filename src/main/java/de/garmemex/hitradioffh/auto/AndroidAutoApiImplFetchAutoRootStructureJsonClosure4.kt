/*
 * Maps the Fuel result of the root structure request to an ETag/body pair, or to null when the
 * request failed, so callers never see the error itself.
 */
package de.garmemex.hitradioffh.auto

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

internal class AndroidAutoApiImplFetchAutoRootStructureJsonClosure4 :
    suspend (Triple<Request, Response, Result<String, FuelError>>) -> Pair<String, String>? {

    override suspend fun invoke(
        responseResult: Triple<Request, Response, Result<String, FuelError>>
    ): Pair<String, String>? =
        when (val stringResult = responseResult.third) {
            is Result.Success -> {
                // Calling first() on an empty header list would throw, so a response without an
                // ETag yields an empty string instead.
                val newETag = if (responseResult.second.header("ETag").isNotEmpty())
                    responseResult.second.header("ETag").first() else ""
                Pair(
                    newETag,
                    stringResult.get()
                )
            }
            is Result.Failure -> {
                null
            }
        }
}
