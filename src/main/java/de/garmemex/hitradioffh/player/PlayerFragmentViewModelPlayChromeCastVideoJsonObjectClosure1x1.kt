/*
 * Builds a "playerPlay" JSON payload for a video by copying fields from the given org.json object
 * into a Klaxon object. The data sent is whatever is stored under data's "video" key.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import org.json.JSONObject

internal class PlayerFragmentViewModelPlayChromeCastVideoJsonObjectClosure1x1(
    private val rtffhCookie: String,
    private val accessToken: String,
    private val data: JSONObject,
) : (KlaxonJson) -> JsonObject {
    /**
     * Each field is looked up again through data.getJSONObject("video"). In org.json that call
     * throws JSONException if "video" is absent or is not an object, so building this payload
     * throws instead of sending an incomplete one.
     */
    override fun invoke(json: KlaxonJson) = json.obj(
        "function" to "playerPlay",
        "rtffhcookie" to rtffhCookie,
        "access_token" to accessToken,
        "data" to json.obj(
            "video" to json.obj(
                "audioId" to data.getJSONObject("video").get("audioId"),
                "title" to data.getJSONObject("video").get("title"),
                "artist" to data.getJSONObject("video").get("artist"),
                "sound" to data.getJSONObject("video").get("sound"),
                "duration" to data.getJSONObject("video").get("duration"),
                "color" to json.array(
                    data.getJSONObject("video").getJSONArray("color").get(0),
                    data.getJSONObject("video").getJSONArray("color").get(1)
                ),
                "image" to data.getJSONObject("video").get("image"),
                "sharetext" to data.getJSONObject("video").get("sharetext"),
                "landingpage" to data.getJSONObject("video").get("landingpage"),
            )
        )
    )
}
