// Stand-in for INFOnline's de.infonline.lib.IOLViewEvent, written from its callers (PlayerFragment closures).
package de.infonline.lib

class IOLViewEvent(val type: IOLViewEventType, val category: String?, val comment: String?) {
    enum class IOLViewEventType { Appeared }
}
