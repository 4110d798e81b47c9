/*
 * Declares suspending fetches of a root structure and keyed subviews, each taking the last ETag or
 * null.
 */
package de.garmemex.hitradioffh.auto

interface AndroidAutoApi {
    suspend fun fetchAutoRootStructureJson(lastETag: String?): Pair<String, String>?
    suspend fun fetchSubviewJson(key: String, lastETag: String?, delayMs: Long = 0): Pair<String, String>?
}
