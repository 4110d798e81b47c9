// Stand-in for INFOnline's de.infonline.lib.IOLSessionType, written from its callers (PlayerFragment closures).
package de.infonline.lib

enum class IOLSessionType { SZM }
