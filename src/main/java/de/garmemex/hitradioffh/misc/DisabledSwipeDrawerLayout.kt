/*
 * A DrawerLayout that ignores touch gestures while the start drawer is closed and
 * isSwipeOpenEnabled is false, so users cannot swipe the drawer open. Once the drawer is visible,
 * normal dragging and closing work again.
 */
package de.garmemex.hitradioffh.misc

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import androidx.drawerlayout.widget.DrawerLayout

class DisabledSwipeDrawerLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : DrawerLayout(context, attrs, defStyle) {

    /**
     * Starts as false; set it to true to restore the usual swipe-to-open behaviour.
     */
    var isSwipeOpenEnabled = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Returning false leaves the event to child views instead of letting the drawer claim the
        // gesture.
        if (isSwipeOpenEnabled || isDrawerVisible(Gravity.START)) return super.onInterceptTouchEvent(ev)
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (isSwipeOpenEnabled || isDrawerVisible(Gravity.START)) return super.onTouchEvent(ev)
        return false
    }
}
