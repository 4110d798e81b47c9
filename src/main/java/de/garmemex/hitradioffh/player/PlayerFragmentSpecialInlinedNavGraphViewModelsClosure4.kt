package de.garmemex.hitradioffh.player

import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavBackStackEntry
import kotlin.Lazy
import kotlin.reflect.KProperty

/**
 * Returns the factory from `factoryProducer` if it exists and falls back to the
 * default factory of `backStackEntry` otherwise.
 */
internal class PlayerFragmentSpecialInlinedNavGraphViewModelsClosure4(
        val factoryProducer: (() -> ViewModelProvider.Factory)?,
        val backStackEntry: Lazy<NavBackStackEntry>,
        val backStackEntryMetadata: KProperty<Any?>
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory =
            factoryProducer?.invoke() ?: backStackEntry.value.defaultViewModelProviderFactory

}
