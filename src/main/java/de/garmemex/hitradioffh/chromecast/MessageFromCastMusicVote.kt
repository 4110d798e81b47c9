/*
 * Music-vote message with an optional action and media, serialized to and from JSON.
 */
package de.garmemex.hitradioffh.chromecast

data class MessageFromCastMusicVote(val action: String?, val media: Media?) {
	fun toJson() = klaxon.toJsonString(this)
	companion object {
		fun fromJson(json: String) = klaxon.parse<MessageFromCastMusicVote>(json)
	}
}
