/*
 * Resolves LoginRepository from the Koin root scope of the given Android component, passing the
 * optional qualifier and parameters. Nothing is cached, so each invoke asks Koin again, and the
 * definition decides whether the instance is shared or new.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.login.repository.LoginRepository
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) :
    kotlin.jvm.functions.Function0<de.garmemex.hitradioffh.login.repository.LoginRepository> {
    override fun invoke(): de.garmemex.hitradioffh.login.repository.LoginRepository =
        callbacks.getKoin().rootScope.get(
            de.garmemex.hitradioffh.login.repository.LoginRepository::class,
            qualifier,
            parameters
        )
}
