/*
 * Builds the LoginRepository from four scope lookups, the AppDatabase, a Context, the LoginDao and
 * the LoginApi, which are handed by position to LoginRepositoryImpl.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.repository.LoginDao
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.login.repository.LoginRepositoryImpl
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x25 : (Scope, DefinitionParameters) -> LoginRepository {
    /**
     * Arguments are evaluated top to bottom, so the database is resolved first. If any lookup
     * throws, no repository is created and no later lookup runs.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LoginRepository =
        LoginRepositoryImpl(
            scope.get<AppDatabase>(),
            scope.get<Context>(),
            scope.get<LoginDao>(),
            scope.get<LoginApi>()
        )
}
