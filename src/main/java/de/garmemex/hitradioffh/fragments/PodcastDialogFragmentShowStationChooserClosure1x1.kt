/*
 * Runs in a coroutine and finds the tab whose title is "podcast", ignoring case, then passes that
 * tab's url to onPodcastPageSelected; if no tab matches, null is passed.
 */
package de.garmemex.hitradioffh.fragments

import kotlinx.coroutines.CoroutineScope

internal class PodcastDialogFragmentShowStationChooserClosure1x1(
    private val fragment: PodcastDialogFragment,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val podcastTab =
            fragment.playerFragmentViewModel.getTabItems(fragment.requireContext())
                .find { tabItem -> tabItem.tabTitle.equals("podcast", true) }
        fragment.playerFragmentViewModel.onPodcastPageSelected(podcastTab?.url)
    }
}
