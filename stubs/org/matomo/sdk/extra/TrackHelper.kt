// Stand-in for the Matomo Android SDK's org.matomo.sdk.extra.TrackHelper, as its callers use it
// (tracking/TrackingHelper.kt): TrackHelper.track().event(category, action).name(..).value(..).with(tracker).
package org.matomo.sdk.extra

import org.matomo.sdk.Tracker

class TrackHelper private constructor() {
    fun event(category: String, action: String) = EventBuilder(category, action)

    class EventBuilder internal constructor(private val category: String, private val action: String) {
        private var name: String? = null
        private var value: Float? = null

        fun name(name: String?): EventBuilder = apply { this.name = name }

        fun value(value: Float?): EventBuilder = apply { this.value = value }

        fun with(tracker: Tracker?) {
            val params = LinkedHashMap<String, String>()
            params["e_c"] = category
            params["e_a"] = action
            name?.let { params["e_n"] = it }
            value?.let { params["e_v"] = it.toString() }
            // A null tracker is silently skipped in this stub, whereas the Matomo SDK's
            // with(Tracker) expects a non-null tracker.
            tracker?.track(params)
        }
    }

    companion object {
        @JvmStatic
        fun track() = TrackHelper()
    }
}
