// Stand-in for INFOnline's de.infonline.lib.IOLViewEvent, as its callers use it (PlayerFragment closures).
package de.infonline.lib

class IOLViewEvent(val type: IOLViewEventType, val category: String?, val comment: String?) {
    enum class IOLViewEventType { Appeared }
}
