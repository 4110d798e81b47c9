/*
 * Supplies StationRepository lazily: each invoke fetches it from the Koin root scope of the stored
 * component with the given qualifier and parameters, and holds no reference to it afterwards.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.audio.repository.StationRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure2(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<StationRepository> {
    override fun invoke(): StationRepository = callbacks.getKoin().rootScope.get(StationRepository::class, qualifier, parameters)
}
