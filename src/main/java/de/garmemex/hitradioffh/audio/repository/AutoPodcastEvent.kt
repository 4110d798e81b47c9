/*
 * Carries an auto-podcast flag, an optional current podcast and a list of content items for the
 * auto playlist.
 */
package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.auto.AutoContentItem

data class AutoPodcastEvent(
    val isAutoPodcast: Boolean,
    val currentPodcast: Podcast?,
    val autoPlaylist: List<AutoContentItem>
)
