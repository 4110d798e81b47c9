/*
 * Read-only value pairing a mode flag with a list of Video entries.
 */
package de.garmemex.hitradioffh.audio.repository

data class VideoEvent(val isVideoMode: Boolean, val video: List<Video>)
