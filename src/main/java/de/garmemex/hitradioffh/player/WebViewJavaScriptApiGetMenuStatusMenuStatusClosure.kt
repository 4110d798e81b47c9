package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

/**
 * Json object to define a menu status.
 *
 * @param status true if the menu is active, false otherwise
 */
internal class WebViewJavaScriptApiGetMenuStatusMenuStatusClosure(private val status: Boolean) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj("menuActive" to status)
    }
}
