/*
 * Passes every touch on the view to the expand gesture detector and returns its result, so the
 * touch counts as consumed only when the detector handles it.
 */
package de.garmemex.hitradioffh.player

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/**
 * Forwards touch events to the expand gesture detector.
 */
internal class PlayerFragmentRegisterTransitionAndGestureListenersClosure4(private val expandGestureDetector: GestureDetector) : View.OnTouchListener {
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        return expandGestureDetector.onTouchEvent(event)
    }
}
