/*
 * Exposes the Google Cast framework's shared CastContext, which it gets through the App instance
 * captured at construction instead of through the scope.
 */
package de.garmemex.hitradioffh

import com.google.android.gms.cast.framework.CastContext

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Holds the App reference that invoke passes to the Cast framework, and the scope is not
 * consulted.
 */
internal class AppOnCreateAppModuleClosure1x3(private val app: App) : (Scope, DefinitionParameters) -> CastContext {
    /**
     * getSharedInstance returns one shared CastContext per process and creates it on the first
     * call.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CastContext =
        CastContext.getSharedInstance(app)

}
