/*
 * Produces PlaylistEventApi on each invoke from the Koin root scope reached through the stored
 * component. The qualifier and parameters are passed through unchanged, and null for either means
 * none is used.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.audio.api.playlistEvent.PlaylistEventApi
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure5(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<PlaylistEventApi> {
    override fun invoke(): PlaylistEventApi = callbacks.getKoin().rootScope.get(PlaylistEventApi::class, qualifier, parameters)
}
