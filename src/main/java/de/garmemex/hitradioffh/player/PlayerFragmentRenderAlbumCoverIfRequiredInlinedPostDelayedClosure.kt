/*
 * Shows an AdsWizz ad image in the station adapter once a posted delay ends. It passes the ad
 * image URL and two callbacks to setAlbumData. The first stops the artist image cycle, and the
 * second opens the click URL in a Custom Tab. When setAlbumData returns true, the current pager
 * item is redrawn and the gradient is rendered again. The view state and click URL are captured
 * when the runnable is built, but the gradient step reads the view model's latest value.
 */
package de.garmemex.hitradioffh.player

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.viewpager2.widget.ViewPager2
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PlayerFragmentRenderAlbumCoverIfRequiredInlinedPostDelayedClosure(
    private val fragment: PlayerFragment,
    private val position: Int,
    private val stationAdapter: StationAdapter,
    private val viewState: PlayerFragmentViewModel.ViewState,
    private val imageClickUrl: String?
) : Runnable {

    override fun run() {
        Timber.d("renderAlbumCoverIfRequired: ad thread ${Thread.currentThread().name} ${Thread.currentThread().id}")

        // the screen may have been left by the time this delayed block runs
        val rawPosition = fragment.view?.findViewById<ViewPager2>(R.id.viewPager)?.currentItem ?: return

        Timber.d("renderAlbumCoverIfRequired: render ad, position: $position rawPosition: $rawPosition")

        // Null when the captured state holds no ad, and then null is handed to setAlbumData as the
        // image.
        val imageUrl = viewState.adsWizzAd?.imageAdUrl
        if (stationAdapter.setAlbumData(position, imageUrl, {
                Timber.d("renderAlbumCoverIfRequired: stopShowingArtistImages for ad")
                fragment.stopShowingArtistImages()
            },
                {
                    Timber.d("stationAdapter: imageClickUrl $imageClickUrl")
                    // A null click URL makes a click on the image do nothing.
                    if (imageClickUrl != null) {

                        val uri = Uri.parse(imageClickUrl)
                        val builder = CustomTabsIntent.Builder()
                        // Adds a share entry to the tab's menu and shows the page title in its
                        // toolbar.
                        builder.addDefaultShareMenuItem()
                        builder.setShowTitle(true)
                        val customTabsIntent = builder.build()
                        // requireActivity throws if the fragment is detached by the time of the
                        // click.
                        customTabsIntent.launchUrl(fragment.requireActivity(), uri)
                    }
                }
            )
        ) {
            // Only when new data could actually be set
            stationAdapter.notifyItemChanged(fragment.requireView().findViewById<ViewPager2>(R.id.viewPager).currentItem)

            // Make sure we re-render gradient depending on current adapter state
            fragment.playerFragmentViewModel.viewState.value!!.currentStation?.let { fragment.renderCurrentGradient(fragment.playerFragmentViewModel.viewState.value, it) }
        }
    }
}
