/*
 * Gives BookmarkApi on demand by asking the component's Koin root scope with the stored qualifier
 * and parameters. Each call repeats the lookup, and a missing definition surfaces as a Koin error.
 */
package de.garmemex.hitradioffh.audio

import android.content.ComponentCallbacks
import de.garmemex.hitradioffh.bookmarks.BookmarkApi
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class MediaPlayerServiceSpecialInlinedInjectDefaultClosure10(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : kotlin.jvm.functions.Function0<BookmarkApi> {
    override fun invoke(): BookmarkApi = callbacks.getKoin().rootScope.get(BookmarkApi::class, qualifier, parameters)
}
