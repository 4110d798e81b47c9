/*
 * Implements all four DrawerLayout.DrawerListener callbacks with empty bodies, so an instance
 * registered on a drawer does nothing on any drawer event.
 */
package de.garmemex.hitradioffh.main

import android.view.View
import androidx.drawerlayout.widget.DrawerLayout

class MainHostActivityOnCreateClosure : DrawerLayout.DrawerListener {
    override fun onDrawerOpened(drawerView: View) { }

    override fun onDrawerClosed(drawerView: View) { }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) { }

    override fun onDrawerStateChanged(newState: Int) { }
}
