/*
 * Keeps the app's menu configuration in sync with a remote source and serves it to the UI.
 * updateMenu fetches the menu, saves the tab list as JSON in the default shared preferences, and
 * preloads the tab icons. It then replaces the stored global key/URL values and the menu item JSON
 * in Room. getTabsConfig and get read these stores back, and they return empty lists until an
 * update has written something.
 */
package de.garmemex.hitradioffh.menu.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.preference.PreferenceManager
import androidx.room.withTransaction
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import de.garmemex.hitradioffh.menu.api.MenuApi
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.api.TabItem
import de.garmemex.hitradioffh.misc.repository.AppDatabase
import timber.log.Timber

class MenuRepositoryImpl(
    val db: AppDatabase,
    val dao: MenuDao,
    val api: MenuApi
) : MenuRepository {

    companion object {
        private const val PREF_MENU_TABS_JSON = "app.menu.tabs.config"
    }


    override fun getTabsConfig(context: Context): List<TabItem> {
        val menuJson = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(PREF_MENU_TABS_JSON, "")

        // A missing key falls back to "", and a blank value returns an empty list rather than
        // calling Gson.
        if (!menuJson.isNullOrBlank()) {
            val gson = Gson()
            val itemType = object : TypeToken<List<TabItem>>() {}.type
            return gson.fromJson(menuJson, itemType)
        }

        return emptyList()
    }

    override suspend fun updateMenu(context: Context) {
        Timber.d("TabMenu - updateMenu")

        val now = System.currentTimeMillis()

        val menuResponse = api.fetchMenu()
        // if menuResponse null skip writing since no updates on the external json
        if (menuResponse == null) {
            Timber.d("updateMenu: menuResponse was the same, skipping writing")
            return
        }

        val tabItems = mutableListOf<TabItem>()
        tabItems.addAll(menuResponse.tabs)

        // convert and save tabs json
        val tabsJsonBlob = Gson().toJson(tabItems)

        // Write JSON into prefs
        if (tabsJsonBlob.isNotBlank()) {
            Timber.d("TabMenu - saving Tabs Menu JSON")
            // The inner apply is Kotlin's scope function that puts the string, while the outer
            // apply() writes the edit to disk asynchronously.
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .apply { putString(PREF_MENU_TABS_JSON, tabsJsonBlob) }
                .apply()
        }

        // prefetch the tab icons into the Glide cache
        tabItems.forEach { item ->
            Glide.with(context)
                .downloadOnly()
                .load(item.icon)
                .submit()
        }

        val globalsList = mutableListOf<GlobalValueEntity>()

        // Replace global values and menu items in a single transaction
        db.withTransaction {

            // saving global values
            menuResponse.global.forEach { globalValue ->
                globalsList.add(GlobalValueEntity(globalValue.menuKey, globalValue.url))
            }
            // Deleting before saving makes the table hold exactly the fetched keys, and a failure
            // inside the transaction rolls back to the previous values.
            dao.deleteAllGlobalValues()
            dao.saveAllGlobalValues(globalsList)

            // saving items
            dao.saveMenuItems(MenuItemsEntity(json = Gson().toJson(menuResponse.menuItems)))
        }
    }

    override suspend fun getUrlForMenuKey(menuKey: String): String? {
        return dao.getGlobalValue(menuKey = menuKey)
    }

    // Maps the stored menu JSON to menu items
    override fun get(): LiveData<List<MenuItem>> {
        return dao.getMenuItemsAsLiveData().map { entity ->
            val json = entity?.json ?: return@map emptyList()
            return@map Gson().fromJson(json, Array<MenuItem>::class.java).toList()
        }
    }
}
