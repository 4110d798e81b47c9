/*
 * Holds one station image and turns confirmed single taps on the row into a call to whatever
 * callback the adapter last assigned.
 */
package de.garmemex.hitradioffh.player

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import de.garmemex.hitradioffh.R
import timber.log.Timber

class StationViewHolder(view: View) : RecyclerView.ViewHolder(view)
{
    var imageView: ImageView? = itemView.findViewById(R.id.imageView)
    var albumCoverOnSingleTapConfirmedCallback: (() -> Unit)? = null

    init {
        val gestureDetector = GestureDetector(
            view.context,
            object : GestureDetector.SimpleOnGestureListener() {
                // Claiming the down event makes the touch listener return true, so the view keeps
                // receiving the rest of the gesture and a tap can be recognised.
                override fun onDown(e: MotionEvent): Boolean {
                    return true
                }

                // Fires only after the double-tap timeout passes without a second tap.
                override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                    // Handle the single tap confirmed event
                    Timber.d("StationViewHolder: GestureDetector: onSingleTapConfirmed")
                    this@StationViewHolder.albumCoverOnSingleTapConfirmedCallback?.invoke()
                    return true
                }
            })
        view.setOnTouchListener { _, motionEvent ->
            gestureDetector.onTouchEvent(motionEvent)
        }
    }
}
