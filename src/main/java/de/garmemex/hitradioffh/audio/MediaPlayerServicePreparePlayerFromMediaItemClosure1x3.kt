/*
 * Sends one tracking request per URL held by an AdsWizz ad, going through its three URL lists in a
 * fixed sequence and logging each URL just before it is sent.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.tracking.trackGenericUrl
import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * Pings the tracking URLs of an AdsWizz ad:
 *
 * ad impression URLs
 * tracking start URLs
 * image ad tracking event URLs
 */
internal class MediaPlayerServicePreparePlayerFromMediaItemClosure1x3(
    private val adsWizzAd: AdsWizzAd,
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is never read; an empty list sends nothing for its group.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        adsWizzAd.impressionUrls.forEach {
            Timber.d("AdswizzAd :: impressionUrl $it")

            // URLs pass unchanged, so a duplicate entry is pinged once per occurrence.
            trackGenericUrl(
                url = it,
            )
        }

        adsWizzAd.trackingStartUrls.forEach {
            Timber.d("AdswizzAd :: trackingStartUrl: $it")

            trackGenericUrl(
                url = it,
            )
        }

        // Image event URLs go last, after every impression and start URL.
        adsWizzAd.imageAdTrackingEventUrls.forEach {
            Timber.d("AdswizzAd :: imageAdTrackingEventUrls $it")

            trackGenericUrl(
                url = it,
            )
        }
    }
}
