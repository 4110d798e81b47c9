/*
 * Runs after a station page is selected and, when the adapter's album position differs from the
 * selected position, posts a 135 ms delayed reset of the adapter's album data. The delayed block
 * clears the album data only while the view model reports an AdsWizz ad. If the adapter reports a
 * change, it refreshes the item and re-renders the current station's gradient.
 */
package de.garmemex.hitradioffh.player

import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PlayerFragmentRegisterViewPagerListenersOnPageSelectedClosure1x4(
    private val fragment: PlayerFragment,
    private val stationAdapter: StationAdapter,
    private val position: Int
) : Runnable {
    override fun run() {
        if (fragment.view?.findViewById<ViewPager2>(R.id.viewPager) == null) {
            return
        }

        // Read before posting, so the delayed block refreshes the item that was current now, not
        // the one current 135 ms later.
        val viewPagerOldCurrentItem = fragment.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem
        val albumPosition = stationAdapter._albumPosition
        // For example, albumPosition 2 with position 3 schedules the reset, while albumPosition 3
        // schedules nothing.
        if (albumPosition == null || albumPosition != position) {
            fragment.requireView().findViewById<ViewPager2>(R.id.viewPager)?.postDelayed({
                Timber.d("onPageSelected: setAlbumData reset")

                // The view pager may be gone by the time this delayed block runs
                if (fragment.view?.findViewById<ViewPager2>(R.id.viewPager) == null) {
                    return@postDelayed
                }

                val viewState = fragment.playerFragmentViewModel.viewState.value

                if (viewState?.adsWizzAd != null) {
                    // Clearing all three values returns a flag; only true leads to the redraw
                    // below.
                    val didSetNewAlbumData = stationAdapter.setAlbumData(null, null, null)
                    // Only when albumPosition got reset
                    if (didSetNewAlbumData) {
                        stationAdapter.notifyItemChanged(viewPagerOldCurrentItem)
                        val station = fragment.playerFragmentViewModel.viewState.value!!.currentStation
                        station?.let { fragment.renderCurrentGradient(fragment.playerFragmentViewModel.viewState.value, it) }
                    }
                }
            }, 135)
        }
    }
}
