// Stand-in for the Matomo Android SDK's org.matomo.sdk.Tracker, as its callers use it (App, tracking/TrackingHelper.kt):
// each tracked event is sent as one request of the Matomo HTTP tracking API to the tracker URL, off the main thread,
// with the custom dimensions queued for it (extra.DimensionQueue).
package org.matomo.sdk

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Tracker internal constructor(val apiUrl: String, val siteId: Int, val matomo: Matomo) {
    private val dimensions = LinkedHashMap<Int, String>()
    private val dispatcher: ExecutorService = Executors.newSingleThreadExecutor()

    internal fun queueDimension(id: Int, value: String) = synchronized(dimensions) { dimensions[id] = value }

    /**
     * This stub sends only idsite, rec and the given fields, unlike the SDK, which also adds
     * visitor and device fields.
     */
    internal fun track(params: Map<String, String>) {
        val query = LinkedHashMap<String, String>()
        query["idsite"] = siteId.toString()
        query["rec"] = "1"
        query.putAll(params)
        synchronized(dimensions) {
            dimensions.forEach { (id, value) -> query["dimension$id"] = value }
            dimensions.clear()
        }
        val url = apiUrl + (if (apiUrl.contains('?')) "&" else "?") +
            query.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
        dispatcher.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.responseCode
                connection.disconnect()
            } catch (e: Exception) {
                // a failed dispatch is dropped, as the tracker does offline
            }
        }
    }
}
