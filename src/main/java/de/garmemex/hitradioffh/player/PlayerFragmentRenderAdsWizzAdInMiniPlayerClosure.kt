/*
 * Picasso callback for the mini player's ad image. Once the image has loaded, it makes the ad view
 * visible. When the ad has a click URL, it also attaches a gesture detector, so a confirmed single
 * tap opens that URL in a Custom Tab. A failed load is only logged.
 */
package de.garmemex.hitradioffh.player

import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.browser.customtabs.CustomTabsIntent
import com.squareup.picasso.Callback
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.misc.AdsWizzAd
import timber.log.Timber

class PlayerFragmentRenderAdsWizzAdInMiniPlayerClosure(private val fragment: PlayerFragment, private val adsWizzAd: AdsWizzAd) : Callback {
    override fun onSuccess() {
        Timber.d("renderAdsWizzAdInMiniPlayer: onSuccess")

        // Can be null when the app resumes in background
        if (fragment.lifecycleActivity == null) return

        val imageView = fragment.requireView().findViewById<ImageView>(R.id.adsWizzImageView)
        imageView.visibility = View.VISIBLE

        // Without a click URL the image still shows, but no touch listener is attached.
        if(adsWizzAd.imageClickUrl != null) {
            val simpleOnGestureListener: GestureDetector.SimpleOnGestureListener = object : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    Timber.d("GestureDetector: onSingleTapConfirmed")
                    val uri = Uri.parse(adsWizzAd.imageClickUrl)
                    val builder = CustomTabsIntent.Builder()
                    builder.addDefaultShareMenuItem()
                    builder.setShowTitle(true)
                    val customTabsIntent = builder.build()
                    // The tab has the default share menu item and shows the page title.
                    customTabsIntent.launchUrl(fragment.requireActivity(), uri)
                    return true
                }
                // Returning true claims the gesture. Otherwise the detector would not get the
                // following events, and onSingleTapConfirmed would not fire.
                override fun onDown(e: MotionEvent): Boolean {
                    //The user's finger has pressed the screen, but has'nt tapped it yet.
                    return true
                }
            }

            val gestureDetector = GestureDetector(fragment.requireActivity(), simpleOnGestureListener)

            fragment.requireView().findViewById<ImageView>(R.id.adsWizzImageView).setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    // The detector's result decides whether the touch counts as consumed.
                    return gestureDetector.onTouchEvent(event)
                }
            })
        }
    }

    override fun onError(e: Exception) {
        Timber.e(e, "renderAdsWizzAdInMiniPlayer on Error")
    }
}
