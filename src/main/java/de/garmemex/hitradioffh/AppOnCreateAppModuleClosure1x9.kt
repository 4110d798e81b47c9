/*
 * Builds StationsApiImpl from the Context and LoginApi resolved from the scope. The station
 * repository definition asks for this StationsApi as its last dependency.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.api.stations.StationsApi
import de.garmemex.hitradioffh.audio.api.stations.StationsApiImpl
import de.garmemex.hitradioffh.login.api.LoginApi

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x9 : (Scope, DefinitionParameters) -> StationsApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StationsApi =
        StationsApiImpl(scope.get<Context>(), scope.get<LoginApi>())
}
