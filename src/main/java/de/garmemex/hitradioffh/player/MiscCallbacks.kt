/*
 * Declares the drawer, status bar, safe-area, home-button and overlay calls the page's JavaScript
 * bridge makes on the app.
 */
package de.garmemex.hitradioffh.player

interface MiscCallbacks {
    fun getSafeAreaInsetTop(): Float
    fun homeButton()
    fun openDrawer()
    fun closeDrawer()
    fun isDrawerOpen(): Boolean
    fun setStatusBarTextColor(color: String)
    fun showOverlay(overlayType: String)
}
