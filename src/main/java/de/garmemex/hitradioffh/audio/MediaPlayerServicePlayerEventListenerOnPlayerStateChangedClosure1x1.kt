/*
 * Runs once per second while a preroll ad plays, lowering the repository's shared countdown and
 * working out the seconds played from the ad's duration. On each tick, played is checked against
 * 25%, 50% and 75% of the duration and against the full duration. The first time each mark is
 * reached, its flag is set and an IO coroutine on the service scope calls that milestone's
 * tracking URLs. Each coroutine reads the ad again, so if the ad has been cleared by then, its
 * pings are skipped.
 */
package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import timber.log.Timber

// Counts down the preroll ad and fires each tracking milestone (quartiles, complete) once.
class MediaPlayerServicePlayerEventListenerOnPlayerStateChangedClosure1x1 internal constructor(
        private val service: MediaPlayerService,
        millisInFuture: Long) : CountDownTimer(millisInFuture, 1000) {

    /**
     * These flags are never reset in this class, so each milestone fires at most once per timer
     * instance.
     */
    var wasFirstQuartileTracked = false
    var wasMidpointTracked = false
    var wasThirdQuartileTracked = false
    var wasCompleteTracked = false
    override fun onTick(millisUntilFinished: Long) {
        // The countdown is kept in the repository and ignores millisUntilFinished: each tick
        // subtracts exactly one second.
        service.mediaQueueRepository.prerollCountDownSeconds =
                service.mediaQueueRepository.prerollCountDownSeconds - 1
        val duration = service.mediaQueueRepository.adsWizzAd?.durationInSeconds ?: 0
        // Example: for a 30 s ad whose countdown has dropped to 23, played is 7.
        val played = duration - service.mediaQueueRepository.prerollCountDownSeconds
        // Integer division rounds down: a 30 s ad gives marks of 7, 15 and 22 seconds.
        val firstQuartile = 25 * duration / 100
        if (!wasFirstQuartileTracked && (played >= firstQuartile)) {
            Timber.i("PlayerListener - onPlayerStateChanged :: AdswizzAd - firstQuartile at $played")
            wasFirstQuartileTracked = true
            // The tracking calls run on IO so the timer's tick callback returns without waiting
            // for them.
            service.serviceScope.launch(Dispatchers.IO) {
                val ad = service.mediaQueueRepository.adsWizzAd ?: return@launch
                val urls = ad.trackingFirstQuartileUrls ?: return@launch
                for (url in urls) {
                    Timber.d("trackingFirstQuartileUrls: $url")
                    trackGenericUrl(url)
                }
            }
        }
        val midPoint = 50 * duration / 100
        if (!wasMidpointTracked && played >= midPoint) {
            Timber.i("PlayerListener - onPlayerStateChanged :: AdswizzAd - midpoint at $played")
            wasMidpointTracked = true
            service.serviceScope.launch(Dispatchers.IO) {
                val ad = service.mediaQueueRepository.adsWizzAd ?: return@launch
                val urls = ad.trackingMidpointUrls ?: return@launch
                for (url in urls) {
                    Timber.d("trackingMidpointUrls: $url")
                    trackGenericUrl(url)
                }

            }
        }
        val thirdQuartile = 75 * duration / 100
        if (!wasThirdQuartileTracked && played >= thirdQuartile) {
            Timber.i("PlayerListener - onPlayerStateChanged :: AdswizzAd -  thirdQuartile at $played")
            wasThirdQuartileTracked = true
            service.serviceScope.launch(Dispatchers.IO) {
                val ad = service.mediaQueueRepository.adsWizzAd ?: return@launch
                val urls = ad.trackingThirdQuartile ?: return@launch
                for (url in urls) {
                    Timber.d("trackingThirdQuartile: $url")
                    trackGenericUrl(url)
                }

            }
        }
        // The Int played is compared with duration minus 0.1, which in effect means played >=
        // duration: a 30 s ad completes at 30.
        if (!wasCompleteTracked && played >= duration - 0.1) {
            Timber.i("PlayerListener - onPlayerStateChanged :: AdswizzAd -  complete at $played")
            wasCompleteTracked = true
            service.serviceScope.launch(Dispatchers.IO) {
                val ad = service.mediaQueueRepository.adsWizzAd ?: return@launch
                val urls = ad.trackingCompleteUrls ?: return@launch
                for (url in urls) {
                    Timber.d("trackingComplete: $url")
                    trackGenericUrl(url)
                }

            }
        }
    }

    /**
     * Completion is tracked only from onTick, so when the timer finishes nothing more happens.
     */
    override fun onFinish() {}
}
