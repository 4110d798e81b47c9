/*
 * Refreshes the locally stored app config from the remote source.
 */
package de.garmemex.hitradioffh.config

interface AppConfigRepository {
    suspend fun updateAppConfig()
}
