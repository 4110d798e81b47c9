/*
 * Runnable that, when run, hands the captured podcasts to the activity's view model with false as
 * the second argument.
 */
package de.garmemex.hitradioffh.main

import de.garmemex.hitradioffh.audio.repository.Podcast

class MainHostActivityPlayerCallbackPlayerPlaylistInlinedRunnableClosure1x1(
    private val activity: MainHostActivity,
    private val podcasts: List<Podcast>
) : Runnable {
    override fun run() {
        activity.viewModel.onPodcastPlaylist(podcasts, false)
    }
}
