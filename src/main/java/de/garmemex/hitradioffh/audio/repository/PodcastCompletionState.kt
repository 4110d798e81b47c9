/*
 * Listening progress of an episode; Podcast defaults to UNKNOWN.
 */
package de.garmemex.hitradioffh.audio.repository

enum class PodcastCompletionState {
    UNKNOWN,
    NEW,
    PARTIALLY,
    COMPLETED
}
