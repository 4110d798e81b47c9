/*
 * Holds metadata for one playlist event: the event id, artist, title, images and the raw response.
 * Every field defaults to null, so callers set only what they have.
 */
package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventResponse

data class EventMetadata(
    val playlistEventId: String? = null,
    val artist: String? = null,
    val songTitle: String? = null,
    val images: ImageMetadata? = null,
    val playlistEventResponse: PlaylistEventResponse? = null
)
