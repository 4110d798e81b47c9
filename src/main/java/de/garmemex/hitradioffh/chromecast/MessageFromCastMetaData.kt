/*
 * Metadata message carrying optional media, read and written as JSON through Klaxon.
 */
package de.garmemex.hitradioffh.chromecast

data class MessageFromCastMetaData(val media: Media?) {
	fun toJson() = klaxon.toJsonString(this)
	companion object {
		fun fromJson(json: String) = klaxon.parse<MessageFromCastMetaData>(json)
	}
}
