/*
 * Supplies ChromeCastManager as a ChromeCastManagerImpl wrapped around the CastContext registered
 * in the Koin scope.
 */
package de.garmemex.hitradioffh

import com.google.android.gms.cast.framework.CastContext

import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.impl.ChromeCastManagerImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x4 : (Scope, DefinitionParameters) -> ChromeCastManager {
    /**
     * The CastContext comes from the scope rather than a direct Cast framework call, so whichever
     * definition provides it is the one used.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ChromeCastManager =
        ChromeCastManagerImpl(scope.get<CastContext>())
}
