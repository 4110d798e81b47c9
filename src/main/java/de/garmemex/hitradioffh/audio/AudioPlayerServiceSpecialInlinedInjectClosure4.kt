/*
 * Provider function that resolves a MediaQueueRepository from Koin's root scope with the captured
 * qualifier and parameters.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks

import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository

import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class AudioPlayerServiceSpecialInlinedInjectClosure4(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : () -> MediaQueueRepository {
    /**
     * Each call performs a fresh lookup. With a null qualifier the unqualified definition is used,
     * and a missing definition makes Koin throw.
     */
    override fun invoke(): MediaQueueRepository =
        callbacks.getKoin().rootScope.get<MediaQueueRepository>(qualifier, parameters)
}
