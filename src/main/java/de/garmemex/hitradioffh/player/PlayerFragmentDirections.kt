/*
 * Exposes the global player action by delegating to MainNavDirections with the same two optional
 * arguments. The private constructor leaves only the companion function usable.
 */
package de.garmemex.hitradioffh.player

import androidx.navigation.NavDirections

import de.garmemex.hitradioffh.MainNavDirections

class PlayerFragmentDirections private constructor() {
  companion object {
    fun actionGlobalPlayer(webUrl: String? = null, stationKey: String? = null):
        NavDirections = MainNavDirections.actionGlobalPlayer(webUrl, stationKey)
  }
}
