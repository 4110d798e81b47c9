/*
 * Provides the MediaQueueRepository by wiring a Context, TrackingApi and ChromeCastManager into
 * MediaQueueRepositoryImpl and then running its init step before handing it out. The order
 * matters: construction first, then init, then return.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepositoryImpl
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.tracking.TrackingApi

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x27 : (Scope, DefinitionParameters) -> MediaQueueRepository {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MediaQueueRepository {

        return MediaQueueRepositoryImpl(
            scope.get<Context>(),
            scope.get<TrackingApi>(),
            scope.get<ChromeCastManager>()
        ).apply {
            // Runs inside apply on the new instance, so every repository this returns has already
            // been through init() before any caller can use it.
            init()
        }
    }
}
