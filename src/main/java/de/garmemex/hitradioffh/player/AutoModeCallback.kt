/*
 * Declares one argument-free request to show the car mode.
 */
package de.garmemex.hitradioffh.player

interface AutoModeCallback {
    fun showCarMode()
}
