/*
 * Gets the MenuDao from the scope's AppDatabase via menuDao(). The menu repository definition
 * resolves this DAO together with the same database.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.menu.repository.MenuDao
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x7 : (Scope, DefinitionParameters) -> MenuDao {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MenuDao =
        scope.get<AppDatabase>().menuDao()
}
