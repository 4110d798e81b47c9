/*
 * Suspending block that inserts a list of auto content items into the auto playlist and then
 * reports a news event to tracking. The current station key is captured before the queue changes,
 * so tracking names the station that was playing. Playback is paused while the items are added and
 * the position is written back, then resumed.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.tracking.trackWebradioEvent
import kotlinx.coroutines.CoroutineScope

internal class MediaPlayerServiceHandlePlayerNewsCustomActionClosure1x1(
    private val service: MediaPlayerService,
    private val autoItems: List<AutoContentItem>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Read the current station key before the player is paused
        var currentStationKey = service.mediaQueueRepository.currentAutoQueueItem?.key

        service.player?.pause()
        var autoPlaylistStartAtPos = service.mediaQueueRepository.getAutoPlaylistPosition()
        service.mediaQueueRepository.addAutoPlaylistItems(autoPlaylistStartAtPos, autoItems)
        // The position is read once and written back after the insert, so whatever now sits at
        // that index becomes the current entry.
        service.mediaQueueRepository.setAutoPlaylistPosition(autoPlaylistStartAtPos)
        service.player?.play()

        // Tracking is skipped when no auto queue item was current or its key is blank; a key that
        // resolves to no station item sends an empty name.
        if (!currentStationKey.isNullOrBlank()) {
            // Send to tracking
            val currentStation =
                service.mediaQueueRepository.getStationQueueItem(currentStationKey) as? StationQueueItem
            trackWebradioEvent(
                (service.application as App).tracker,
                "news",
                currentStation?.station?.name ?: ""
            )
        }

    }
}
