/*
 * Pre-caches images for each value in the map: the item's own image, parsed into a Uri when not
 * null, then images found in its content; the map keys and each pair's first string go unused.
 */
package de.garmemex.hitradioffh.auto

import android.net.Uri
import kotlinx.coroutines.CoroutineScope

internal class AutoRepositoryImplUpdateSubviewJsonsClosure2(
    private val subviewJsonToAddUpdate: Map<String, Pair<String, AutoContentItem>>,
    private val repository: AutoRepositoryImpl,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        for (etagAndSubview in subviewJsonToAddUpdate.values) {
            etagAndSubview.second.image?.let { repository.cacheTheImage(Uri.parse(it)) }
            repository.getAllImagesFromContent(etagAndSubview.second.content)
        }
    }
}
