/*
 * Creates a new PushApiImpl with the Context resolved from the Koin scope each time it is invoked,
 * and returns it as PushApi.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.push.PushApi
import de.garmemex.hitradioffh.push.PushApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x15 : (Scope, DefinitionParameters) -> PushApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PushApi =
        PushApiImpl(scope.get<Context>())
}
