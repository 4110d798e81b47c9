/*
 * Runnable that moves the player fragment's ViewPager2 back to a stored position without
 * animation. In podcast mode the position is used as the item index directly; otherwise
 * StationAdapter converts it first.
 */
package de.garmemex.hitradioffh.player

import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PlayerFragmentRegisterViewPagerListenersOnPageSelectedClosure1x1(
    private val fragment: PlayerFragment,
    private val oldPosition: Long
) : Runnable {
    override fun run() {
        Timber.d("onPageSelected: webViewLayout.isVisible !viewPager.isUserInputEnabled " + "setCurrentItem $oldPosition")

        // This is set before any setCurrentItem call, so the page change that follows already sees
        // the flag.
        fragment.isViewPagerScrolledProgrammatically = true

        if (fragment.isInPodcastMode) {
            fragment.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(oldPosition.toInt(), false)
        } else {
            // If the pager's adapter is not a StationAdapter, nothing moves and the method just
            // returns.
            val stationAdapter = fragment.requireView().findViewById<ViewPager2>(R.id.viewPager).adapter as? StationAdapter ?: return
            // oldPosition is a station list index and is converted here to the pager's item index.
            val updatedOldPosition = stationAdapter.convertStationListPositionToCurrentItem(oldPosition.toInt())
            fragment.requireView().findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(updatedOldPosition, false)
        }
    }
}
