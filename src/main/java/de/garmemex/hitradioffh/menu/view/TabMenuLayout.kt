/*
 * Builds a horizontal row of tab views from a list of TabItems and tracks which tab is active.
 * setTabItems inflates one view per item, tags it with its tabKey and wires its click to
 * setActiveTabItem and then the stored callback. setActiveTabItem and setTabItemBadge later find
 * views by that tag, so a tab view can be reached only if its key is unique.
 */
package de.garmemex.hitradioffh.menu.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.glide.loadUrl
import de.garmemex.hitradioffh.menu.api.TabItem
import de.garmemex.hitradioffh.player.INACTIVE_ALPHA
import timber.log.Timber

/**
 * The bottom tab bar: one R.layout.tab_menu_item per [TabItem]; a tap marks the tab active
 * and hands it to the tap callback.
 */
class TabMenuLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0,
) : LinearLayout(context, attrs, defStyle) {

    private var tabItems: List<TabItem> = listOf()
    private var onTabItemTapped: ((TabItem) -> Unit)? = null

    var activeTabKey: String? = null
        private set

    init {
        orientation = HORIZONTAL
    }

    fun setTabItems(items: List<TabItem>, onTabItemTapped: (TabItem) -> Unit) {
        this.tabItems = items
        this.onTabItemTapped = onTabItemTapped
        // Clears earlier views, so calling again replaces the tabs instead of adding to them.
        removeAllViews()

        items.forEach { tabItem ->
            val itemView = LayoutInflater.from(context).inflate(R.layout.tab_menu_item, this, false)
            itemView.tag = tabItem.tabKey
            itemView.findViewById<TextView>(R.id.tabTitle)!!.text = tabItem.tabTitle
            itemView.findViewById<ImageView>(R.id.tabIcon)!!.loadUrl(tabItem.icon, {}, { Timber.e(it) })
            itemView.findViewById<View>(R.id.badgeView)!!.visibility = if (tabItem.badge) View.VISIBLE else View.GONE
            itemView.setOnClickListener {
                setActiveTabItem(tabItem.tabKey)
                this.onTabItemTapped?.invoke(tabItem)
            }
            addView(itemView)
        }
        // Reapplies the last active key, so rebuilding the tabs keeps the current selection.
        setActiveTabItem(activeTabKey ?: "")
    }

    fun setActiveTabItem(tabKey: String) {
        Timber.d("TabMenu - setActiveTabItem $tabKey")
        activeTabKey = tabKey
        tabItems.forEach {
            // Tabs whose view is not found are skipped; with duplicate keys, only the first view
            // carrying the tag is updated.
            val itemView = findViewWithTag<View>(it.tabKey) ?: return@forEach
            val isActive = it.tabKey == tabKey
            itemView.isSelected = isActive
            itemView.alpha = if (isActive) 1f else INACTIVE_ALPHA
        }
    }

    fun setTabItemBadge(tabKey: String, showBadge: Boolean) {
        Timber.d("TabMenu - setTabItemBadge $tabKey $showBadge")
        // An unknown key finds no view and changes nothing.
        findViewWithTag<View>(tabKey)?.findViewById<View>(R.id.badgeView)?.visibility =
            if (showBadge) View.VISIBLE else View.GONE
    }
}
