/*
 * Clears the fragment's disableSeekBarUpdates flag when launched, so seek bar position updates can
 * resume.
 */
package de.garmemex.hitradioffh.fragments

import kotlinx.coroutines.CoroutineScope

internal class PodcastDialogFragmentSeekBarTouchListenerOnStopTrackingTouchClosure1x1(
    private val fragment: PodcastDialogFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.disableSeekBarUpdates = false
    }
}
