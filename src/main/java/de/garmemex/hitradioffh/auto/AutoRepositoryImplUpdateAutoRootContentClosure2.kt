/*
 * Suspending function object that parses the root content JSON and then fills the image cache for
 * every tab.
 */
package de.garmemex.hitradioffh.auto

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class AutoRepositoryImplUpdateAutoRootContentClosure2(
    private val repository: AutoRepositoryImpl,
    private val rootContentJson: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val autoRoot = repository.createAutoRootFromJSON(rootContentJson)

        // Tabs are handled one at a time in order. Each tab's content images are requested before
        // its icon, and an empty icon string is skipped.
        for (tab in autoRoot.tabs) {
            repository.getAllImagesFromContent(tab.content)
            // Load tab icon to cache
            if (tab.icon.isNotEmpty()) repository.cacheTheImage(Uri.parse(tab.icon))
        }
    }
}
