/*
 * Runnable that writes timeSuffix into the player's sleep timer text view; requireView throws when
 * the fragment has no view.
 */
package de.garmemex.hitradioffh.player

import android.widget.TextView
import de.garmemex.hitradioffh.R

class PlayerFragmentSleepTimerRemainingSecondsObserverClosure1x1(private val fragment: PlayerFragment, private val timeSuffix: String) : Runnable {
    override fun run() {
        fragment.requireView().findViewById<TextView>(R.id.sleepTimerView)?.text = timeSuffix
    }
}
