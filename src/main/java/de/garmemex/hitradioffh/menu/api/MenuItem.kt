/*
 * Models one menu entry; subItems can hold further entries, so entries nest into a tree.
 */
package de.garmemex.hitradioffh.menu.api

data class MenuItem(
        val label: String,
        var url: String? = null,
        val screen: String? = null,
        var subItems: List<MenuItem>? = null
)
