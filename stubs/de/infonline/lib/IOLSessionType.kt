// Stand-in for INFOnline's de.infonline.lib.IOLSessionType, as its callers use it (PlayerFragment closures).
package de.infonline.lib

enum class IOLSessionType { SZM }
