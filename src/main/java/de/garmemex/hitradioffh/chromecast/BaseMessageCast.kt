/*
 * Turns a JSON message text into a BaseMessageCast that carries only its type string.
 */
package de.garmemex.hitradioffh.chromecast

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import java.io.StringReader

class BaseMessageCast(val type: String) {
    companion object {
        fun fromJson(json: String): BaseMessageCast {
            // The cast throws ClassCastException when the parsed top-level value is not a JSON
            // object.
            val jsonObject = klaxon.parser(BaseMessageCast::class).parse(StringReader(json)) as JsonObject
            return klaxon.fromJsonObject(jsonObject, BaseMessageCast::class.java, BaseMessageCast::class) as BaseMessageCast
        }
    }

}
