/*
 * Supplies the ChromeCastManager through Koin, using the stored component and an optional
 * qualifier and parameters, so callers can create it lazily.
 */
package de.garmemex.hitradioffh.fragments

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PodcastDialogFragmentSpecialInlinedInjectDefaultClosure(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<ChromeCastManager> {
    /**
     * Resolves from Koin's root scope on every call, without caching, and fails if no matching
     * definition is registered.
     */
    override fun invoke(): ChromeCastManager =
        thisInject.getKoin().rootScope.get(
            ChromeCastManager::class,
            qualifier,
            parameters,
        )
}
