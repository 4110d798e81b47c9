/*
 * Declares a suspending call that sends a push token registration, with an optional old token
 * defaulting to null.
 */
package de.garmemex.hitradioffh.push

import java.io.UnsupportedEncodingException

interface PushApi {
    /**
     * Declares the checked exception so Java callers can catch it.
     */
    @Throws(UnsupportedEncodingException::class)
    suspend fun sendRegistration(token: String, oldToken: String? = null)
}
