/*
 * Provider function that fetches a TrackingApi from Koin's root scope using the captured qualifier
 * and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.tracking.TrackingApi

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AudioPlayerServiceSpecialInlinedInjectClosure6(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> TrackingApi {
    /**
     * Each invocation repeats the lookup. Null parameters supply none, and an unregistered
     * definition causes Koin to throw.
     */
    override fun invoke(): TrackingApi =
        callbacks.getKoin().rootScope.get<TrackingApi>(qualifier, parameters)
}
