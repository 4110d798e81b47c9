/*
 * Maps an API Station to a stored StationEntity, using the caller's index as primary key.
 */
@file:JvmName("StationEntityKt")

package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.audio.api.stations.Station

fun convertStationToStationEntity(index: Int, station: Station): StationEntity {
    // Arguments are positional, so their order must match StationEntity's constructor parameters.
    return StationEntity(
        index,
        station.key,
        station.name,
        station.url,
        station.lqstream,
        station.hqstream,
        station.logo,
        station.color,
        station.vast,
        station.launch,
        station.sharetext,
    )
}
