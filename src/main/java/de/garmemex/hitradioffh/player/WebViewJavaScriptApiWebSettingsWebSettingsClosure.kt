package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

/**
 * Json object to define the settings.
 *
 * @param isHqStreamEnabled true if hq stream is enabled, false otherwise
 * @param isSlideShowInWLANEnabled true if slide show should only be shown in WLAN, false otherwise
 * @param radioPlayOnStartupEnabled true if radio should start on startup, false otherwise
 */
internal class WebViewJavaScriptApiWebSettingsWebSettingsClosure(private val isHqStreamEnabled: Boolean,
                               private val isSlideShowInWLANEnabled: Boolean,
                               private val radioPlayOnStartupEnabled: Boolean
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "highstreamquality" to isHqStreamEnabled,
            "galleryonlyinwifi" to isSlideShowInWLANEnabled,
            "playradioonstartup" to radioPlayOnStartupEnabled
        )
    }
}
