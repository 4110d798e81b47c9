/*
 * Suspend block run with a CoroutineScope argument that it does not use. It reads the ad held by
 * the service's media queue repository and sends one tracking request per URL.
 */
package de.garmemex.hitradioffh.audio

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

// Reports the completion tracking URLs of the current AdsWizz ad
internal class AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedInlinedUseLambda1x1 internal constructor(
    private val service: AudioPlayerService,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If there is no ad or its URL list is null, the chain stops and nothing is sent. An empty
        // list also sends nothing.
        service.mediaQueueRepository
            .adsWizzAd
            ?.trackingCompleteUrls
            ?.forEach { url ->
                Timber.d("trackingCompleteUrl: $url")
                // Each URL is logged first, then tracked in list order.
                trackGenericUrl(url)
            }
    }
}
