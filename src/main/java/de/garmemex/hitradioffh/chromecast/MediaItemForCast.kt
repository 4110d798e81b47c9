/*
 * Holds one cast item: stream URL, titles, icon, stream type, start position and playback flags.
 */
package de.garmemex.hitradioffh.chromecast

data class MediaItemForCast(val streamUrl: String?, val title: String?, val subTitle: String?, val iconUrl: String?, val contentType: String? = null, val streamType: Int, val startPos: Long = 0, val autoPlay: Boolean, val isPodcast: Boolean)
