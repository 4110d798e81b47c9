package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

/**
 * Json object to define the app information to the web view.
 *
 * @param appVersion app's version as string
 * @param appOpenings number of app openings
 * @param os name of operating system
 * @param systemVersion version of operating system (integer value)
 * @param model model name of the device
 * @param isAudioRecordingAllowed true if audio recording is allowed, false otherwise
 * @param isReadVideosAllowed true if reading videos is allowed, false otherwise
 * @param isReadImagesAllowed true if reading images is allowed, false otherwise
 * @param isPositionAllowed true if the position is allowed, false otherwise
 */
internal class WebViewJavaScriptApiAppInfoAppInfoClosure(private val appVersion: String,
                           private val appOpenings: Long,
                           private val os: String,
                           private val systemVersion: Int,
                           private val model: String,
                           private val isAudioRecordingAllowed: Boolean,
                           private val isReadVideosAllowed: Boolean,
                           private val isReadImagesAllowed: Boolean,
                           private val isPositionAllowed: Boolean
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "appVersion" to appVersion,
            "appOpenings" to appOpenings,
            "os" to os,
            "systemVersion" to systemVersion,
            "model" to model,
            "isAudioRecordingAllowed" to isAudioRecordingAllowed,
            "isVideoAllowed" to isReadVideosAllowed,
            "isPhotoAllowed" to isReadImagesAllowed,
            "isPositionAllowed" to isPositionAllowed
        )
    }
}
