/*
 * Reacts to each new sleep-timer value, in seconds, on the player screen. A value of zero or more
 * shows the timer text when the web view layout is not visible, and shows its background when the
 * artist toolbar background is visible. It then formats the value as minutes and seconds and posts
 * that text, with the fragment, to the timer view's queue. A negative value hides both timer views
 * and stores zero under sleeptimer_minutes.
 */
package de.garmemex.hitradioffh.player

import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView

import androidx.lifecycle.Observer

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.misc.IgnoranceConstraintLayout

import timber.log.Timber

internal class PlayerFragmentSleepTimerRemainingSecondsObserverClosure(private val fragment: PlayerFragment) :
    Observer<Int> {
    /**
     * Every view is looked up through requireView on each call, so values must only arrive while
     * the fragment has a view, or requireView throws.
     */
    override fun onChanged(remainingSeconds: Int) {
        Timber.d("sleepTimerRemainingSecondsObserver: remainingSeconds $remainingSeconds")

        // Both views are also forced to full alpha here, so a timer view that was faded out
        // becomes fully visible again.
        if (remainingSeconds >= 0) {
            val webViewLayout = fragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout)
            if (!(webViewLayout.visibility == View.VISIBLE)) {
                val sleepTimerView = fragment.requireView().findViewById<TextView>(R.id.sleepTimerView)
                sleepTimerView.visibility = View.VISIBLE
                sleepTimerView.alpha = 1f
            }
            val artistToolbarBackground = fragment.requireView().findViewById<View>(R.id.artistToolbarBackground)
            if (artistToolbarBackground.visibility == View.VISIBLE) {
                val sleepTimerBackground = fragment.requireView().findViewById<View>(R.id.sleepTimerBackground)
                sleepTimerBackground.visibility = View.VISIBLE
                sleepTimerBackground.alpha = 1f
            }
        }
        val webViewLayout = fragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout)
        if (!(webViewLayout.visibility == View.VISIBLE) && remainingSeconds >= 0) {
            // Worked example: 125 gives 2 minutes and 5 seconds. A leading zero is added below 10
            // seconds, giving "2:05", while 600 gives "10:00".
            val minutes = remainingSeconds / 60
            val seconds = remainingSeconds % 60
            val timeSuffix = "$minutes:" + (if (seconds < 10) "0" else "") + seconds
            Timber.d("sleepTimerRemainingSecondsObserver: timeSuffix $timeSuffix")
            val sleepTimerView = fragment.requireView().findViewById<TextView>(R.id.sleepTimerView)
            // The text is not set here: it goes to a runnable posted on the view's message queue,
            // which then runs on that view's thread.
            sleepTimerView?.post(PlayerFragmentSleepTimerRemainingSecondsObserverClosure1x1(fragment, timeSuffix))
        }
        if (remainingSeconds < 0) fragment.requireView().findViewById<View>(R.id.sleepTimerBackground).visibility =
            View.GONE
        if (remainingSeconds < 0) fragment.requireView().findViewById<TextView>(R.id.sleepTimerView).visibility =
            View.GONE
        // The preference is written with apply, so it is saved in the background after this call
        // returns.
        if (remainingSeconds < 0) PreferenceManager.getDefaultSharedPreferences(fragment.context).edit()
            .putInt("sleeptimer_minutes", 0).apply()
    }

}
