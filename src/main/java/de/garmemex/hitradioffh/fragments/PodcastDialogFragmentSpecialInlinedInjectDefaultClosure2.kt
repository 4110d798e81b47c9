/*
 * Supplies the MediaQueueRepository through Koin, using the stored component and an optional
 * qualifier and parameters, so callers can resolve it lazily.
 */
package de.garmemex.hitradioffh.fragments

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import kotlin.jvm.functions.Function0
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class PodcastDialogFragmentSpecialInlinedInjectDefaultClosure2(
    private val thisInject: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: Function0<ParametersHolder>?,
) : Function0<MediaQueueRepository> {
    /**
     * Each call asks the root scope again, so any caching is left to how the repository is
     * declared in Koin.
     */
    override fun invoke(): MediaQueueRepository =
        thisInject.getKoin().rootScope.get(
            MediaQueueRepository::class,
            qualifier,
            parameters,
        )
}
