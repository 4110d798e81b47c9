/*
 * Builds MenuApiImpl from the scope's Context and LoginApi, resolved in that order. The scope must
 * therefore also hold a LoginApi definition, such as the LoginApiImpl one here.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.menu.api.MenuApi
import de.garmemex.hitradioffh.menu.api.MenuApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x12 : (Scope, DefinitionParameters) -> MenuApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MenuApi =
        MenuApiImpl(scope.get<Context>(), scope.get<LoginApi>())
}
