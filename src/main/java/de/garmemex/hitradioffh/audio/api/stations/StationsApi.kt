/*
 * Declares one suspending fetch for stations, callable only from a coroutine, whose result may be
 * null.
 */
package de.garmemex.hitradioffh.audio.api.stations

interface StationsApi {

    suspend fun fetchStations(): StationsResponse?
}
