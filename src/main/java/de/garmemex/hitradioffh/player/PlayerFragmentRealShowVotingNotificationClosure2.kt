/*
 * Runs as a suspending block that waits 1.5 seconds and then fades the voting notification
 * background, icon and text together from opaque to transparent over 150 ms. Once the fade ends,
 * it hides all three views and enables the thumbs-up, thumbs-down and heart buttons again. The
 * animator is built inside a post on the icon view, so it starts from that view's message queue
 * rather than from the coroutine.
 */
package de.garmemex.hitradioffh.player

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import de.garmemex.hitradioffh.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Fades out the voting notification after a short delay and re-enables the voting buttons.
 */
internal class PlayerFragmentRealShowVotingNotificationClosure2(private val fragment: PlayerFragment) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Nothing below runs if the coroutine is cancelled during this wait.
        delay(1500)

        fragment.requireView().findViewById<ImageView>(R.id.votingNotificationIcon).post {
            val anim = ValueAnimator.ofFloat(1f, 0f)
            anim.duration = 150

            // Each frame writes the same alpha to all three views so they fade as one. The views
            // are looked up again on every frame through requireView, which throws if the
            // fragment's view is gone.
            anim.addUpdateListener {
                val alphaValue = it.animatedValue as Float
                fragment.requireView().findViewById<View>(R.id.votingNotificationView).alpha = alphaValue
                fragment.requireView().findViewById<ImageView>(R.id.votingNotificationIcon).alpha = alphaValue
                fragment.requireView().findViewById<TextView>(R.id.votingNotificationText).alpha = alphaValue
            }

            anim.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}
                // Only here, after the fade has run to its end, are the views removed from layout
                // and the buttons enabled.
                override fun onAnimationEnd(animation: Animator) {
                    fragment.requireView().findViewById<View>(R.id.votingNotificationView).visibility = View.GONE
                    fragment.requireView().findViewById<ImageView>(R.id.votingNotificationIcon).visibility = View.GONE
                    fragment.requireView().findViewById<TextView>(R.id.votingNotificationText).visibility = View.GONE
                    fragment.requireView().findViewById<ImageButton>(R.id.thumbsUpButton).isEnabled = true
                    fragment.requireView().findViewById<ImageButton>(R.id.thumbsDownButton).isEnabled = true
                    fragment.requireView().findViewById<ImageButton>(R.id.heartButton).isEnabled = true
                }
                override fun onAnimationCancel(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}

            })
            anim.start()
        }
    }
}
