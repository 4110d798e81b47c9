/*
 * Builds a JSON state snapshot. The playing and podcast-mode flags are read from the activity and
 * its view model each time invoke runs, while the station key is fixed at construction.
 */
package de.garmemex.hitradioffh.main

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

internal class MainHostActivityPlayerCallbackGetStateClosure1x2(private val activity: MainHostActivity, private val stationKey: String) : (KlaxonJson) -> JsonObject  {
    override fun invoke(json: KlaxonJson): JsonObject= json.obj(
        "isPlaying" to activity.isPlaying(),
        "isPodcast" to activity.viewModel.podcastMode,
        "station" to stationKey
    )

}
