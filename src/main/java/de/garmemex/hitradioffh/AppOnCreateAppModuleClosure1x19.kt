/*
 * Builds StationRepositoryImpl from four scope lookups: Context, AppDatabase, StationDao and
 * StationsApi. In this package the StationDao comes from that database's stationDao() and the
 * StationsApi is built from Context and LoginApi, so all of those definitions must resolve.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.api.stations.StationsApi
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.audio.repository.StationRepositoryImpl
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x19 : (Scope, DefinitionParameters) -> StationRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StationRepository =
        StationRepositoryImpl(scope.get<Context>(), scope.get<AppDatabase>(), scope.get<StationDao>(), scope.get<StationsApi>())
}
