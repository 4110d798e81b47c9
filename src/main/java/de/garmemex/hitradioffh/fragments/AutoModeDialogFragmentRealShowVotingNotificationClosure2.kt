/*
 * A suspending callback that waits 1.5 seconds, then fades the voting icon, view and text from
 * opaque to transparent over 150 ms. When the fade ends, it hides all three views and re-enables
 * the fragment's thumbs-up, heart and thumbs-down buttons.
 */
package de.garmemex.hitradioffh.fragments

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.animation.doOnEnd
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal class AutoModeDialogFragmentRealShowVotingNotificationClosure2(
    private val votingIcon: ImageView,
    private val votingView: View,
    private val votingText: TextView,
    private val fragment: AutoModeDialogFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Keep the voting notification visible briefly, then fade it out
        delay(1500)
        // Posting to votingIcon runs the animation on the view's UI thread, whatever dispatcher
        // the coroutine resumed on.
        votingIcon.post {
            val animator = ValueAnimator.ofFloat(1f, 0f).apply {
                duration = 150L
                addUpdateListener { animation ->
                    val alpha = animation.animatedValue as Float
                    votingView.alpha = alpha
                    votingIcon.alpha = alpha
                    votingText.alpha = alpha
                }

                // The rating buttons are re-enabled only after the fade has finished, not when the
                // delay expires.
                doOnEnd {
                    votingIcon.visibility = View.GONE
                    votingView.visibility = View.GONE
                    votingText.visibility = View.GONE

                    fragment.binding.thumbsUpButton.isEnabled = true
                    fragment.binding.heartButton.isEnabled = true
                    fragment.binding.thumbsDownButton.isEnabled = true
                }
            }
            animator.start()
        }
    }
}
