/*
 * Builds AndroidAutoApiImpl from the Context and LoginApi resolved from the Koin scope. The
 * LoginApi comes from whichever definition the scope holds for that type.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.auto.AndroidAutoApi
import de.garmemex.hitradioffh.auto.AndroidAutoApiImpl
import de.garmemex.hitradioffh.login.api.LoginApi

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x17 : (Scope, DefinitionParameters) -> AndroidAutoApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AndroidAutoApi =
        AndroidAutoApiImpl(scope.get<Context>(), scope.get<LoginApi>())
}
