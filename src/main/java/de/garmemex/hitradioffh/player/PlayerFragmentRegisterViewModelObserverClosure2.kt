/*
 * Renders each PlayerFragmentViewModel.ViewState emission onto the views of a PlayerFragment,
 * reading and writing that fragment's fields and calling its render and hide methods. One
 * onChanged pass runs a fixed order of steps: podcast mode transitions and skip-button enabling,
 * song and bookmark state, play button and station, artist-image slideshow versus album cover
 * versus ad image, and finally web view and podcast rendering. Later steps read fragment flags and
 * view visibility that earlier steps may have changed, such as isInPodcastMode, songId and
 * artistImageView visibility. Some steps feed back into the view model, through onNewSongPlayed
 * and the artist image calls, which can lead to further emissions.
 */
package de.garmemex.hitradioffh.player

import android.content.res.Configuration
import android.media.session.PlaybackState
import android.preference.PreferenceManager
import android.support.v4.media.session.MediaControllerCompat
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import androidx.viewpager2.widget.ViewPager2

import de.infonline.lib.IOLWebView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.misc.IgnoranceConstraintLayout

import timber.log.Timber

/**
 * Holds only the fragment and looks up its views anew through requireView on every emission, so it
 * must only receive states while the fragment has a view; requireView throws otherwise.
 */
internal class PlayerFragmentRegisterViewModelObserverClosure2(internal val playerFragment: PlayerFragment) :
    Observer<PlayerFragmentViewModel.ViewState> {

    /**
     * Each block below checks its own condition against the same viewState, so several blocks can
     * act in one pass, and their order matters where one block's fragment calls change what a
     * later block sees.
     */
    override fun onChanged(viewState: PlayerFragmentViewModel.ViewState) {
        Timber.d("viewState: currentStation ${viewState.currentStation?.name}")
        Timber.d("viewState: viewState.webViewUrl ${viewState.webViewUrl}")
        // The web view is looked up and its url read once here; the final step compares this same
        // view's url against viewState.webViewUrl to decide whether to load a page.
        val webView: IOLWebView = playerFragment.requireView().findViewById(R.id.webView)
        Timber.d("viewState: webView.url = ${webView.url}")
        Timber.d("viewState: playlistEventId ${viewState.currentEventMetadata?.playlistEventId}")
        Timber.d("viewState: nineToSixteen ${viewState.currentEventMetadata?.images?.nineToSixteen}")
        val context = this.playerFragment.requireContext()
        // Default shared preferences supply the one-shot podcastStartPlaying flag and the
        // slideShowOnlyInWLANEnabled setting, both read as false when absent.
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)


        // Hide the ad when there is none
        if (viewState.adsWizzAd == null) {
            playerFragment.hideAdsWizzAd()
        }

        // Entering podcast mode happens only on the change from not-in-mode to an event that
        // reports podcast mode, so repeated emissions of the same podcast event do not restart it.
        if (viewState.podcastEvent != null
            && viewState.podcastEvent.isPodcastMode
            && !playerFragment.isInPodcastMode
        ) {
            playerFragment.doOnStartPodcastMode()
        }

        // Leaving is the mirror case; a null podcastEvent triggers neither transition and leaves
        // the fragment in whatever mode it was.
        if (viewState.podcastEvent != null
            && !viewState.podcastEvent.isPodcastMode
            && playerFragment.isInPodcastMode
        ) {
            playerFragment.doOnStopPodcastMode()
        }

        // The fragment flag is checked again here, after the transitions above have run, before
        // the podcast list is handed to the pager.
        if (viewState.podcastEvent != null
            && viewState.podcastEvent.isPodcastMode
            && playerFragment.isInPodcastMode
        ) {
            val viewPager =
                playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
            val adapter = viewPager.adapter
            // Only a PodcastAdapter receives the list; any other adapter on the pager is left
            // untouched.
            if (adapter is PodcastAdapter) {
                (adapter).setData(viewState.podcastEvent.podcasts)
            }

            // The flag acts once: playback is requested and the flag is written back to false with
            // a synchronous commit, so the next emission does not call play again.
            if (sharedPreferences.getBoolean("podcastStartPlaying", false)) {
                // startPlaying
                playerFragment.lifecycleActivity?.media3Controller?.play()
                sharedPreferences.edit().putBoolean("podcastStartPlaying", false).commit()
            }
        }

        if (viewState.podcastEvent != null
            && viewState.podcastEvent.isPodcastMode
        ) {
            playerFragment.requireView().findViewById<ImageButton>(R.id.playLeftButton).apply {
                // Left is enabled only past the first item and right only before the last; with
                // three podcasts at position 0, left is off and right is on because 1 < 3, and at
                // position 2 right is off because 3 < 3 is false.
                isEnabled = viewState.podcastEvent.position > 0
            }

            playerFragment.requireView().findViewById<ImageButton>(R.id.playRightButton).apply {
                isEnabled = viewState.podcastEvent.position + 1 < viewState.podcastEvent.podcasts.size
            }
        } else {
            // Outside podcast mode both skip buttons are always enabled.
            playerFragment.requireView().findViewById<ImageButton>(R.id.playLeftButton).apply {
                isEnabled = true
            }

            playerFragment.requireView().findViewById<ImageButton>(R.id.playRightButton).apply {
                isEnabled = true
            }
        }

        // MotionLayout takes view properties from its constraint sets when it moves between
        // states, so the dimming is written into both the expanded and collapsed sets; a set that
        // getConstraintSet does not find is skipped.
        val constraintSetFull = playerFragment.requireView()
            .findViewById<MotionLayout>(R.id.fullPlayerLayout).getConstraintSet(R.id.expanded)
        if(constraintSetFull != null) {
            constraintSetFull.setAlpha(R.id.playLeftButton,
                if (playerFragment.requireView().findViewById<ImageButton>(R.id.playLeftButton).isEnabled) {
                    1f
                } else {
                    INACTIVE_ALPHA
                }
            )

            constraintSetFull.setAlpha(R.id.playRightButton,
                if (playerFragment.requireView().findViewById<ImageButton>(R.id.playRightButton).isEnabled) {
                    1f
                } else {
                    INACTIVE_ALPHA
                }
            )
        }

        val constraintSetCollapsed = playerFragment.requireView()
            .findViewById<MotionLayout>(R.id.fullPlayerLayout).getConstraintSet(R.id.collapsed)
        if(constraintSetCollapsed != null) {
            constraintSetCollapsed.setAlpha(R.id.playLeftButton,
                if (playerFragment.requireView().findViewById<ImageButton>(R.id.playLeftButton).isEnabled) {
                    1f
                } else {
                    INACTIVE_ALPHA
                }
            )
            constraintSetCollapsed.setAlpha(R.id.playRightButton,
                if (playerFragment.requireView().findViewById<ImageButton>(R.id.playRightButton).isEnabled) {
                    1f
                } else {
                    INACTIVE_ALPHA
                }
            )
        }

        // Without a playlist event id both song ids are cleared, which later disables the bookmark
        // icon update below.
        if (viewState.currentEventMetadata?.playlistEventId == null) {
            this.playerFragment.songMasterId = null
            this.playerFragment.songId = null
        } else {
            val currentSongId =
                viewState.currentEventMetadata.playlistEventResponse?.current?.dminfos?.id
            // The comparison runs before songId is overwritten, so onNewSongPlayed fires once per
            // change of id, including a change from a known id to null.
            if (this.playerFragment.songId != currentSongId) {
                this.playerFragment.playerFragmentViewModel.onNewSongPlayed(currentSongId)
            }
            this.playerFragment.songMasterId =
                viewState.currentEventMetadata.playlistEventResponse?.current?.dminfos?.masterid
            this.playerFragment.songId = currentSongId
        }

        // Runs after the ids are updated so it sees the song of this state.
        this.playerFragment.greyOutVoteAndBookmarkIfNecessary()

        // The heart icon is switched only when both ids are non-blank; otherwise it keeps whatever
        // image it last had.
        if (!this.playerFragment.songMasterId.isNullOrBlank()) {
            if (!this.playerFragment.songId.isNullOrBlank()) {
                val wasBookmarked =
                    this.playerFragment.playerFragmentViewModel.isBookmarked(
                        this.playerFragment.songId ?: "",
                        this.playerFragment.songMasterId ?: ""
                    )

                Timber.d("viewState: wasBookmarked $wasBookmarked ")
                if (wasBookmarked) {
                    playerFragment.requireView().findViewById<ImageButton>(R.id.heartButton)
                        .setImageResource(R.drawable.ic_heart_filled)
                } else {
                    playerFragment.requireView().findViewById<ImageButton>(R.id.heartButton)
                        .setImageResource(R.drawable.ic_heart_outline)
                }
            }
        }

        // Landscape uses the sixteenToNine images and every other orientation the nineToSixteen
        // ones; this choice also drives the slideshow comparison further down.
        val currentArtistImagesForViewState =
            if (playerFragment.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                viewState.currentEventMetadata?.images?.sixteenToNine
            } else {
                viewState.currentEventMetadata?.images?.nineToSixteen
            }

        Timber.d("viewState: ${viewState.currentStation?.name} ad ${viewState.adsWizzAd?.soundUrl != null}")

        /*
        Preroll ad insertion
         */
        playerFragment.isIgnorePrerollCountdown = viewState.adsWizzAd?.soundUrl == null

        // A null playback state leaves the play button as it is.
        val playbackState = viewState.playbackState
        if (playbackState != null) {
            playerFragment.renderPlayButtonState(playbackState)
        }

        if (playerFragment.isInPodcastMode) {

        } else {
            // The station is re-rendered only when its name differs from the text already shown,
            // and the remembered cover and image-ad URLs are cleared with it.
            if (viewState.currentStation != null
                && viewState.currentStation.name != playerFragment.requireView()
                    .findViewById<TextView>(R.id.stationNameTextView).text
            ) {
                Timber.d("viewState: renderCurrentStation from viewState due to new channel ${viewState.currentStation.name}")
                playerFragment.renderCurrentStation(viewState.currentStation, viewState)
                playerFragment.lastAlbumCoverViewStateAlbumCoverUrl = null
                playerFragment.lastAlbumCoverViewStateImageAdUrl = null
            }
        }

        // Each of the following checks reads artistImageView visibility again instead of caching
        // it, so a check sees whatever an earlier stopShowingArtistImages call left.
        if (playerFragment.requireView().findViewById<View>(R.id.artistImageView).isVisible
        ) {
            if (viewState.currentEventMetadata?.playlistEventId == null) {
                Timber.d("viewState render event id empty calls stopShowingArtistImages")
                playerFragment.stopShowingArtistImages()
            }
        }
        if (playerFragment.requireView().findViewById<View>(R.id.artistImageView).isVisible
        ) {
            // When the chosen orientation has no images, the album cover is tried first and the
            // artist images are stopped only if there is no cover URL either.
            if (currentArtistImagesForViewState.isNullOrEmpty()
            ) {
                Timber.d("viewState: No current artistImages calls renderAlbumCoverIfRequired")
                playerFragment.renderAlbumCoverIfRequired(viewState)
                if (viewState.currentEventMetadata?.images?.coverUrl.isNullOrBlank()) {
                    Timber.d("viewState: no artist images and no cover, stopShowingArtistImages call")
                    playerFragment.stopShowingArtistImages()
                }
            }
        }

        // A missing playback state is treated as paused through the STATE_PAUSED default, so a
        // state without playback info also stops the artist images.
        if (playerFragment.requireView().findViewById<View>(R.id.artistImageView).isVisible
            && playerFragment.isAudioPaused(
                viewState.playbackState?.state ?: PlaybackState.STATE_PAUSED
            )
        ) {
            Timber.d("viewState: artistImages visible and audio is paused, so stopShowingArtistImages")
            playerFragment.stopShowingArtistImages()
        }
        val slideShowOnlyInWLANEnabled =
            sharedPreferences.getBoolean("slideShowOnlyInWLANEnabled", false)
        // With the WLAN-only setting on and no Wi-Fi, a running slideshow is stopped here, and the
        // slideshow block below will not start one.
        if (playerFragment.requireView().findViewById<View>(R.id.artistImageView).isVisible
            && slideShowOnlyInWLANEnabled
            && !playerFragment.isDeviceOnWifi()
        ) {
            Timber.d("viewState: slideShowOnlyInWLANEnabled and device is not on wifi, stopShowingArtistImages")
            playerFragment.stopShowingArtistImages()
        }

        /*
        ADSWIZZ MESSAGES VIA ImageView
         */


        if (
            !playerFragment.isInPodcastMode
            && playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible
            && playerFragment.requireView().findViewById<ImageView>(R.id.adsWizzImageView).isVisible.not()
            && viewState.adsWizzAd?.imageAdUrl != null
        ) {
            // render message over webView if not visible
            Timber.d("viewState: renderAdsWizzAdInMiniPlayer")
            // The image ad is rendered only while the web view layout is shown and the ad image is
            // not yet visible, so repeated emissions of the same ad do not render it again.
            playerFragment.renderAdsWizzAdInMiniPlayer(viewState.adsWizzAd)
        }

        // Removes an ad image still showing over the web view once the state no longer carries an
        // ad.
        if (playerFragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible
            && playerFragment.requireView().findViewById<ImageView>(R.id.adsWizzImageView).isVisible
            && viewState.adsWizzAd == null
        ) {
            Timber.d("viewState: hideAdsWizzAd because adsWizzAdd == null")
            playerFragment.hideAdsWizzAd()
        }

        /*
        End ADSWIZZ Messages
         */

        /*
        Hide all artist images if no audio anymore
         */
        if (!playerFragment.isInPodcastMode) {
            val viewPager =
                playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)

            // Runs when an adapter is set and either audio is paused (null state counts as paused)
            // or metadata is present without an event id and without an ad; null metadata alone
            // does not match.
            if (viewPager.adapter != null && (playerFragment.isAudioPaused(
                    viewState.playbackState?.state ?: PlaybackState.STATE_PAUSED
                )
                || (viewState.currentEventMetadata != null && viewState.currentEventMetadata.playlistEventId == null && viewState.adsWizzAd == null))
            ) {
                playerFragment.lastAlbumCoverViewStateAlbumCoverUrl = null
                playerFragment.lastAlbumCoverViewStateImageAdUrl = null
                // Stores true when the web view layout is currently not visible.
                playerFragment.lastWebViewWasVisible =
                    playerFragment.requireView()
                        .findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible.not()
                // The runnable is posted to the pager with a 200 ms delay instead of being run
                // inside this pass.
                playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)?.postDelayed(
                    PlayerFragmentRegisterViewModelObserverSpecialInlinedPostDelayedClosure2x1(playerFragment),
                    200L
                )
            }
            /*
        End hide everything if no audio anymore
         */

            /*
        Handle ads without displaying endless changing images from the artist images
         */
            if (!playerFragment.isAudioPaused(
                    viewState.playbackState?.state ?: PlaybackState.STATE_PAUSED
                )
                && !viewState.adsWizzAd?.imageAdUrl.isNullOrBlank()) {
                // During playback with an image ad, the cover render path is used, which keeps the
                // slideshow block below from acting because that block requires no ad.
                Timber.d("viewState: no pause and ad, call renderAlbumCoverIfRequired")
                playerFragment.renderAlbumCoverIfRequired(viewState)
            }
        }
        /*
        End handle ads without displaying artist images
         */

        /*
        MEDIA SESSION RENDERING ARTIST IMAGE CHANGE
         */
        if (!playerFragment.isInPodcastMode) {
            // The slideshow path needs playback, a playlist event id and no ad; if any of these
            // fails, neither the images nor the album cover are touched here.
            if (!playerFragment.isAudioPaused(
                    viewState.playbackState?.state ?: PlaybackState.STATE_PAUSED
                )
                && viewState.currentEventMetadata?.playlistEventId != null
                && viewState.adsWizzAd == null
            ) {
                // don't change images when ad is running
                if (!currentArtistImagesForViewState.isNullOrEmpty() && (!slideShowOnlyInWLANEnabled || playerFragment.isDeviceOnWifi())) {
                    // Images are used only when the chosen list is non-empty and either the
                    // WLAN-only setting is off or the device is on Wi-Fi; otherwise the else
                    // branch renders the album cover.
                    Timber.d("viewState: viewState.currentArtistImageUrls ${viewState.currentArtistImages}")
                    Timber.d("viewState: images: $currentArtistImagesForViewState")
                    // if we have current artist images
                    // If new ones arrive, then they are being set here
                    if (viewState.currentArtistImages != currentArtistImagesForViewState
                    ) {
                        // Lists are compared by content, so a rotation that switches to the other
                        // image list counts as new images.
                        Timber.d("New artist images")
                        val viewPager =
                            playerFragment.requireView().findViewById<ViewPager2>(R.id.viewPager)
                        // The position is reset to 0 before the new list is set, and both view
                        // model updates are skipped while the pager has no adapter.
                        if (viewPager.adapter != null) {
                            playerFragment.playerFragmentViewModel.onChangeCurrentArtistImagePosition(
                                0
                            )
                            playerFragment.playerFragmentViewModel.onChangeCurrentArtistImages(
                                currentArtistImagesForViewState ?: listOf()
                            )
                        }
                    }


                    Timber.d("viewState: artistImageView.isVisible: ${playerFragment.requireView()
                        .findViewById<View>(R.id.artistImageView).isVisible}")
                    Timber.d("viewState: webViewLayout.isVisible: ${playerFragment.requireView()
                        .findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible}")
                    // The timer is started only while neither the artist images nor the web view
                    // layout is visible.
                    if (!playerFragment.isInPodcastMode && playerFragment.requireView()
                            .findViewById<View>(R.id.artistImageView).isVisible.not() && playerFragment.requireView()
                            .findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).isVisible.not()
                    ) {
                        Timber.d("viewState observer launches startTimerForArtistImages")
                        playerFragment.startTimerForArtistImages()
                    }
                } else {
                    /*
        RENDER ALBUM COVER
         */

                    Timber.d("viewState: no artist images or slide show only in wlan, renderAlbumCoverIfRequired")
                    // Reached when images are missing or blocked by the Wi-Fi setting during
                    // playback with an event id and no ad.
                    playerFragment.renderAlbumCoverIfRequired(viewState)
                }
            }
        }
        /*
        END MEDIA SESSION RENDERING ARTIST IMAGE CHANGE
         */


        if (webView.url != viewState.webViewUrl && !viewState.webViewUrl.isNullOrBlank()) {
            // A load starts only for a non-blank URL different from the one loaded, with the
            // progress bar reset to 0 and shown first.
            playerFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = 0
            playerFragment.requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility =
                View.VISIBLE
            playerFragment.requireView().findViewById<IOLWebView>(R.id.webView)
                .loadUrl(viewState.webViewUrl)
        }

        // The podcast is rendered only in podcast mode with a non-empty list.
        val podcastEvent = viewState.podcastEvent
        if (playerFragment.isInPodcastMode
            && podcastEvent != null
            && viewState.podcastEvent.podcasts.isNotEmpty()
        ) {
            Timber.d("viewState.observe: renderCurrentPodcast position ${podcastEvent.position}")
            Timber.d("viewState.observe: renderCurrentPodcast podcasts ${podcastEvent.podcasts}")
            // Position must be inside the list: with three podcasts, position 3 fails 3 > 3 and
            // nothing is rendered, which avoids an index exception.
            if (viewState.podcastEvent.podcasts.size > viewState.podcastEvent.position) {
                playerFragment.renderCurrentPodcast(podcastEvent.podcasts[podcastEvent.position])
            }
        }
    }
}
