/*
 * Resolves VotingApi through the component's Koin root scope each time it is invoked, forwarding
 * the optional qualifier and parameters, and keeps nothing cached.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.voting.VotingApi
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure7(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<VotingApi> {
    override fun invoke(): VotingApi = callbacks.getKoin().rootScope.get(VotingApi::class, qualifier, parameters)
}
