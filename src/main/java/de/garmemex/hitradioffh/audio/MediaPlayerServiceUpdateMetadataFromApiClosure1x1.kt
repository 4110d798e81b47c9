/*
 * Refreshes a media service's queue metadata and lock screen cover from its latest playlist event
 * response, as a suspend function object run with a coroutine scope. The event is written into the
 * queue repository, or event metadata is reset when there is none. The cover is then fetched with
 * Glide on the IO dispatcher, and the bitmap is applied on the main dispatcher, where the queue
 * publish is rescheduled.
 */
package de.garmemex.hitradioffh.audio

import com.bumptech.glide.Glide
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal class MediaPlayerServiceUpdateMetadataFromApiClosure1x1(
    private val service: MediaPlayerService,
    private val position: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        with(service) {
            val imageUrl = playlistEventResponse?.current?.dminfos?.cover

            if (playlistEventResponse != null) {
                // In auto-playlist mode the passed position is ignored, and the repository's own
                // auto-playlist position is used instead.
                if (mediaQueueRepository.isAutoPlaylistMode) {
                    mediaQueueRepository.updateMediaDescriptionForAutoStation(
                        mediaQueueRepository.getAutoPlaylistPosition(),
                        playlistEventResponse!!
                    )
                } else {
                    mediaQueueRepository.updateMediaDescription(position, playlistEventResponse!!)
                }
            } else {
                mediaQueueRepository.resetEventMetadata()
            }

            // Without a cover the lock screen image is cleared right away
            if (imageUrl.isNullOrBlank()) {
                mediaQueueRepository.setLockScreenImage(null)
                publishQueue()
            }

            updateMediaSessionCustomActions()

            withContext(Dispatchers.IO) {
                // Read again after the dispatcher switch, so it reflects the response current at
                // this point.
                val imageUrl = playlistEventResponse?.current?.dminfos?.cover

                Timber.d("updateMetadataFromApi: albumArtUrl = $imageUrl")
                if (imageUrl == null) return@withContext

                val bitmap = try {
                    // submit().get() blocks this IO thread until the bitmap loads, and any
                    // exception yields a null bitmap.
                    Glide.get(applicationContext).requestManagerRetriever.get(applicationContext).asBitmap().load(imageUrl).submit().get()
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    null
                }

                Timber.d("updateMetadataFromApi: after Glide.get()")
                // a cover that fails to load clears the previous track's
                withContext(Dispatchers.Main) {
                    mediaQueueRepository.setLockScreenImage(imageBitmap = bitmap)

                    Timber.d("updateMetadataFromApi: after setLockScreenImage")

                    // Cancelling the pending runnable first collapses back-to-back updates into
                    // one publish, and a null handler skips publishing.
                    mainHandler?.removeCallbacks(publishQueueRunnable)
                    mainHandler?.postDelayed(publishQueueRunnable, if (mediaQueueRepository.isAutoPlaylistMode) 1500 else 0)
                }
            }
        }
    }
}
