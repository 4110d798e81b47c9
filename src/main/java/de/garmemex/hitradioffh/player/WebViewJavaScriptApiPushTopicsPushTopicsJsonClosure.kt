/*
 * Function object that builds a JSON array through the KlaxonJson builder it receives.
 */
package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonArray
import com.beust.klaxon.KlaxonJson

/**
 * Json array to define topics.
 */
internal object WebViewJavaScriptApiPushTopicsPushTopicsJsonClosure : (KlaxonJson) -> JsonArray<Any?> {
    override fun invoke(json: KlaxonJson): JsonArray<Any?> {
        // No elements are passed, so the returned array starts empty.
        return json.array()
    }
}
