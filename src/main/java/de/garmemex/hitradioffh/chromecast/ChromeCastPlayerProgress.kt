/*
 * Pairs a cast stream's total duration with its current playback position.
 */
package de.garmemex.hitradioffh.chromecast

data class ChromeCastPlayerProgress(val duration: Long, val position: Long)
