package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

/**
 * Json object to define a topic.
 *
 * @param name topic key
 * @param isInitiallySelected true if the topic is enabled, false otherwise
 */
internal class WebViewJavaScriptApiPushTopicsTopicObjClosure1x1(private val name: String, private val isInitiallySelected: Boolean
) : (KlaxonJson) -> JsonObject {

    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj(
            "key" to name,
            "defaultActive" to true,
            "active" to isInitiallySelected,
            "inverted" to !isInitiallySelected,
            "version" to 1
        )
    }
}
