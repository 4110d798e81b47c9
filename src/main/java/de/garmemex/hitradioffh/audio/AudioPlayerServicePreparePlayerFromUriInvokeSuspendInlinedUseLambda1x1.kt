/*
 * Sends the tracking URLs of an AdsWizz ad through trackGenericUrl, one after another inside the
 * suspend invoke. Impression URLs go first, then tracking start URLs, then image ad tracking event
 * URLs. Each URL is logged with Timber before it is sent, and an empty list is skipped.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.misc.AdsWizzAd
import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

// Calls all tracking urls of an AdsWizz ad
internal class AudioPlayerServicePreparePlayerFromUriInvokeSuspendInlinedUseLambda1x1(
    private val launchScope: CoroutineScope,
    private val adsWizzAd: AdsWizzAd
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (impressionUrl in adsWizzAd.impressionUrls) {
            Timber.d("adsWizzAd: impressionUrl $impressionUrl")
            trackGenericUrl(impressionUrl)
        }

        for (trackingStartUrl in adsWizzAd.trackingStartUrls) {
            Timber.d("adsWizzAdd: trackingStartUrl: $trackingStartUrl")
            trackGenericUrl(trackingStartUrl)
        }

        for (imageAdTrackingEventUrl in adsWizzAd.imageAdTrackingEventUrls) {
            Timber.d("adsWizzAdd: imageAdTrackingEventUrls $imageAdTrackingEventUrl")
            trackGenericUrl(imageAdTrackingEventUrl)
        }
    }
}
