/*
 * Finished message with the playback time and end reason, converted to and from JSON.
 */
package de.garmemex.hitradioffh.chromecast

data class MessageFromCastFinished(val currentMediaTime: Double, val endedReason: String) {
	fun toJson() = klaxon.toJsonString(this)
	companion object {
		fun fromJson(json: String) = klaxon.parse<MessageFromCastFinished>(json)
	}
}
