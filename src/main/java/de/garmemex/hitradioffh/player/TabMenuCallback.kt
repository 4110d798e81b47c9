package de.garmemex.hitradioffh.player

interface TabMenuCallback {
  /** Sets the active tab item. */
  fun setActiveTabItem(tabKey: String)

  /** Shows or hides the badge of the tab item with [tabKey].
   *  True if shown otherwise false.
   */
  fun setTabItemBadge(tabKey: String, showBadge: Boolean)
}
