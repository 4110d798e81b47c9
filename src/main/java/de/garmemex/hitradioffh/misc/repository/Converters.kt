/*
 * Converts lists of strings and integers to JSON text for Room columns and back, using Klaxon.
 * Each save method writes a JSON array, and the matching restore method parses it and converts it
 * element by element. A new Klaxon instance is made on each call, so calls share no state.
 */
package de.garmemex.hitradioffh.misc.repository

import androidx.room.TypeConverter
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject
import com.beust.klaxon.JsonValue
import com.beust.klaxon.Klaxon
import com.beust.klaxon.KlaxonException
import java.io.StringReader

class Converters {
    @TypeConverter
    @Suppress("UNCHECKED_CAST")
    fun restoreStringList(listOfString: String): List<String> {
        val klaxon = Klaxon()
        // The text must parse to a JSON array: any other top-level value fails this cast with
        // ClassCastException. The text "[]" gives an empty list.
        val parsedList: JsonArray<*> = klaxon.parser(String::class).parse(StringReader(listOfString)) as JsonArray<*>

        val retVal: MutableList<Any?> = java.util.ArrayList<Any?>()
        for (jsonObjectString in parsedList) {
            // Object elements go through Klaxon's object mapping, and a null result throws
            // KlaxonException.
            if (jsonObjectString is JsonObject) {
                val objAsString =
                    klaxon.fromJsonObject(jsonObjectString, String::class.java, String::class) as String?
                if (objAsString != null) retVal.add(objAsString)
                else throw KlaxonException("Couldn't convert " + jsonObjectString)
            } else if (jsonObjectString != null) {
                // Plain values go through Klaxon's String converter; null elements throw rather
                // than being kept.
                retVal.add(
                    klaxon.findConverterFromClass(
                        String::class.java,
                        null
                    ).fromJson(JsonValue(jsonObjectString, null, null, klaxon))
                )
            } else throw KlaxonException("Couldn't convert " + jsonObjectString)
        }
        return retVal as List<String>
    }

    @TypeConverter
    fun saveStringList(listOfString: List<String>): String {
        val klaxon = Klaxon()
        return klaxon.toJsonString(listOfString)
    }

    @TypeConverter
    @Suppress("UNCHECKED_CAST")
    fun restoreIntList(listOfInt: String): List<Int> {
        val klaxon = Klaxon()
        // Same steps as restoreStringList, with the boxed Int class used for the converter lookup.
        val parsedList: JsonArray<*> = klaxon.parser(Int::class).parse(StringReader(listOfInt)) as JsonArray<*>

        val retVal: MutableList<Any?> = java.util.ArrayList<Any?>()
        for (jsonIntegerString in parsedList) {
            if (jsonIntegerString is JsonObject) {
                val objAsInt =
                    klaxon.fromJsonObject(jsonIntegerString, Int::class.javaObjectType, Int::class) as Int?
                if (objAsInt != null) retVal.add(objAsInt)
                else throw KlaxonException("Couldn't convert " + jsonIntegerString)
            } else if (jsonIntegerString != null) {
                retVal.add(
                    klaxon.findConverterFromClass(Int::class.javaObjectType, null)
                        .fromJson(JsonValue(jsonIntegerString, null, null, klaxon))
                )
            } else throw KlaxonException("Couldn't convert " + jsonIntegerString)
        }
        return retVal as List<Int>
    }

    @TypeConverter
    fun saveIntList(listOfInt: List<Int>): String {
        val klaxon = Klaxon()
        return klaxon.toJsonString(listOfInt)
    }
}
