/*
 * Bookmark message carrying optional media, read and written as JSON through Klaxon.
 */
package de.garmemex.hitradioffh.chromecast

data class MessageFromCastBookmark(val media: Media?) {
	fun toJson() = klaxon.toJsonString(this)
	companion object {
		fun fromJson(json: String) = klaxon.parse<MessageFromCastBookmark>(json)
	}
}
