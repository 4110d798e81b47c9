/*
 * Declares a suspending lookup of one playlist event by event id and station key, whose result may
 * be null.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

import java.io.UnsupportedEncodingException

interface PlaylistEventApi {
    @Throws(UnsupportedEncodingException::class)
    suspend fun fetchPlaylistEvent(eventId: Int, stationKey: String): PlaylistEventResponse?
}
