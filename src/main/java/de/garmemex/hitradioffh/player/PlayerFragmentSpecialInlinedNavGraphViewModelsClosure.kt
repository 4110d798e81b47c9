package de.garmemex.hitradioffh.player

import androidx.fragment.app.Fragment
import androidx.navigation.NavBackStackEntry
import androidx.navigation.fragment.findNavController

/**
 * Finds the [NavBackStackEntry] of the navigation graph [navGraphId] using
 * [findNavController] on `fragment`.
 */
internal class PlayerFragmentSpecialInlinedNavGraphViewModelsClosure(
        val fragment: Fragment,
        val navGraphId: Int
) : () -> NavBackStackEntry {
    override fun invoke(): NavBackStackEntry =
            fragment.findNavController().getBackStackEntry(navGraphId)
}
