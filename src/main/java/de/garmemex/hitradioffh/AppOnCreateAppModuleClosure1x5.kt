/*
 * Takes the StationDao from the AppDatabase that the scope resolves, so the DAO belongs to that
 * database instead of being built on its own.
 */
package de.garmemex.hitradioffh

import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x5 : (Scope, DefinitionParameters) -> StationDao {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StationDao =
        scope.get<AppDatabase>().stationDao()
}
