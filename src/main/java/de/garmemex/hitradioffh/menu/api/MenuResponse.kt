/*
 * Groups global values, top-level menu items and tabs into one object; all three lists are
 * non-null.
 */
package de.garmemex.hitradioffh.menu.api

data class MenuResponse(
    val global: List<GlobalValue>,
    val menuItems: List<MenuItem>,
    val tabs: List<TabItem>
)
