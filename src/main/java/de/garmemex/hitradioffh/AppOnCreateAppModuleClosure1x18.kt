/*
 * Creates AutoTrafficNewsImpl with the scope's Context and returns it as AutoTrafficNewsApi, the
 * type under which it has to be requested.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x18 : (Scope, DefinitionParameters) -> AutoTrafficNewsApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AutoTrafficNewsApi =
        AutoTrafficNewsImpl(scope.get<Context>())
}
