/*
 * Returns StationDao from the Koin root scope whenever invoked, forwarding the optional qualifier
 * and parameters. The lookup is repeated per call, so any caching comes from the Koin definition
 * itself.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.audio.repository.StationDao
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure3(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<StationDao> {
    override fun invoke(): StationDao = callbacks.getKoin().rootScope.get(StationDao::class, qualifier, parameters)
}
