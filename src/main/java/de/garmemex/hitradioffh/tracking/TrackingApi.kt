package de.garmemex.hitradioffh.tracking

interface TrackingApi {
    suspend fun sendShare(stationKey: String, songId: String)

    suspend fun sendVolumeChange(
        stationKey: String,
        direction: String,
        volume: Int,
        isAuto: Boolean
    )

    suspend fun sendCurrentPlaybackPosition(
        audioId: String,
        playbackPosition: Int
    )
}
