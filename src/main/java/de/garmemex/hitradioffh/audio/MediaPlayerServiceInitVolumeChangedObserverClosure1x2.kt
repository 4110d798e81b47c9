/*
 * Suspending block that reports a volume change to the tracking API for an auto queue item. It
 * sends that item's key as the station key with auto set to true, along with the stored direction
 * and percent.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.auto.AutoContentItem
import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceInitVolumeChangedObserverClosure1x2(
    private val service: MediaPlayerService,
    private val autoQueueItem: AutoContentItem,
    private val changeDirection: String,
    private val volumePercent: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.trackingApi.sendVolumeChange(
            stationKey = autoQueueItem.key,
            changeDirection = changeDirection,
            volumePercent = volumePercent,
            auto = true,
        )
    }
}
