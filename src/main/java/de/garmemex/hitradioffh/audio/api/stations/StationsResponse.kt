/*
 * Bundles one Preroll, a Station list and carmode strings into a single value compared by its
 * contents.
 */
package de.garmemex.hitradioffh.audio.api.stations

data class StationsResponse(
    val preroll: Preroll,
    val stations: List<Station>,
    val carmode: List<String>
)
