/*
 * Suspend function object that refreshes the root content, reloads stations when the root tabs
 * disagree with the stations cache, and schedules its own next run on the main handler.
 */
package de.garmemex.hitradioffh.audio

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class MediaPlayerServiceAutoDataHandlerCallbackClosure1x2(
    private val service: MediaPlayerService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.autoRepository.updateAutoRootContent()
        service.autoRepository.getAutoRootTabs().let {
            // A false result from compareAutoAndStationsCache triggers a station reload; a match
            // skips it.
            if (!service.compareAutoAndStationsCache(it)) {
                Timber.d("AndroidAuto :: Stations Cache Mismatch, loading stations now...")
                service.stationRepo.updateStations()
            }
        }
        service.mainHandler?.let {
            // Removing pending messages first keeps at most one queued refresh message; if
            // mainHandler is null, no refresh is scheduled.
            it.removeMessages(refreshAutomationDataMessageID)
            it.sendEmptyMessageDelayed(
                refreshAutomationDataMessageID,
                fetchAutoRootContentInMillis
            )
        }
    }
}

const val refreshAutomationDataMessageID = 3
/**
 * 600000 ms is a 10-minute delay between refreshes.
 */
const val fetchAutoRootContentInMillis = 600000L
