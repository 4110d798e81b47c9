/*
 * Defers getting AlarmClockRepository until invoke, then looks it up in the component's Koin root
 * scope using the stored qualifier and parameter definition. No result is kept between calls.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure4(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<AlarmClockRepository> {
    override fun invoke(): AlarmClockRepository = callbacks.getKoin().rootScope.get(AlarmClockRepository::class, qualifier, parameters)
}
