/*
 * Decides, as a suspending block, whether a preroll ad plays before a station stream. It fills the
 * current station's ad template with the consent string, the listener id and a seconds timestamp,
 * may flag the request as in-car, then fetches the ad and reports its error URLs. A non-blank
 * sound URL stores the ad and preroll time, starts a follow-up IO job, reports the preroll and
 * loads the ad audio; otherwise the original item is loaded. Either way playback is then started
 * if the player is not already set to play.
 */
package de.garmemex.hitradioffh.audio

import android.content.SharedPreferences
import android.net.Uri
import androidx.media3.common.MediaItem
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.audio.repository.MediaQueueItem
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.fragments.AutoModeDialogFragment
import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.misc.fetchAdsWizzAd
import de.garmemex.hitradioffh.tracking.trackGenericUrl
import de.garmemex.hitradioffh.tracking.trackPreroll
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber
import java.util.concurrent.atomic.AtomicReference

/**
 * Captures all inputs at construction; currentTimeInMs is the value saved as the preroll time, so
 * the clock is not read again for that.
 */
internal class MediaPlayerServicePreparePlayerFromMediaItemClosure(
    private val currentQueueItem: AtomicReference<MediaQueueItem?>,
    private val consentString: String,
    private val listenerID: String,
    private val service: MediaPlayerService,
    private val sharedPref: SharedPreferences,
    private val personalizedUri: AtomicReference<Uri?>,
    private val mediaItemToPlay: MediaItem,
    private val originalMediaItem: MediaItem,
    private val currentTimeInMs: Long
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Integer division drops the milliseconds, e.g. 12_345_678 ms becomes 12_345.
        val timestamp = System.currentTimeMillis() / 1000
        // The cast throws unless the current queue item is a StationQueueItem; each placeholder is
        // replaced wherever it appears in the template.
        var vastUrl = (currentQueueItem.get() as StationQueueItem).station.vast
            .replace("[consentstring]", consentString)
            .replace("[listenerid]", listenerID)
            .replace("[timestamp]", "$timestamp")
        // flag the ad request as in-car when playing through the auto mode
        if (service.mediaQueueRepository.isAutoPlaylistMode && service.mediaQueueRepository.currentAutoQueueItem?.isPlayableStation() == true
            || AutoModeDialogFragment.isShowing()
        ) {
            // Appending with "&" presumes the filled template already carries a query string.
            vastUrl += "&aw_0_1st.rms_incar=1"
        }

        // Suspends while fetching; a null result means no ad.
        val fetchedAd: AdsWizzAd? = fetchAdsWizzAd(vastUrl)

        Timber.d("AdswizzAd fetched :: $fetchedAd")
        // Error URLs are reported before the sound check, so they are sent even when a playable ad
        // follows.
        fetchedAd?.errorUrls?.forEach {
            Timber.d("AdswizzAd :: errorUrl $it")
            trackGenericUrl(it)
        }
        // Both a null ad and a blank sound URL fall through to the original item.
        if (fetchedAd?.soundUrl.isNullOrBlank().not()) {
            service.mediaQueueRepository.adsWizzAd = fetchedAd

            // commit writes synchronously, so the preroll time is stored before the ad is loaded.
            with(sharedPref.edit()) {
                putLong("preroll_ms_since_epoch", currentTimeInMs)
                commit()
            }

            Timber.d("AdswizzAd Playing URL :: ${fetchedAd?.soundUrl}")
            Timber.d("AdswizzAd Ad Title :: ${fetchedAd?.title}")

            // Non-null here because a null ad makes the branch check false; the launched job is
            // not awaited.
            service.serviceScope.launch(Dispatchers.IO, block = MediaPlayerServicePreparePlayerFromMediaItemClosure1x3(fetchedAd!!))

            // The preroll is reported as "display" when the ad has an image URL, otherwise as
            // "audio".
            trackPreroll((service.application as App).tracker,
                if (fetchedAd?.imageAdUrl.isNullOrBlank().not()) "display" else "audio",
                (currentQueueItem.get() as StationQueueItem).station.name,
                fetchedAd?.title ?: "",
                service.mediaQueueRepository.isAutoPlaylistMode
            )

            // The countdown starts from the ad's own duration.
            service.mediaQueueRepository.prerollCountDownSeconds = fetchedAd.durationInSeconds
            // Keeps the personalized URI, possibly null, for streaming once the ad ends.
            service.uriToStreamAfterPreroll = personalizedUri.get()
            // Keeps the requested item's metadata and swaps only its URI for the ad audio.
            val mediaItem = mediaItemToPlay.buildUpon().setUri(fetchedAd!!.soundUrl).build()
            service.player?.setMediaItem(mediaItem)
            service.player?.prepare()
        } else {
            // Without an ad, originalMediaItem is loaded rather than mediaItemToPlay.
            service.player?.setMediaItem(originalMediaItem)
            service.player?.prepare()
        }
        // A null player makes the comparison false, so nothing is started.
        if (service.player?.playWhenReady == false) {
            service.player?.basePlayer?.play()
        }
    }
}
