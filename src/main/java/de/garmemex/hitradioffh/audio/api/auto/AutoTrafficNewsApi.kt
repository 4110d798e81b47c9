/*
 * Suspending contract that returns traffic news entries selected by a type string.
 */
package de.garmemex.hitradioffh.audio.api.auto

interface AutoTrafficNewsApi {
    suspend fun getTrafficNewsData(type: String): List<AutoTrafficNewsResponse>
}
