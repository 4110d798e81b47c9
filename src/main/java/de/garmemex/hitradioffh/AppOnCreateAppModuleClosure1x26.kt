/*
 * Creates the AutoRepository from a Context, the AndroidAutoApi and the AutoTrafficNewsApi
 * resolved from the Koin scope, and exposes only the AutoRepository interface to callers.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.auto.AndroidAutoApi
import de.garmemex.hitradioffh.auto.AutoRepository
import de.garmemex.hitradioffh.auto.AutoRepositoryImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x26 : (Scope, DefinitionParameters) -> AutoRepository {
    /**
     * Each invoke builds a fresh AutoRepositoryImpl, so how often one is created depends on how
     * this function is registered.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AutoRepository =
        AutoRepositoryImpl(scope.get<Context>(), scope.get<AndroidAutoApi>(), scope.get<AutoTrafficNewsApi>())
}
