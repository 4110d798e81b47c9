/*
 * Listens to a MotionLayout moving between its expanded and collapsed states and only logs what it
 * sees. On the listed manufacturers, it treats progress reaching 0 or 1 as the end of a transition
 * and calls its own completion handler.
 */
package de.garmemex.hitradioffh.player

import android.os.Build
import androidx.constraintlayout.motion.widget.MotionLayout
import de.garmemex.hitradioffh.R
import timber.log.Timber
import java.util.Locale

class PlayerFragmentRegisterTransitionAndGestureListenersClosure : MotionLayout.TransitionListener {
    override fun onTransitionTrigger(motionLayout: MotionLayout?, triggerId: Int, positive: Boolean, progress: Float) {
        Timber.d("onTransitionTrigger")
    }

    override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
        Timber.d("onTransitionStarted")

        if (startId == R.id.expanded && endId == R.id.collapsed) {
            Timber.d("expanded -> collapsed")
        }

        if (endId == R.id.expanded && startId == R.id.collapsed) {
            Timber.d("collapsed -> expanded")
        }
    }

    override fun onTransitionChange(motionLayout: MotionLayout?, startId: Int, endId: Int, progress: Float) {
        Timber.d("onTransitionChange: $progress")
        // Exact float comparison, so only the end values 0 and 1 count as an end, not values close
        // to them.
        if (progress == 1f || progress == 0f) {
            // on some manufacturers' devices onTransitionCompleted is not called, so it is called manually
            val manufacturer = Build.MANUFACTURER
            Timber.d("onTransitionChange: end detected $manufacturer")
            // The manufacturer string is lowercased before matching, so "HUAWEI" and "Huawei" both
            // match "huawei".
            if (listOf("huawei", "honor").contains(manufacturer.lowercase(Locale.getDefault()))) {
                Timber.d("onTransitionChange: calling onTransitionCompleted manually")
                // The target comes from progress alone, whatever the start and end ids are: 0 maps
                // to collapsed and 1 to expanded. If MotionLayout also reports completion itself,
                // both calls run.
                onTransitionCompleted(motionLayout, if (progress == 0f) R.id.collapsed else R.id.expanded)
            }
        }
    }

    override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
        Timber.d("onTransitionCompleted")
        if (currentId == R.id.collapsed) {
            Timber.d("onTransitionCompleted: collapsed")
        } else if (currentId == R.id.expanded) {
            Timber.d("onTransitionCompleted: expanded")
        }
    }

}
