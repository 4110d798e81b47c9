/*
 * Time-update message holding the current media time, converted to and from JSON text.
 */
package de.garmemex.hitradioffh.chromecast

data class MessageFromCastTimeUpdate(val currentMediaTime: Double) {
	fun toJson() = klaxon.toJsonString(this)
	companion object {
		fun fromJson(json: String) = klaxon.parse<MessageFromCastTimeUpdate>(json)
	}
}
