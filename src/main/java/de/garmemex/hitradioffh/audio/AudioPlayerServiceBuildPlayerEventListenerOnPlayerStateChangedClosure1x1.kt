package de.garmemex.hitradioffh.audio

import android.os.CountDownTimer

import de.garmemex.hitradioffh.tracking.trackGenericUrl

import kotlin.io.use

import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

import timber.log.Timber

/**
 * Counts down the preroll ad and fires the quartile tracking once each point is reached.
 */
class AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedClosure1x1 internal constructor(
    private val listener: PlayerEventListener,
    private val countDownMs: Int,
    millisInFuture: Long,
    countDownInterval: Long
) :
    CountDownTimer(millisInFuture, countDownInterval) {

    var wasFirstQuartileTracked = false
    var wasMidpointTracked = false
    var wasThirdQuartileTracked = false

    override fun onTick(millisUntilFinished: Long) {
        listener.service.mediaQueueRepository.prerollCountDownSeconds--

        val durationInSeconds = listener.service.mediaQueueRepository.adsWizzAd?.durationInSeconds ?: 0

        val elapsedAdSeconds = durationInSeconds - listener.service.mediaQueueRepository.prerollCountDownSeconds

        val firstQuartileAt = durationInSeconds * 25 / 100
        if (!wasFirstQuartileTracked && elapsedAdSeconds >= firstQuartileAt) {
            Timber.i("onPlayerStateChanged: firstQuartile at $elapsedAdSeconds")
            wasFirstQuartileTracked = true
            newSingleThreadContext("firstQuartile: ${listener.service.mediaQueueRepository.adsWizzAd?.title}").use {
                listener.service.serviceScope.launch(it, block = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedOnTickInlinedUseLambda1x1x1(this))
            }
        }

        val midpointAt = durationInSeconds * 50 / 100
        if (!wasMidpointTracked && elapsedAdSeconds >= midpointAt) {
            Timber.i("onPlayerStateChanged: midpoint at $elapsedAdSeconds")
            wasMidpointTracked = true
            newSingleThreadContext("midpoint: ${listener.service.mediaQueueRepository.adsWizzAd?.title}").use {
                listener.service.serviceScope.launch(it, block = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedOnTickInlinedUseLambda1x1x2(this))
            }
        }

        val thirdQuartileAt = durationInSeconds * 75 / 100
        if (!wasThirdQuartileTracked && elapsedAdSeconds >= thirdQuartileAt) {
            Timber.i("onPlayerStateChanged: thirdQuartile at $elapsedAdSeconds")
            wasThirdQuartileTracked = true
            newSingleThreadContext("thirdQuartile: ${listener.service.mediaQueueRepository.adsWizzAd?.title}").use {
                listener.service.serviceScope.launch(it) {
                    listener.service.mediaQueueRepository.adsWizzAd?.trackingThirdQuartile
                        ?.forEach { url ->
                            Timber.d("trackingThirdQuartile: $url")
                            trackGenericUrl(url)
                        } ?: return@launch
                }
            }
        }
    }

    override fun onFinish() {

    }

}
