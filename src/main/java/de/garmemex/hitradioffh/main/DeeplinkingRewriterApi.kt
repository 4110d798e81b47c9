/*
 * Suspending call converting a source URL into a rewriter response.
 */
package de.garmemex.hitradioffh.main

import java.io.UnsupportedEncodingException

interface DeeplinkingRewriterApi {
    @Throws(UnsupportedEncodingException::class)
    suspend fun convertUrl(sourceUrl: String): DeeplinkingRewriterApiResponse
}
