/*
 * Reacts to ExoPlayer events for AudioPlayerService. It times and ends preroll ads and then hands
 * off to the real stream. It moves through podcast episodes or returns to web radio, keeps the
 * foreground notification and becoming-noisy receiver in step with playback, and reports starts,
 * stops and ad results to analytics. The listener keeps no state of its own and reads and writes
 * fields on the service and its mediaQueueRepository. onPlayerStateChanged runs its blocks in a
 * fixed order: preroll timer, podcast handling, ad-end or pause/idle handling, then play/pause
 * bookkeeping, so adsWizzAd is already null when later blocks run after an ad ends.
 */
package de.garmemex.hitradioffh.audio

import android.preference.PreferenceManager
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import de.garmemex.hitradioffh.audio.repository.StationQueueItem
import de.garmemex.hitradioffh.tracking.trackPodcast
import de.garmemex.hitradioffh.tracking.trackPreStreamFailed
import de.garmemex.hitradioffh.tracking.trackPreStreamOk
import de.garmemex.hitradioffh.tracking.trackWebradioStart
import de.garmemex.hitradioffh.tracking.trackWebradioStop
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import timber.log.Timber

/**
 * Every callback goes through audioPlayerService, so changes made here are seen by the service and
 * by the timer and coroutine classes it is passed to.
 */
class AudioPlayerServiceBuildPlayerEventListenerClosure(
        internal val audioPlayerService: AudioPlayerService
) : Player.EventListener {
    /**
     * An ad sound URL that is null or blank is not reported. The player is stopped in every case,
     * which leaves it idle for the state handling below.
     */
    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        Timber.e(error, "onPlayerError: ")
        val adsWizzUrl = audioPlayerService.mediaQueueRepository.adsWizzAd?.soundUrl
        if (!adsWizzUrl.isNullOrBlank()) {
            trackPreStreamFailed(audioPlayerService.firebaseAnalytics, adsWizzUrl)
        }
        audioPlayerService.player?.stop()
    }

    override fun onPositionDiscontinuity(reason: Int) {
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        Timber.d("onPlayerStateChanged: playWhenReady=$playWhenReady playbackState=$playbackState")

        // Preroll CountDownTimer
        if (playWhenReady && playbackState == Player.STATE_READY && audioPlayerService.mediaQueueRepository.adsWizzAd != null) {
            // Cancels any running timer first, so repeated READY events during one ad leave only
            // one countdown alive.
            audioPlayerService.prerollCountDownTimer?.cancel()
            // Adds one second to the ad length, e.g. 15 s gives (15 + 1) * 1000 = 16000 ms. If the
            // duration is null, -1 is used and the result is 0 ms.
            val countDownMs = ((audioPlayerService.mediaQueueRepository.adsWizzAd?.durationInSeconds
                    ?: -1) + 1) * 1000
            Timber.d("onPlayerStateChanged: ad duration in sec ${audioPlayerService.mediaQueueRepository.adsWizzAd?.durationInSeconds}")
            // The same countdown is passed both as Int and as Long, with a tick interval of 1000
            // ms.
            audioPlayerService.prerollCountDownTimer = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedClosure1x1(
                    this,
                    countDownMs,
                    countDownMs.toLong(),
                    1000L
            )
            audioPlayerService.prerollCountDownTimer?.start()
        }

        // Podcast
        if (listOf<Int>(Player.STATE_IDLE, Player.STATE_ENDED).contains(playbackState)) {
            // Idle or ended stops the podcast elapsed-time timer and resets the counted seconds,
            // in podcast mode and outside it.
            audioPlayerService.pastMillisecondsPodcastTimer?.cancel()
            audioPlayerService.mediaQueueRepository.resetPodcastPastSeconds()
        }
        if (audioPlayerService.mediaQueueRepository.isPodcastMode) {
            if (listOf<Int>(Player.STATE_BUFFERING, Player.STATE_READY).contains(playbackState)) {
                // Converts the player's content duration from ms to whole seconds, e.g. 125900 ms
                // gives 125. A missing player gives 0.
                audioPlayerService.mediaQueueRepository.updatePodcastContentDuration(
                        ((audioPlayerService.player?.contentDuration ?: 0L) / 1000L).toInt()
                )
            }

            if (playWhenReady && playbackState == Player.STATE_ENDED) {
                Timber.d("onPlayerStateChanged: podcast mode and player in STATE_ENDED")
                audioPlayerService.podcastCurrentPlayerPositionInMs = 0
                // A next episode exists only when position + 1 < size; e.g. position 2 in a list
                // of 3 gives 3 < 3, so playback stops instead.
                if ((audioPlayerService.mediaQueueRepository.podcastPosition + 1) < audioPlayerService.mediaQueueRepository.mediaDescriptionList.size) {
                    Timber.d("onPlayerStateChanged: podcast mode skip to next")
                    audioPlayerService.mediaSession?.controller?.transportControls?.skipToNext()
                } else {
                    audioPlayerService.mediaSession?.controller?.transportControls?.stop()

                    // Leave Podcast Mode and Play again
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(audioPlayerService)
                    // Returns to web radio only if it was playing before podcast mode. commit()
                    // writes both flags synchronously before play() is sent.
                    if (sharedPreferences.getBoolean("webradioWasPlaying", false)) {
                        Timber.d("onPlayerStateChanged: leaving podcast mode")
                        sharedPreferences.edit()
                                .putBoolean("doNotShowPrerollAd", true)
                                .putBoolean("webradioWasPlaying", false)
                                .commit()
                        audioPlayerService.mediaQueueRepository.leavePodcastMode()
                        // Clears the remembered podcast URI and republishes the queue before
                        // play(), so the session shows the station queue again.
                        audioPlayerService.lastPodcastUri = ""
                        audioPlayerService.publishQueue()
                        audioPlayerService.mediaSession?.controller?.transportControls?.play()
                    }
                }
            }
        }

        // Ad finished while playing: reports success and runs the completion block on its own
        // single thread. The dispatcher is closed when the job completes, which frees that thread.
        if (playWhenReady && playbackState == Player.STATE_ENDED && audioPlayerService.mediaQueueRepository.adsWizzAd != null) {
            Timber.d("onPlayerStateChanged: trackingCompleteUrls: ${audioPlayerService.mediaQueueRepository.adsWizzAd?.trackingCompleteUrls}")
            trackPreStreamOk(audioPlayerService.firebaseAnalytics)
            newSingleThreadContext("Complete: ${audioPlayerService.mediaQueueRepository.adsWizzAd?.title}").let { dispatcher ->
                audioPlayerService.serviceScope.launch(
                        dispatcher,
                        block = AudioPlayerServiceBuildPlayerEventListenerOnPlayerStateChangedInlinedUseLambda1x1(audioPlayerService)
                ).invokeOnCompletion { dispatcher.close() }
            }
            Timber.d("onPlayerStateChanged: adsWizzAd to null")
            // Cleared only after the thread name has been read from the ad's title.
            audioPlayerService.mediaQueueRepository.adsWizzAd = null
            // With a stored target URI, the stream is prepared as a progressive HTTP source.
            // playWhenReady is still true here, so it starts once it is ready. Without a URI,
            // playback is stopped.
            if (audioPlayerService.uriToStreamAfterPreroll != null) {
                try {
                    val userAgent = Util.getUserAgent(audioPlayerService, "Radio FFH")
                    val dataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
                    val defaultDataSourceFactory = DefaultDataSourceFactory(audioPlayerService, dataSourceFactory)
                    val mediaSource = ProgressiveMediaSource
                            .Factory(defaultDataSourceFactory)
                            .createMediaSource(audioPlayerService.uriToStreamAfterPreroll!!)
                    audioPlayerService.player?.prepare(mediaSource)

                    // The preroll countdown is stopped only after prepare succeeds.
                    audioPlayerService.stopPrerollCountdown()
                } catch (t: Throwable) {
                    Timber.e(t, "onPlayerStateChanged: ad has finished, try to play ${audioPlayerService.uriToStreamAfterPreroll}")
                    // Any failure while building or preparing the source ends playback through the
                    // session.
                    audioPlayerService.mediaSession?.controller?.transportControls?.stop()
                }
            } else {
                audioPlayerService.mediaSession?.controller?.transportControls?.stop()
            }
        } else if ((!playWhenReady) || playbackState == Player.STATE_IDLE) {
            audioPlayerService.doOnNoSongPlaying()

            Timber.d("onPlayerStateChanged: cmd.title = ${audioPlayerService.mediaQueueRepository.getCurrentMediaDescription().title}")

            // After the task was removed, the notification is dropped too and the flag is reset.
            // Otherwise the notification stays, and the queue and notification are refreshed.
            if (audioPlayerService.wasTaskRemoved) {
                audioPlayerService.stopForeground(true)
                audioPlayerService.wasTaskRemoved = false
            } else {
                audioPlayerService.stopForeground(false)
                audioPlayerService.publishQueue()
                audioPlayerService.playerNotificationManager?.invalidate()
            }
        }

        if (playWhenReady && playbackState == Player.STATE_READY) {
            Timber.d("onPlayerStateChanged: playing")
            // The flag keeps the receiver from being registered twice. The pause branch checks the
            // same flag, because unregistering a receiver that is not registered throws.
            if (!audioPlayerService.isBecomingNoisyReceiverRegistered) {
                audioPlayerService.registerReceiver(
                        audioPlayerService.becomingNoisyReceiver,
                        audioPlayerService.becomingNoisyIntentFilter)
                audioPlayerService.isBecomingNoisyReceiverRegistered = true
            }

            val podcastMode = audioPlayerService.mediaQueueRepository.isPodcastMode
            val metaData = audioPlayerService.mediaQueueRepository.podcastEventLiveData.value

            if (podcastMode) {
                metaData?.let {
                    // Bounds check, so a stale position past the end of the podcast list skips
                    // tracking.
                    if (it.podcasts.size > it.position) {
                        val current = it.podcasts[it.position]
                        trackPodcast(
                                firebaseAnalytics = audioPlayerService.firebaseAnalytics,
                                action = "start",
                                artist = current.artist,
                                title = current.title)
                    }
                }
            } else {
                if (audioPlayerService.mediaQueueRepository.currentQueueItem is StationQueueItem) {
                    val station = (audioPlayerService.mediaQueueRepository.currentQueueItem as StationQueueItem).station
                    val radioName = station.name
                    val key = station.key
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(audioPlayerService)
                    // Stores the station key with a synchronous commit each time a station reaches
                    // playing.
                    sharedPreferences
                            .edit()
                            .putString("last_station_key", key)
                            .commit()
                    trackWebradioStart(audioPlayerService.firebaseAnalytics, radioName)
                }
            }
        } else if (playWhenReady) {
            Timber.d("onPlayerStateChanged: playWhenReady")
        } else {
            Timber.d("onPlayerStateChanged: pause")
            if (audioPlayerService.isBecomingNoisyReceiverRegistered) {
                audioPlayerService.unregisterReceiver(audioPlayerService.becomingNoisyReceiver)
                audioPlayerService.isBecomingNoisyReceiverRegistered = false
            }

            val podcastMode = audioPlayerService.mediaQueueRepository.isPodcastMode
            val metaData = audioPlayerService.mediaQueueRepository.podcastEventLiveData.value

            if (podcastMode) {
                metaData?.let {
                    if (it.podcasts.size > it.position) {
                        val current = it.podcasts[it.position]
                        trackPodcast(
                                firebaseAnalytics = audioPlayerService.firebaseAnalytics,
                                action = "stop",
                                artist = current.artist,
                                title = current.title)
                    }
                }
            } else {
                if (audioPlayerService.mediaQueueRepository.currentQueueItem is StationQueueItem) {
                    val radioName = (audioPlayerService.mediaQueueRepository.currentQueueItem as StationQueueItem).station.name
                    // Stop tracking is sent only for station items. Other queue items outside
                    // podcast mode are not reported.
                    trackWebradioStop(audioPlayerService.firebaseAnalytics, radioName)
                }
            }
        }
    }
}
