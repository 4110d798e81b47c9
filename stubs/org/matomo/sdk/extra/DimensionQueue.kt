// Stand-in for the Matomo Android SDK's org.matomo.sdk.extra.DimensionQueue, as its callers use it
// (tracking/TrackingHelper.kt): the custom dimensions added go with the tracker's next event.
package org.matomo.sdk.extra

import org.matomo.sdk.Tracker

class DimensionQueue(private val tracker: Tracker?) {
    fun add(id: Int, value: String) {
        tracker?.queueDimension(id, value)
    }
}
