/*
 * Wraps a Koin lookup of Picasso in a function object, so the lookup happens only when the object
 * is invoked, not when it is built.
 */
package de.garmemex.hitradioffh.player

import android.content.ComponentCallbacks
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Resolves the [Picasso] instance from the root Koin scope of [callbacks].
 */
internal class PlayerFragmentSpecialInlinedInjectClosure(
        val callbacks: ComponentCallbacks,
        val qualifier: Qualifier?,
        val parameters: ParametersDefinition?
) : () -> Picasso {
    /**
     * Resolution runs on every call and always against rootScope, with qualifier and parameters
     * forwarded unchanged.
     */
    override fun invoke(): Picasso =
            callbacks.getKoin().rootScope.get(Picasso::class, qualifier, parameters)
}
