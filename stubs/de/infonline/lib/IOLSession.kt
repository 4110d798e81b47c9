// Stand-in for INFOnline's de.infonline.lib.IOLSession, written from its callers (PlayerFragment closures):
// an audience-measurement session that takes events and sends nothing.
package de.infonline.lib

class IOLSession private constructor(val type: IOLSessionType) {
    fun logEvent(event: IOLViewEvent) {
    }

    companion object {
        private val sessions = HashMap<IOLSessionType, IOLSession>()

        @JvmStatic
        @Synchronized
        fun getSessionForType(type: IOLSessionType): IOLSession = sessions.getOrPut(type) { IOLSession(type) }
    }
}
