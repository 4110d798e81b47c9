/*
 * Turns a nullable list of station entities into a Klaxon JSON array with one object per station,
 * holding its key, name, logo and two stream URLs. In both URLs the placeholders for the cookie,
 * the listener id and the consent string are filled in. The cookie and listener id are read from
 * the view model on each call; the consent string is fixed when the instance is made.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonArray
import com.beust.klaxon.KlaxonJson

import de.garmemex.hitradioffh.audio.repository.StationEntity

internal class PlayerFragmentViewModelOnJSGetChannelListJsonStationsClosure1x1(
    private val stationEntities: List<StationEntity>?,
    private val model: PlayerFragmentViewModel,
    private val consentString: String,
) :  (KlaxonJson) -> JsonArray<Any?> {
    override fun invoke(json: KlaxonJson): JsonArray<Any?> {
        // The !! throws a NullPointerException when the list is null, while an empty list gives an
        // empty array. Every occurrence of each token is replaced, so "...?id=[listenerid]" with
        // listenerId "abc" becomes "...?id=abc", and a URL without tokens passes through
        // unchanged.
        return json.array(
            stationEntities!!.map { station ->
                json.obj(
                    "stationKey" to station.key,
                    "name" to station.name,
                    "logo" to station.logo,

                    "hqstream" to station.hqstream
                        .replace("[rtffhCookie]", model.rtffhCookie)
                        .replace("[listenerid]", model.listenerId)
                        .replace("[consentstring]", consentString),
                    "lqstream" to station.lqstream
                        .replace("[rtffhCookie]", model.rtffhCookie)
                        .replace("[listenerid]", model.listenerId)
                        .replace("[consentstring]", consentString),
                )
            }
        )
    }
}
