/*
 * Fetches AutoRepository on demand from the Koin root scope of the given component. It passes the
 * stored qualifier and parameters straight through and repeats the lookup on every call.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.auto.AutoRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure9(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<AutoRepository> {
    override fun invoke(): AutoRepository = callbacks.getKoin().rootScope.get(AutoRepository::class, qualifier, parameters)
}
