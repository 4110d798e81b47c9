/*
 * Suspending block that reports a volume change to the tracking API with an empty station key and
 * auto set to false, passing the direction and percent it was built with.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceInitVolumeChangedObserverClosure1x1(
    private val service: MediaPlayerService,
    private val changeDirection: String,
    private val volumePercent: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.trackingApi.sendVolumeChange(
            stationKey = "",
            changeDirection = changeDirection,
            volumePercent = volumePercent,
            auto = false,
        )
    }
}
