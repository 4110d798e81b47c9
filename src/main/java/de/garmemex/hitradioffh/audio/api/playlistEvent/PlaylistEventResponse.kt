/*
 * Data class for one playlist event, where the next entry defaults to null when absent.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

data class PlaylistEventResponse(
    val id: String,
    val time: String,
    val current: Current,
    val next: Next? = null,
)
