/*
 * Drives the preroll ad countdown: on each tick it lowers the repository's preroll counter, works
 * out how many ad seconds have passed and fires quartile tracking when a threshold is reached. The
 * three flags let each quartile fire at most once per timer instance. Each tracking job runs in
 * the service scope on its own single-thread dispatcher, which is closed once that job completes.
 */
package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import timber.log.Timber

/**
 * Counts down the preroll ad and fires the quartile tracking once each point is reached.
 */
class AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedClosure1x1 internal constructor(
    private val listener: AudioPlayerServiceBuildPlayerEventListenerClosure,
    private val countDownMs: Int,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {

    /**
     * Flags start false for each new timer and are only ever set to true, so a quartile that has
     * fired never fires again from the same instance.
     */
    var wasFirstQuartileTracked = false
    var wasMidpointTracked = false
    var wasThirdQuartileTracked = false

    override fun onTick(millisUntilFinished: Long) {
        // The counter drops by one per tick whatever the tick interval is, so elapsed seconds are
        // really counted in ticks.
        listener.audioPlayerService.mediaQueueRepository.prerollCountDownSeconds--

        val durationInSeconds = listener.audioPlayerService.mediaQueueRepository.adsWizzAd?.durationInSeconds ?: 0

        // Example: a 30-second ad with the counter now at 22 gives 8 elapsed seconds.
        val elapsedAdSeconds = durationInSeconds - listener.audioPlayerService.mediaQueueRepository.prerollCountDownSeconds

        // Integer division rounds down, so 30 * 25 / 100 = 7 and the first quartile fires at
        // elapsed 8. With no ad the duration is 0, so every threshold is 0.
        val firstQuartileAt = durationInSeconds * 25 / 100
        if (!wasFirstQuartileTracked && elapsedAdSeconds >= firstQuartileAt) {
            Timber.i("onPlayerStateChanged: firstQuartile at $elapsedAdSeconds")
            wasFirstQuartileTracked = true
            // A dedicated thread is created for every event, and closing the dispatcher on
            // completion releases that thread.
            newSingleThreadContext("firstQuartile: ${listener.audioPlayerService.mediaQueueRepository.adsWizzAd?.title}").let { dispatcher ->
                listener.audioPlayerService.serviceScope.launch(dispatcher, block = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedOnTickInlinedUseLambda1x1x1(listener.audioPlayerService))
                    .invokeOnCompletion { dispatcher.close() }
            }
        }

        val midpointAt = durationInSeconds * 50 / 100
        if (!wasMidpointTracked && elapsedAdSeconds >= midpointAt) {
            Timber.i("onPlayerStateChanged: midpoint at $elapsedAdSeconds")
            wasMidpointTracked = true
            newSingleThreadContext("midpoint: ${listener.audioPlayerService.mediaQueueRepository.adsWizzAd?.title}").let { dispatcher ->
                listener.audioPlayerService.serviceScope.launch(dispatcher, block = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedOnTickInlinedUseLambda1x1x2(listener.audioPlayerService))
                    .invokeOnCompletion { dispatcher.close() }
            }
        }

        val thirdQuartileAt = durationInSeconds * 75 / 100
        if (!wasThirdQuartileTracked && elapsedAdSeconds >= thirdQuartileAt) {
            Timber.i("onPlayerStateChanged: thirdQuartile at $elapsedAdSeconds")
            wasThirdQuartileTracked = true
            newSingleThreadContext("thirdQuartile: ${listener.audioPlayerService.mediaQueueRepository.adsWizzAd?.title}").let { dispatcher ->
                listener.audioPlayerService.serviceScope.launch(dispatcher) {
                    // If the ad or its URL list is null, the job returns without tracking;
                    // otherwise the URLs are sent one after another on this dispatcher.
                    listener.audioPlayerService.mediaQueueRepository.adsWizzAd?.trackingThirdQuartile
                        ?.forEach { url ->
                            Timber.d("trackingThirdQuartile: $url")
                            trackGenericUrl(url)
                        } ?: return@launch
                }.invokeOnCompletion { dispatcher.close() }
            }
        }
    }

    /**
     * Finishing does nothing, so the tracking flags stay as they were.
     */
    override fun onFinish() {

    }

}
