/*
 * Refreshes the OAuth token through the API's loginApi; any exception is printed, not rethrown, so
 * a failed refresh never aborts the caller.
 */
package de.garmemex.hitradioffh.auto

import timber.log.Timber

internal class AndroidAutoApiImplFetchSubviewJsonInternalClosure3(
    private val androidAutoApi: AndroidAutoApiImpl
) : suspend () -> Unit {

    override suspend fun invoke() {
        Timber.d("AndroidAuto -> fetchSubviewJson :: refreshOAuthToken")
        try {
            androidAutoApi.loginApi.refreshOAuthToken()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
