/*
 * Function object that supplies the ViewModelStore of a navigation back stack entry, and puts off
 * resolving that entry until it is first invoked.
 */
package de.garmemex.hitradioffh.player

import androidx.lifecycle.ViewModelStore
import androidx.navigation.NavBackStackEntry
import kotlin.Lazy
import kotlin.reflect.KProperty

/**
 * Returns the [ViewModelStore] of the lazily resolved `backStackEntry`.
 */
internal class PlayerFragmentSpecialInlinedNavGraphViewModelsClosure3(
        val backStackEntry: Lazy<NavBackStackEntry>,
        val backStackEntryMetadata: KProperty<Any?>
) : () -> ViewModelStore {
    /**
     * Reading value runs the Lazy's initializer on the first call only, and later calls reuse the
     * same entry and store.
     */
    override fun invoke(): ViewModelStore = backStackEntry.value.viewModelStore
}
