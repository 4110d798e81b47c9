/*
 * Data class holding two integers, delay and capping, with no logic of its own.
 */
package de.garmemex.hitradioffh.audio.api.stations

data class Preroll(
    val delay: Int,
    val capping: Int,
)
