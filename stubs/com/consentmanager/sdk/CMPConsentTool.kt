// Stand-in for consentmanager's com.consentmanager.sdk.CMPConsentTool (not served by any registry), as its callers
// use it (player/WebViewJavaScriptApi.kt): the imported consent string is kept in the app's preferences.
package com.consentmanager.sdk

import android.content.Context
import androidx.preference.PreferenceManager

object CMPConsentTool {
    @JvmStatic
    fun importCMPData(context: Context, cmpData: String) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("CMP_DATA", cmpData).apply()
    }
}
