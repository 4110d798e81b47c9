/*
 * Turns an integer count of remaining seconds into an "m:ss" countdown shown in the song title
 * view, but only while that view is visible and the view model's state holds an ad. When the state
 * holds no ad, it asks the fragment to hide the ad instead. The fragment's ignore flag stops all
 * of this, including the hide call.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import de.garmemex.hitradioffh.R
import timber.log.Timber

/**
 * Shows the remaining preroll time as a countdown in the song title view.
 */
internal class PlayerFragmentPrerollRemainingSecondsObserverClosure(private val fragment: PlayerFragment) : Observer<Int> {
    override fun onChanged(remainingSeconds: Int) {
        if (fragment.isIgnorePrerollCountdown) {
            Timber.d("prerollRemainingSecondsObserver: ignore")
            return
        }

        val songTitleTextView = fragment.requireView().findViewById<TextView>(R.id.songTitleTextView)
        if (songTitleTextView.visibility == View.VISIBLE && remainingSeconds >= 0 && fragment.playerFragmentViewModel.viewState.value?.adsWizzAd != null) {
            // Integer division splits the count. For example, 125 seconds gives 2 minutes and 5
            // seconds, and the zero padding below turns that into "2:05".
            val minutesRemaining = remainingSeconds / 60
            val secondsRemaining = remainingSeconds - minutesRemaining * 60
            val timeSuffix = "$minutesRemaining:${if (secondsRemaining < 10) "0" else ""}$secondsRemaining"
            Timber.d("prerollRemainingSecondsObserver: ${fragment.requireView().findViewById<TextView>(R.id.stationNameTextView).text} timeSuffix $timeSuffix")
            // The text is set from the view's message queue, and visibility is checked again there
            // because the view may be hidden before the posted block runs.
            songTitleTextView.post {
                Timber.d("prerollRemainingSecondsObserver: playerFragmentViewModel.viewState.value?.adsWizzAd} ${fragment.playerFragmentViewModel.viewState.value?.adsWizzAd?.title}")
                if (songTitleTextView.visibility == View.VISIBLE) {
                    songTitleTextView.text = "${fragment.requireContext().getString(R.string.preroll_remaining_time_prefix)} $timeSuffix"
                }
            }
        }

        // This check does not depend on the countdown branch, so it also runs for negative counts.
        if (fragment.playerFragmentViewModel.viewState.value?.adsWizzAd == null) {
            fragment.hideAdsWizzAd()
        }
    }
}
