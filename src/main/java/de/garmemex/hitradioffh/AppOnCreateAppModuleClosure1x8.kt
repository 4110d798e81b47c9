/*
 * Gets the LoginDao from the scope's AppDatabase via loginDao(), so it shares that database with
 * the station, alarm clock and menu DAOs.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.login.repository.LoginDao
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x8 : (Scope, DefinitionParameters) -> LoginDao {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginDao =
        scope.get<AppDatabase>().loginDao()
}
