/*
 * Provider function that asks Koin's root scope for an AlarmClockRepository, using the stored
 * qualifier and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.alarmclock.AlarmClockRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AudioPlayerServiceSpecialInlinedInjectClosure2(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> AlarmClockRepository {
    /**
     * The lookup runs on every invocation. A null qualifier selects the unqualified definition,
     * and Koin throws if no matching definition is registered.
     */
    override fun invoke(): AlarmClockRepository =
        callbacks.getKoin().rootScope.get<AlarmClockRepository>(qualifier, parameters)
}
