/*
 * Performs a conditional HTTP GET through Fuel as a suspendable function object, reading the URL
 * only when invoked and adding If-None-Match when a previous ETag exists.
 */
package de.garmemex.hitradioffh.auto

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.result.Result

internal class AndroidAutoApiImplFetchSubviewJsonInternalClosure2(
    private val url: () -> String,
    private val lastETag: String?
) : suspend () -> Triple<Request, Response, Result<String, FuelError>> {

    override suspend fun invoke(): Triple<Request, Response, Result<String, FuelError>> {
        val req = Fuel.get(url())
        // Null, empty or whitespace-only tags send no header.
        if (!lastETag.isNullOrBlank()) {
            req.appendHeader("If-None-Match" to lastETag)
        }
        // Failures come back inside the Result, not as exceptions.
        return req.awaitStringResponseResult()
    }
}
