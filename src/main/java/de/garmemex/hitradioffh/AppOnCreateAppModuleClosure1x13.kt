/*
 * Creates VotingApiImpl with the Context resolved from the Koin scope and exposes it only under
 * the VotingApi type.
 */
package de.garmemex.hitradioffh

import android.content.Context

import de.garmemex.hitradioffh.voting.VotingApi
import de.garmemex.hitradioffh.voting.VotingApiImpl

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppOnCreateAppModuleClosure1x13 : (Scope, DefinitionParameters) -> VotingApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): VotingApi =
        VotingApiImpl(scope.get<Context>())
}
