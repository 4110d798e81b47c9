/*
 * Describes one root tab; localIcon and content may be null.
 */
package de.garmemex.hitradioffh.auto

data class AutoRootTab(
    val key: String,
    val label: String,
    val template: String,
    val icon: String,
    val localIcon: String?,
    val content: List<AutoContentItem>?
)
