/*
 * Supplies a ChromeCastManager on demand by resolving it from Koin's root scope, reached through
 * the given component callbacks, with the optional qualifier and parameter factory.
 */
package de.garmemex.hitradioffh.main

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.chromecast.ChromeCastManager

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class MainHostActivitySpecialInlinedInjectDefaultClosure(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> ChromeCastManager {
    override fun invoke(): ChromeCastManager {
        // Koin throws if no matching definition is registered in the root scope.
        return callbacks.getKoin().rootScope.get(
            ChromeCastManager::class, qualifier,
            parameters
        )
    }
}
