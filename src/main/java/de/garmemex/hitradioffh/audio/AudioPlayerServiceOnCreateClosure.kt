/*
 * Reports a volume change, given as a level and a direction string, to Firebase Analytics and the
 * tracking API, but only while the repository says playback is really running. Podcast or radio
 * details are chosen by the repository's mode. Podcast mode takes the podcast at the event's
 * position. Radio mode needs the current queue item to be a StationQueueItem and reads artist and
 * title from the event metadata. Analytics runs on the calling thread, while each tracking API
 * call is launched on the service scope with the IO dispatcher.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.tracking.trackSetVolumeForPodcast
import de.garmemex.hitradioffh.tracking.trackSetVolumeForRadio

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

// Tracks a volume change for the podcast or station that is currently playing
internal class AudioPlayerServiceOnCreateClosure(private val service: AudioPlayerService) : (Int, String) -> Unit {

    override fun invoke(volumeForTracking: Int, direction: String) {
        // When isReallyPlaying is false, nothing is tracked at all, not even in analytics.
        if (!service.mediaQueueRepository.isReallyPlaying()) {
            Timber.d("Not really playing")
            return
        }
        Timber.d("volumeForTracking: $volumeForTracking direction: $direction")

        // The LiveData value is read once and may be null if no podcast event has been posted yet.
        val podcastEventLiveData = service.mediaQueueRepository.getPodcastEventLiveData().value

        if (service.mediaQueueRepository.isPodcastMode()) {
            // With 3 podcasts, positions 0 to 2 pass this check, while position 3 fails and the
            // change is dropped without tracking.
            if (podcastEventLiveData != null && podcastEventLiveData.podcasts.size > podcastEventLiveData.position) {
                val podcast = podcastEventLiveData.podcasts[podcastEventLiveData.position]

                trackSetVolumeForPodcast(
                    service.firebaseAnalytics,
                    podcast.artist,
                    podcast.title,
                    volumeForTracking
                )

                // also send to the tracking api, without a station key
                service.serviceScope.launch(Dispatchers.IO) {
                    service.trackingApi.sendVolumeChange("", direction, volumeForTracking)
                }
            }
        } else {
            val currentQueueItem = service.mediaQueueRepository.getCurrentQueueItem()

            // Any other kind of queue item falls through, and no tracking is done for it.
            if (currentQueueItem is StationQueueItem) {
                val stationQueueItem = currentQueueItem

                val stationName = stationQueueItem.station.name
                val stationKey = stationQueueItem.station.key

                val eventMetadata = service.mediaQueueRepository.getEventMetadata().value

                val eventMetaDataPlaylistEventResponse = eventMetadata?.playlistEventResponse

                // A missing link anywhere in the metadata chain gives an empty string, so radio
                // tracking still fires with a blank artist or title.
                val radioArtist = eventMetaDataPlaylistEventResponse?.current?.dminfos?.artist ?: ""
                val radioSong = eventMetaDataPlaylistEventResponse?.current?.dminfos?.title ?: ""

                trackSetVolumeForRadio(
                    service.firebaseAnalytics,
                    stationName,
                    radioArtist,
                    radioSong,
                    volumeForTracking
                )

                // also send to the tracking api
                service.serviceScope.launch(Dispatchers.IO) {
                    // stationKey is read before the launch, so the coroutine sends the key of the
                    // station that was current when the volume changed.
                    service.trackingApi.sendVolumeChange(stationKey, direction, volumeForTracking)
                }
            }
        }
    }
}
