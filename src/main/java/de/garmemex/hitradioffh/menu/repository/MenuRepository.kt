/*
 * Contract for menu data: observable menu items, tab configuration, a suspending menu refresh and
 * a nullable URL lookup by menu key.
 */
package de.garmemex.hitradioffh.menu.repository

import android.content.Context

import androidx.lifecycle.LiveData

import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.api.TabItem

interface MenuRepository {
    fun get(): LiveData<List<MenuItem>>
    fun getTabsConfig(context: Context): List<TabItem>
    suspend fun updateMenu(context: Context)
    suspend fun getUrlForMenuKey(menuKey: String): String?
}
