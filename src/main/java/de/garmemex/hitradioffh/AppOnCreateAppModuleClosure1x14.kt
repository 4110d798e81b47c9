/*
 * Builds BookmarkApiImpl from three scope lookups, resolved left to right: Context, LoginApi and
 * LoginRepository. If any of them has no definition, the lookup fails and no instance is made.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import de.garmemex.hitradioffh.bookmarks.BookmarkApiImpl
import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.repository.LoginRepository

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x14 : (Scope, DefinitionParameters) -> BookmarkApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): BookmarkApi =
        BookmarkApiImpl(scope.get<Context>(), scope.get<LoginApi>(), scope.get<LoginRepository>())
}
