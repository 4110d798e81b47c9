/*
 * Fetches the login and refreshes the OAuth token; both suspend and declare LogoutException.
 */
package de.garmemex.hitradioffh.login.api

import de.garmemex.hitradioffh.misc.LogoutException

interface LoginApi {
    @Throws(LogoutException::class)
    suspend fun fetchLogin(): LoginResponse?

    @Throws(LogoutException::class)
    suspend fun refreshOAuthToken()
}
