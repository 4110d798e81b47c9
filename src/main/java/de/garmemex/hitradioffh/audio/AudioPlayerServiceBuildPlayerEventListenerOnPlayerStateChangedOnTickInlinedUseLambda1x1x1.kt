/*
 * Suspend block whose CoroutineScope argument goes unused. It looks up the ad currently held by
 * the service's media queue repository and issues one tracking call for every first-quartile URL.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

// Reports the first quartile tracking URLs of the current AdsWizz ad
internal class AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedOnTickInlinedUseLambda1x1x1 internal constructor(
    private val service: AudioPlayerService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing ad or a null URL list makes the safe calls short-circuit, so no request is
        // made. An empty list behaves the same.
        service.mediaQueueRepository
            .adsWizzAd
            ?.trackingFirstQuartileUrls
            ?.forEach { url ->
                Timber.d("trackingFirstQuartileUrls: $url")
                // URLs are logged and tracked one at a time in list order.
                trackGenericUrl(url)
            }
    }
}
