/*
 * Carries the player screen's two optional navigation arguments, a web URL and a station key. It
 * converts them to and from a Bundle or a SavedStateHandle, always under the keys "webUrl" and
 * "stationKey". When reading, a missing key falls back to null, so a round trip through either
 * form returns the same values, nulls included.
 */
package de.garmemex.hitradioffh.player

import android.os.Bundle

import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class PlayerFragmentArgs(
        val webUrl: String? = null,
        val stationKey: String? = null
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // Null values are still written, so fromBundle later finds the key and reads null back.
        result.putString("webUrl", this.webUrl)
        result.putString("stationKey", this.stationKey)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result["webUrl"] = this.webUrl
        result["stationKey"] = this.stationKey
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): PlayerFragmentArgs {
            // The class loader is set before any read, so the bundle's contents are unparceled
            // with this app's classes.
            bundle.classLoader = PlayerFragmentArgs::class.java.classLoader
            val __webUrl : String?
            if (bundle.containsKey("webUrl")) {
                __webUrl = bundle.getString("webUrl")
            } else {
                __webUrl = null
            }
            val __stationKey : String?
            if (bundle.containsKey("stationKey")) {
                __stationKey = bundle.getString("stationKey")
            } else {
                __stationKey = null
            }
            return PlayerFragmentArgs(__webUrl, __stationKey)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): PlayerFragmentArgs {
            val __webUrl : String?
            if (savedStateHandle.contains("webUrl")) {
                __webUrl = savedStateHandle["webUrl"]
            } else {
                __webUrl = null
            }
            val __stationKey : String?
            if (savedStateHandle.contains("stationKey")) {
                __stationKey = savedStateHandle["stationKey"]
            } else {
                __stationKey = null
            }
            return PlayerFragmentArgs(__webUrl, __stationKey)
        }
    }
}
