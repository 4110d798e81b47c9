/*
 * Wraps a Fuel request and its deserializer as a suspend function of a coroutine scope, so a
 * caller can hand it to coroutine code and get the awaited response result.
 */
package de.garmemex.hitradioffh.bookmarks

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.ResponseResultOf
import com.github.kittinunf.fuel.core.awaitResponseResult
import kotlinx.coroutines.CoroutineScope

class BookmarkApiImplBookmarkInlinedAwaitStringResponseResultDefaultClosure3<T : Any>(
    private val request: Request,
    private val deserializable: Deserializable<T>
) : suspend (CoroutineScope) -> ResponseResultOf<T> {
    override suspend fun invoke(scope: CoroutineScope): ResponseResultOf<T> {
        // Suspends until Fuel has sent the request and run the stored deserializable on the
        // response.
        return request.awaitResponseResult(deserializable)
    }
}
