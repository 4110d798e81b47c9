// Stand-in for the Matomo Android SDK's org.matomo.sdk.TrackerBuilder, as its callers use it (App.tracker).
package org.matomo.sdk

class TrackerBuilder(private val apiUrl: String, private val siteId: Int) {
    fun build(matomo: Matomo): Tracker = Tracker(apiUrl, siteId, matomo)

    companion object {
        @JvmStatic
        fun createDefault(apiUrl: String, siteId: Int) = TrackerBuilder(apiUrl, siteId)
    }
}
