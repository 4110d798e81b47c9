/*
 * Waits 1.5 seconds, then fades the voting icon, view and text from fully visible to invisible
 * over 150 ms. When the fade ends it hides all three and re-enables the fragment's thumbs-up and
 * thumbs-down buttons. Any caller that disabled those buttons relies on this to turn them back on.
 */
package de.garmemex.hitradioffh.fragments

import android.animation.Animator
import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class PodcastDialogFragmentRealShowVotingNotificationClosure2(
    private val votingIcon: ImageView,
    private val votingView: View,
    private val votingText: TextView,
    private val fragment: PodcastDialogFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // This is a suspending delay, so cancelling the coroutine here skips the fade and leaves
        // the buttons as they are.
        delay(1500)
        // Posting runs the animator and every view change on the UI thread, whichever dispatcher
        // resumed the coroutine.
        votingIcon.post {
            ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 150
                addUpdateListener {
                    // The same value drives all three views, so they fade together, for example
                    // all at 0.5 alpha halfway through.
                    val value = it.animatedValue as Float
                    votingView.alpha = value
                    votingIcon.alpha = value
                    votingText.alpha = value
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        // GONE also frees the layout space, unlike alpha 0, which only makes the
                        // views invisible.
                        votingIcon.visibility = View.GONE
                        votingView.visibility = View.GONE
                        votingText.visibility = View.GONE
                        fragment.binding.thumbsUpButton.isEnabled = true
                        fragment.binding.thumbsDownButton.isEnabled = true
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }
                })
                start()
            }
        }
    }
}
