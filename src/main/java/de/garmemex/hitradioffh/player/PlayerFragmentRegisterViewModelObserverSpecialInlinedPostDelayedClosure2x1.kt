package de.garmemex.hitradioffh.player

import android.support.v4.media.session.PlaybackStateCompat
import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import timber.log.Timber

/**
 * Runs after a delay; when the preroll countdown is ignored, it clears the album slot and
 * re-renders the station if audio is paused, or if the current event has no playlist id and no ad.
 */
class PlayerFragmentRegisterViewModelObserverSpecialInlinedPostDelayedClosure2x1(
    private val fragment: PlayerFragment
) : Runnable {
    override fun run() {
        // Podcast mode leaves the album slot untouched; a missing pager also returns, just below.
        if (fragment.isInPodcastMode && fragment.view?.findViewById<ViewPager2>(R.id.viewPager) != null) {
            return
        }

        // the screen may have been left by the time this delayed block runs
        val viewPager: ViewPager2 = fragment.view?.findViewById<ViewPager2>(R.id.viewPager) ?: return

        // Any other adapter type ends the block without changes.
        val stationAdapter = viewPager.adapter as? StationAdapter ?: return

        if (fragment.isIgnorePrerollCountdown) {
            val viewState: PlayerFragmentViewModel.ViewState? = fragment.playerFragmentViewModel.viewState.value

            // With no view state, playback counts as paused, so the reset still happens.
            val state: Int = viewState?.playbackState?.state ?: PlaybackStateCompat.STATE_PAUSED
            val isCurrentlyAudioPaused = fragment.isAudioPaused(state)

            // Check if there is minimal metadata. If we have current event metadata, only
            // proceed with the reset if we have no playlist event id and no ad.
            if (isCurrentlyAudioPaused || (viewState?.currentEventMetadata != null && viewState.currentEventMetadata?.playlistEventId == null && viewState.adsWizzAd == null)) {
                Timber.d("viewState: isCurrentlyAudioPaused $isCurrentlyAudioPaused")
                Timber.d("viewState: delayedViewState.currentEventMetadata != null: ${viewState?.currentEventMetadata != null}")
                Timber.d("viewState: delayedViewState.currentEventMetadata.playlistEventId == null: ${viewState?.currentEventMetadata?.playlistEventId == null}")
                Timber.d("viewState: delayedViewState.adsWizzAd == null: ${viewState?.adsWizzAd == null}")
                Timber.d("viewState: setAlbumData reset due to pause or missing current event")

                // Rebind the current page only when setAlbumData reports a change, avoiding a
                // needless redraw.
                if (stationAdapter.setAlbumData(null, null, null)) stationAdapter.notifyItemChanged(viewPager.currentItem)

                // Only render when we have a station.
                val station: PlayerFragmentViewModel.Station? = viewState?.currentStation
                if (viewState != null && station != null) {
                    Timber.d("viewState: renderCurrentStation after delay ${station.name}")
                    fragment.renderCurrentStation(station, viewState, true)
                }
            }
        }
    }
}
