/*
 * Keeps the station list in Room and in the default shared preferences. getAllStations returns the
 * DAO's LiveData. updateStations fetches from the API and saves the preroll settings, car-mode
 * keys and per-station playlist and cache maps to preferences before replacing the Room rows.
 * getAutoStations reads back the car-mode keys that updateStations wrote.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.preference.PreferenceManager

import androidx.core.content.edit
import androidx.lifecycle.LiveData
import androidx.room.withTransaction

import com.google.gson.Gson

import de.garmemex.hitradioffh.audio.api.stations.StationsApi
import de.garmemex.hitradioffh.misc.repository.AppDatabase
import de.garmemex.hitradioffh.utils.toList

import timber.log.Timber

class StationRepositoryImpl(
    val context: Context,
    val db: AppDatabase,
    val dao: StationDao,
    val api: StationsApi
) : StationRepository {

    override fun getAllStations() : LiveData<List<StationEntity>> {
        return db.stationDao().getAllStations()
    }

    override fun getAutoStations(stations: List<StationEntity>): List<StationEntity> {
        // A missing preference yields an empty string, and a null result falls back to an empty
        // list.
        val carmodeStationKeys = PreferenceManager.getDefaultSharedPreferences(context).getString("autoModeStations", "")
            ?.toList()
            ?: listOf()
        // If two stations share a key, the later one in the list wins.
        val stationsByKey =
            mutableMapOf(
                *stations.map {
                    it.key to it
                }.toTypedArray()
            )

        // keys without a matching station are passed through as null entries
        @Suppress("UNCHECKED_CAST")
        return carmodeStationKeys.map { stationsByKey[it] } as List<StationEntity>
    }

    /**
     * Call this from a coroutine, since the API fetch and the Room transaction both suspend.
     */
    override suspend fun updateStations() {
        val downloadStartTime = System.currentTimeMillis()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)

        val stationsResponse = api.fetchStations()
        val downloadEndTime = System.currentTimeMillis()
        Timber.d("updateStations: download time ${downloadEndTime - downloadStartTime}ms")

        // A null response ends the call before any write, so the preferences and Room keep their
        // previous data.
        if (stationsResponse == null) {
            Timber.d("updateStations: stationsResponse was the same, skipping writing")
            return
        }

        val savePrefsStartTime = System.currentTimeMillis()
        // With commit = true, each edit is written synchronously before the next step runs.
        preferences.edit(commit = true) {
            putInt("adPrerollDelay", stationsResponse.preroll.delay)
            putInt("adPrerollCapping", stationsResponse.preroll.capping)
        }
        val savePrefsEndTime = System.currentTimeMillis()
        Timber.d("updateStations: save prefs time ${savePrefsEndTime - savePrefsStartTime}ms")

        val saveStationsToRoomStartTime = System.currentTimeMillis()
        val stationCacheMap = mutableMapOf<String, Any?>()
        val stationPlaylistUrlMap = mutableMapOf<String, Any?>()
        // The index is the station's position in the response.
        val stationEntities =
            stationsResponse.stations.mapIndexed { index, it ->
                stationPlaylistUrlMap[it.key] = it.playlist
                // Both maps are keyed by station key, so a repeated key keeps only its last
                // playlist and cache.
                stationCacheMap[it.key] = it.cache
                convertStationToStationEntity(index, it)
            }
        preferences.edit(commit = true) {
            // For example, carmode ["a","b"] is stored as "a b".
            putString("autoModeStations", stationsResponse.carmode.joinToString(" "))
        }
        preferences.edit(commit = true) {
            putString("stationPlaylistUrlJson", Gson().toJson(stationPlaylistUrlMap))
        }
        preferences.edit(commit = true) {
            val stationsCacheJson = Gson().toJson(stationCacheMap)
            Timber.d("Stations Cache Json :: $stationsCacheJson")
            putString("stationsCacheJson", stationsCacheJson)
        }
        // The DAO update runs as one transaction, but the preferences above are already committed
        // if it fails.
        db.withTransaction {
            dao.updateStations(stationEntities)
        }
        val saveStationsToRoomEndTime = System.currentTimeMillis()
        Timber.d("updateStations: store in Room time ${saveStationsToRoomEndTime - saveStationsToRoomStartTime}ms")
    }
}
