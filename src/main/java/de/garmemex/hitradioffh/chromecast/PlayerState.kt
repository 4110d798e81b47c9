/*
 * Playback states of the cast player, from UNKNOWN and IDLE to FINISHED and ERROR.
 */
package de.garmemex.hitradioffh.chromecast

enum class PlayerState {
    UNKNOWN, IDLE, BUFFERING, PLAYING, PAUSED, STOPPED, FINISHED, ERROR
}
