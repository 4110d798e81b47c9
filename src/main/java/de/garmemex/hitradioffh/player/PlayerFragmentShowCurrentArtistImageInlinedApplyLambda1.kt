/*
 * Picasso callback for an artist image load. On success, if the artist image view is visible, it
 * fades in the surroundings and posts the next showCurrentArtistImage call after a delay read from
 * preferences. It keeps that runnable in loadNextArtistImageCallback.
 */
package de.garmemex.hitradioffh.player

import android.graphics.drawable.Drawable
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import com.squareup.picasso.Callback
import de.garmemex.hitradioffh.R
import timber.log.Timber

class PlayerFragmentShowCurrentArtistImageInlinedApplyLambda1(private val fragment: PlayerFragment, private val oldDrawable: Drawable?) : Callback {
    override fun onSuccess() {
        Timber.d("showCurrentArtistImage: onSuccess")
        // requireView throws if the fragment's view is already gone when the load finishes.
        if (fragment.requireView().findViewById<View>(R.id.artistImageView) != null && fragment.requireView().findViewById<View>(R.id.artistImageView).visibility == View.VISIBLE) {
            Timber.d("showCurrentArtistImage: onSuccess/artistImageView visible")

            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragment.context)
            // Falls back to DELAY_BETWEEN_ARTIST_IMAGES_IN_MS when the key is unset. A value
            // stored under another type makes getLong throw.
            val delayBetweenArtistImagesInMs = sharedPreferences.getLong("artistImagesDisplayTime", DELAY_BETWEEN_ARTIST_IMAGES_IN_MS)

            Timber.d("delayBetweenArtistImagesInMs: $delayBetweenArtistImagesInMs")

            fragment.fadeInArtistImageSurroundingsIfNecessary()

            // Each successful load schedules the next one, so the images keep cycling while the
            // view stays visible.
            val loadNextArtistImageRunnable = Runnable { fragment.showCurrentArtistImage() }
            fragment.handler.postDelayed(loadNextArtistImageRunnable, delayBetweenArtistImagesInMs)

            fragment.loadNextArtistImageCallback = loadNextArtistImageRunnable
        } else {
            // No follow-up is posted here, so the cycle stops.
            Timber.d("showCurrentArtistImage: onSuccess/artistImageView invisible")
        }
    }

    /**
     * Only logs; no next image is scheduled after a failed load.
     */
    override fun onError(e: Exception) {
        Timber.e(e)
    }
}
