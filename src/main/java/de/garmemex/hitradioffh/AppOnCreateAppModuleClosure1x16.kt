/*
 * Provides LoginApiImpl, built from the scope's Context, as the LoginApi that the menu, bookmark,
 * stations and Android Auto definitions here request.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.api.LoginApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x16 : (Scope, DefinitionParameters) -> LoginApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginApi =
        LoginApiImpl(scope.get<Context>())
}
