/*
 * Supplies the DeeplinkingRewriterApi by creating a DeeplinkingRewriterApiImpl whose only input is
 * the Context held in the Koin scope.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.main.DeeplinkingRewriterApi
import de.garmemex.hitradioffh.main.DeeplinkingRewriterApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x23 : (Scope, DefinitionParameters) -> DeeplinkingRewriterApi {
    /**
     * Callers see only the interface type, and each call to invoke builds a new implementation.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters): DeeplinkingRewriterApi =
        DeeplinkingRewriterApiImpl(scope.get<Context>())
}
