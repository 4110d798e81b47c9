/*
 * Runs as a suspend block in a coroutine scope and reports one volume change for the captured
 * station to the service's tracking API, always passing false as the final flag.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceInitVolumeChangedObserverClosure1x4(

    private val service: MediaPlayerService,
    private val stationKey: String,
    private val direction: String,
    private val volumeForTracking: Int,

    ) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        service.trackingApi.sendVolumeChange(
            stationKey,
            direction,
            volumeForTracking,
            false
        )
    }
}
