/*
 * Immutable data class for one station: string fields plus a list of color strings, with no
 * behaviour.
 */
package de.garmemex.hitradioffh.audio.api.stations

data class Station(
    val key: String,
    val cache: String,
    val name: String,
    val url: String,
    val lqstream: String,
    val hqstream: String,
    val logo: String,
    val color: List<String>,

    val vast: String,

    val launch: String,
    val playlist: String,
    val sharetext: String,
)
