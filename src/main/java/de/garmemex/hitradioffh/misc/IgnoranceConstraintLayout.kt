/*
 * Filters touches so that, while enabled, this layout passes an event to its children only when it
 * lies above the top edge of a mini player view. The mini player is looked up by id in the parent
 * on every event. Otherwise the event is reported as unhandled. The layout also turns down every
 * nested scroll.
 */
package de.garmemex.hitradioffh.misc

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout

import de.garmemex.hitradioffh.R

import timber.log.Timber

/**
 * While the mini player filter is enabled, this view ignores touches at or below the top of the mini player
 */
class IgnoranceConstraintLayout(context: Context, attrs: AttributeSet? = null) : ConstraintLayout(context, attrs) {

    var isMiniPlayerFilterEnabled = true

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        Timber.d("dispatchTouchEvent: " + ev)

        if (!isMiniPlayerFilterEnabled) {
            return super.dispatchTouchEvent(ev)
        }

        // The parent must be a ViewGroup that holds R.id.mini_player_top; otherwise the cast or
        // the null lookup throws.
        val mainContent = parent as ViewGroup
        val miniPlayer = mainContent.findViewById<View>(R.id.mini_player_top)

        val hitRect = Rect()
        getHitRect(hitRect)

        val rectAboveMiniPlayer = Rect()
        // Example: hit rect (0, 0, 1080, 1920) with miniPlayer.y of 1700 gives (0, 0, 1080, 1700);
        // Rect.contains excludes the bottom edge, so y = 1699 passes and y = 1700 is rejected.
        rectAboveMiniPlayer.set(hitRect.left, hitRect.top, hitRect.right, miniPlayer.y.toInt())

        // A disabled view or a null event returns false without reaching the children.
        return (isEnabled
                && ev != null
                && rectAboveMiniPlayer.contains(ev.x.toInt(), ev.y.toInt())
                && super.dispatchTouchEvent(ev))
    }

    override fun onStartNestedScroll(child: View, target: View, nestedScrollAxes: Int): Boolean {
        return false
    }
}
