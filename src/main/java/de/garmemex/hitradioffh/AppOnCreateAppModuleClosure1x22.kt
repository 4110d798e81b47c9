/*
 * Creates a new TrackingApiImpl with the Context resolved from the Koin scope each time Koin
 * invokes this, and returns it as TrackingApi.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.tracking.TrackingApi
import de.garmemex.hitradioffh.tracking.TrackingApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x22 : (Scope, DefinitionParameters) -> TrackingApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): TrackingApi =
        TrackingApiImpl(scope.get<Context>())
}
