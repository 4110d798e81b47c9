/*
 * Fetches the playlist event for one station and stores it on the service. On the main thread it
 * then updates the queue entry at the given position, or clears event metadata when the response
 * is null, and republishes the queue and notification. It then loads the cover on an IO thread
 * and, only when a bitmap arrives, sets it as lock screen image on the main thread. Any exception
 * reaching the outer handler, other than cancellation, resets event metadata.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap

import com.squareup.picasso.Picasso

import java.io.IOException

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * Loads the playlist event for the given station, updates the queue metadata
 * and afterwards the lock screen cover image.
 */
internal class AudioPlayerServiceUpdateMetadataFromApiClosure(
    private val service: AudioPlayerService,
    private val eventId: Int,
    private val stationKey: String,
    private val position: Int
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The response goes into a shared service field, and the steps below read it from
            // there.
            service.playlistEventResponse =
                service.playlistEventApi.fetchPlaylistEvent(eventId, stationKey)

            // ------------------------
            //  MAIN THREAD API-CHANGE
            // ------------------------
            delay(500)
            withContext(Dispatchers.Main) {
                if (service.playlistEventResponse != null) {
                    // The non-null assertion relies on the check just above.
                    service.mediaQueueRepository.updateMediaDescription(position, service.playlistEventResponse!!)
                } else {
                    service.mediaQueueRepository.resetEventMetadata()
                }
                // Publishing follows both branches, so observers see either the updated or the
                // cleared metadata.
                service.publishQueue()

                service.playerNotificationManager?.invalidate()

                // ------------------------
                //  GET COVER IMAGE ASYNC
                // ------------------------
                withContext(Dispatchers.IO) {
                    // A missing link anywhere in this chain yields null and skips the image load.
                    val albumArtUrl = service.playlistEventResponse?.current?.dminfos?.cover
                    Timber.d("updateMetadataFromApi: albumArtUrl = $albumArtUrl")
                    if (albumArtUrl != null) {
                        // a cover that fails to load leaves the track's metadata as it is
                        val bitmap: Bitmap? = try {
                            // Picasso's get() loads synchronously, which is why this block runs on
                            // the IO dispatcher.
                            Picasso.get()
                                .load(albumArtUrl)
                                .get()
                        } catch (ex: IOException) {
                            Timber.e(ex)
                            null
                        }
                        Timber.d("updateMetadataFromApi: after Picasso.get()")

                        // -----------------------------
                        //  SET COVER-IMAGE ON MAIN AGAIN
                        // -----------------------------
                        withContext(Dispatchers.Main) {
                            bitmap?.let {
                                service.mediaQueueRepository.setLockScreenImage(it)
                                // Session metadata is rebuilt from the repository only after the
                                // image is stored, so it includes the new cover.
                                service.mediaSession?.setMetadata(service.mediaQueueRepository.getMediaMetadata())
                                service.publishQueue()
                                Timber.d("updateMetadataFromApi: after setLockScreenImage/invalidateMediaSessionMetadata")
                            }
                        }
                    }
                }
            }
        } catch (ex: CancellationException) {
            // Rethrowing keeps cancellation working; otherwise the Throwable branch would swallow
            // it and reset metadata.
            throw ex
        } catch (ex: Throwable) {
            Timber.e(ex)
            service.mediaQueueRepository.resetEventMetadata()
        }
    }
}
