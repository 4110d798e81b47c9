/*
 * A suspending callback that passes "traffic" to trackCarMode with the Matomo tracker, then
 * requests traffic news and plays the result in the fragment only when it is non-null.
 */
package de.garmemex.hitradioffh.fragments

import de.garmemex.hitradioffh.tracking.trackCarMode
import kotlinx.coroutines.CoroutineScope
import org.matomo.sdk.Tracker

internal class AutoModeDialogFragmentStartAutoModeClosure1x3x1(
    private val matomoTracker: Tracker,
    private val fragment: AutoModeDialogFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        trackCarMode(matomoTracker, "traffic")
        fragment.playerFragmentViewModel.playTrafficNews("traffic")?.let { fragment.playNewsDataForAuto(it) }
    }
}
