// Stand-in for INFOnline's de.infonline.lib.IOLSession, as its callers use it (PlayerFragment closures):
// an audience-measurement session that keeps the events it takes and sends nothing.
package de.infonline.lib

class IOLSession private constructor(val type: IOLSessionType) {
    val loggedEvents = ArrayList<IOLViewEvent>()

    fun logEvent(event: IOLViewEvent) {
        loggedEvents.add(event)
    }

    companion object {
        private val sessions = HashMap<IOLSessionType, IOLSession>()

        @JvmStatic
        @Synchronized
        fun getSessionForType(type: IOLSessionType): IOLSession = sessions.getOrPut(type) { IOLSession(type) }
    }
}
