/*
 * Bundles a podcast list with the current position; actionPosition defaults to -1 alongside NONE.
 */
package de.garmemex.hitradioffh.audio.repository

data class PodcastEvent(
    val isPodcastMode: Boolean,
    val position: Int,
    val podcasts: List<Podcast>,
    val action: PodcastItemAction = PodcastItemAction.NONE,
    val actionPosition: Int = -1
)
