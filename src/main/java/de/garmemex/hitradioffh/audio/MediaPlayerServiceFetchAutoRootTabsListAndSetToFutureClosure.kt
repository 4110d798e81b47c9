/*
 * Loads the Android Auto root tabs and completes the given SettableFuture with their media items.
 * It uses the cached tabs unless fetchRootTabs forces a reload. If the service reports a mismatch
 * with the stations cache, it reloads the stations first. It then stores the tabs in
 * autoRootTabMap and the children map, and registers the items only after the future is set. Last,
 * it queues a delayed refresh message on the main handler.
 */
package de.garmemex.hitradioffh.audio

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService

import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.SettableFuture

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

internal class MediaPlayerServiceFetchAutoRootTabsListAndSetToFutureClosure(
    private val fetchRootTabs: Boolean,
    private val service: MediaPlayerService,
    private val settableFuture: SettableFuture<LibraryResult<ImmutableList<MediaItem>>>,
    private val params: MediaLibraryService.LibraryParams?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val mediaItems: MutableList<MediaItem> = mutableListOf()

        // Passing fetchRootTabs = true skips the cache and forces a fresh load below
        val cachedTabs = if (fetchRootTabs) listOf() else service.autoRepository.getAutoRootTabs()
        // An empty cache, or a forced refresh, calls updateAutoRootContent and then reads the tabs
        // again; that result can still be empty.
        val radioTabs = if (cachedTabs.isNotEmpty()) {
            cachedTabs
        } else {
            service.autoRepository.updateAutoRootContent()
            service.autoRepository.getAutoRootTabs()
        }
        radioTabs.let {
            if (!service.compareAutoAndStationsCache(it)) {
                Timber.d("AndroidAuto :: Stations Cache Mismatch, loading stations now...")
                service.stationRepo.updateStations()
            }
        }
        // Tabs are keyed by key, so with duplicate keys the last tab wins and existing entries are
        // overwritten.
        service.autoRootTabMap.putAll(radioTabs.associateBy { it.key })
        radioTabs.let {
            mediaItems.addAll(AutoUtils.getMediaItemsForAutoRootTabs(service, it))
            service.createContentChildrenMap(it)
        }

        settableFuture.set(LibraryResult.ofItemList(mediaItems, params))
        service.addMediaItemsToMap(mediaItems)

        service.mainHandler?.let {
            // Removing pending messages first leaves one refresh queued, due in 5 × 60 × 1000 =
            // 300000 ms; nothing is queued when mainHandler is null.
            it.removeMessages(refreshAutomationDataMessageID)
            it.sendEmptyMessageDelayed(
                refreshAutomationDataMessageID,
                5 * 60 * 1000L
            )
        }
    }
}
