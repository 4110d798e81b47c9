/*
 * Creates the AppConfigApiImpl that fetches the remote config. The Context resolved from the scope
 * gives it the config URL and the shared preferences.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.config.AppConfigApi
import de.garmemex.hitradioffh.config.AppConfigApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x11 : (Scope, DefinitionParameters) -> AppConfigApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AppConfigApi =
        AppConfigApiImpl(scope.get<Context>())
}
