/*
 * Declares casting playback from a JSON object and a status request keyed by promise id.
 */
package de.garmemex.hitradioffh.player

import org.json.JSONException
import org.json.JSONObject

interface ChromeCastCallBack {
    @Throws(JSONException::class)
    fun playChromeCast(data: JSONObject)
    fun getChromecastStatus(promiseId: String)
}
