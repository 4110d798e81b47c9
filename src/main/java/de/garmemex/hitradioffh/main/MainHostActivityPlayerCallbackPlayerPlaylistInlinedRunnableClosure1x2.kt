/*
 * Runnable that passes the captured podcasts to the view model, then clears the player fragment's
 * Chromecast list.
 */
package de.garmemex.hitradioffh.main

import de.garmemex.hitradioffh.audio.repository.Podcast

class MainHostActivityPlayerCallbackPlayerPlaylistInlinedRunnableClosure1x2(
    private val activity: MainHostActivity,
    private val podcasts: List<Podcast>,
    ) : Runnable {

    override fun run() {
        activity.viewModel.onPodcastPlaylist(podcasts)
        // Skipped when playerFragment is null.
        activity.playerFragment?.clearChromeCastList()
    }
}
