/*
 * Copies a freshly fetched app config into the default shared preferences: the StartApp zone and
 * capping, plus each infonline field as a string under its own name. A null fetch result leaves
 * the stored values unchanged.
 */
package de.garmemex.hitradioffh.config

import android.content.Context
import android.preference.PreferenceManager
import androidx.core.content.edit
import com.google.gson.Gson

class AppConfigRepositoryImpl(
    val context: Context,
    val api: AppConfigApi
) : AppConfigRepository {

    override suspend fun updateAppConfig() {
        val config = api.fetchAppConfig() ?: return
        // commit = true writes synchronously, so the values are on disk when updateAppConfig
        // returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit(commit = true) {
            putString("interstitials.startapp_zone", config.interstitials.startApp.zone)
            putLong("interstitials.startapp_capping_in_sec", config.interstitials.startApp.capping.toLong())
            // the INFOnline event names, stored under their field names
            Gson().toJsonTree(config.infonline).asJsonObject.entrySet().forEach { (name, value) ->
                putString(name, value.asString)
            }
        }
    }
}
