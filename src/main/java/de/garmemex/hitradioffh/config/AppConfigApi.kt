/*
 * Fetches the remote config; a null result means there is nothing new to store.
 */
package de.garmemex.hitradioffh.config

interface AppConfigApi {
    suspend fun fetchAppConfig(): AppConfig?
}
