/*
 * Contract for observing stored stations, picking a subset of a list, and refreshing in a
 * coroutine.
 */
package de.garmemex.hitradioffh.audio.repository

import androidx.lifecycle.LiveData

interface StationRepository {
    fun getAllStations(): LiveData<List<StationEntity>>
    fun getAutoStations(stations: List<StationEntity>): List<StationEntity>
    suspend fun updateStations()
}
