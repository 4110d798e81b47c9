/*
 * Declares suspending calls that report shares, volume changes and playback positions, each keyed
 * by a station or audio id.
 */
package de.garmemex.hitradioffh.tracking

interface TrackingApi {
    suspend fun sendShare(stationKey: String, songId: String)

    suspend fun sendVolumeChange(
        stationKey: String,
        changeDirection: String,
        volumePercent: Int,
        auto: Boolean
    )

    suspend fun sendCurrentPlaybackPosition(
        audioId: String,
        playbackPosition: Int
    )
}
