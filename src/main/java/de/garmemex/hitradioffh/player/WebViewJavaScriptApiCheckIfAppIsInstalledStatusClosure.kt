package de.garmemex.hitradioffh.player

import com.beust.klaxon.JsonObject
import com.beust.klaxon.KlaxonJson

import java.util.concurrent.atomic.AtomicReference

/**
 * Json object to define the availability status.
 *
 * @param result true if the app is installed, false otherwise
 */
internal class WebViewJavaScriptApiCheckIfAppIsInstalledStatusClosure(
    private val result: AtomicReference<Boolean?>
) : (KlaxonJson) -> JsonObject {
    override fun invoke(json: KlaxonJson): JsonObject {
        return json.obj("available" to result.get())
    }
}
