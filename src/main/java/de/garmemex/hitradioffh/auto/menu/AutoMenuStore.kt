/*
 * Stores a menu JSON string and its ETag as two string preferences in one DataStore file. Each is
 * exposed as a Flow that emits null until a value has been written. The setters suspend and write
 * through edit, while each flow reads the full preferences snapshot and maps out its single key.
 */
package de.garmemex.hitradioffh.auto.menu

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class AutoMenuStore (
    val context: Context
) {
    val Context.autoMenuStore: DataStore<Preferences> by preferencesDataStore(name = "auto_menu_store")

    suspend fun setETag(eTag: String) {
        context.autoMenuStore.edit {
            it[E_TAG_KEY] = eTag
        }
    }

    /**
     * Emits again whenever either key changes, not only this one, since the map does not filter
     * repeated values.
     */
    val eTag: Flow<String?> get() = context.autoMenuStore.data.map { preferences ->
        preferences[E_TAG_KEY]
    }

    suspend fun setMenu(menuJson: String) {
        context.autoMenuStore.edit {
            it[MENU_KEY] = menuJson
        }
    }

    val menu: Flow<String?> get() = context.autoMenuStore.data.map { preferences ->
        preferences[MENU_KEY]
    }

    companion object {
        private val MENU_KEY = stringPreferencesKey(name = "menu_key")
        private val E_TAG_KEY = stringPreferencesKey(name = "e_tag_key")
    }
}
