/*
 * Groups an optional news item with the list of root tabs.
 */
package de.garmemex.hitradioffh.auto

data class AutoRoot(
    val news: AutoNewsItem?,
    val tabs: List<AutoRootTab>
)
