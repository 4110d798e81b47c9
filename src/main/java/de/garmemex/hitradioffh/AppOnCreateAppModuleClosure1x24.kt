/*
 * Supplies AppConfigRepository by resolving a Context and an AppConfigApi from the Koin scope and
 * passing both, in that order, to AppConfigRepositoryImpl.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.config.AppConfigApi
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.config.AppConfigRepositoryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x24 : (Scope, DefinitionParameters) -> AppConfigRepository {
    /**
     * If no AppConfigApi definition is registered, the lookup throws before any repository is
     * created.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppConfigRepository =
        AppConfigRepositoryImpl(scope.get<Context>(), scope.get<AppConfigApi>())
}
