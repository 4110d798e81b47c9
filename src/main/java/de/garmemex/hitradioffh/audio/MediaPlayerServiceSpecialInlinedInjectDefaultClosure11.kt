/*
 * Wraps a Koin lookup of ChromeCastManager in a no-argument function, so the manager is resolved
 * only when invoke is called.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure11(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) :
    kotlin.jvm.functions.Function0<de.garmemex.hitradioffh.chromecast.ChromeCastManager> {
    /**
     * Resolves from the root scope, not a component scope; the qualifier, when non-null, selects
     * among several ChromeCastManager definitions.
     */
    override fun invoke(): de.garmemex.hitradioffh.chromecast.ChromeCastManager = callbacks.getKoin().rootScope.get(
        de.garmemex.hitradioffh.chromecast.ChromeCastManager::class,
        qualifier,
        parameters
    )
}
