/*
 * Lets callers disable or re-enable swiping for a drawer.
 */
package de.garmemex.hitradioffh.main

interface DrawerRemoteControl {

    fun disableSwipeForDrawer()
    fun enableSwipeForDrawer()

}
