/*
 * Bundles station rows with the key of the station to start on.
 */
package de.garmemex.hitradioffh.audio.repository

data class StationsUpdate(
    val stationEntities: List<StationEntity>,
    val startStationKey: String
)
