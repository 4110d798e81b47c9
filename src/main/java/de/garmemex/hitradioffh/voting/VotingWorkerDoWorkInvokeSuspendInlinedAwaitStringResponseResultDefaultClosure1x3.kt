/*
 * Wraps a Fuel request and its deserializer as a suspend function taking a coroutine scope, so
 * invoking it suspends until the response arrives and yields Fuel's request, response and result
 * triple.
 */
package de.garmemex.hitradioffh.voting

import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult
import kotlinx.coroutines.CoroutineScope

// Awaits the request's response and hands back the deserialized response result.
class VotingWorkerDoWorkInvokeSuspendInlinedAwaitStringResponseResultDefaultClosure1x3<T : Any>(
    private val request: Request,
    private val deserializable: Deserializable<T>,
) : suspend (CoroutineScope) -> Any? {
    /**
     * The scope argument goes unused, and failures come back inside the triple's Result instead of
     * being thrown.
     */
    override suspend fun invoke(scope: CoroutineScope): Any? =
        request.awaitResponseResult(deserializable)
}
