/*
 * Builds a new PlaylistEventApiImpl each time Koin invokes this definition. It passes in the
 * Context resolved from the scope and exposes the result only as PlaylistEventApi.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x10 : (Scope, DefinitionParameters) -> PlaylistEventApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PlaylistEventApi =
        PlaylistEventApiImpl(scope.get<Context>())
}
