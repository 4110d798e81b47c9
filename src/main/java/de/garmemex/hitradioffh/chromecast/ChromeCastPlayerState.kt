/*
 * Wraps a PlayerState, which is UNKNOWN when none is given.
 */
package de.garmemex.hitradioffh.chromecast

data class ChromeCastPlayerState(
    val state: PlayerState = PlayerState.UNKNOWN
)
