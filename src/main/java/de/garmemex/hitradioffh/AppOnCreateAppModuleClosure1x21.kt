/*
 * Creates MenuRepositoryImpl from the scope's AppDatabase, the MenuDao taken from that database,
 * and the MenuApi, resolved in that order. Resolving MenuApi in turn needs Context and LoginApi,
 * so all of these must be defined.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.menu.api.MenuApi
import de.garmemex.hitradioffh.menu.repository.MenuDao
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepositoryImpl
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x21 : (Scope, DefinitionParameters) -> MenuRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MenuRepository =
        MenuRepositoryImpl(scope.get<AppDatabase>(), scope.get<MenuDao>(), scope.get<MenuApi>())
}
