/*
 * Keeps the Android Auto menu in sync with the server and serves it to the car UI. The root menu
 * JSON is fetched with the stored ETag, saved with its new ETag in AutoMenuStore, parsed by Gson
 * into an AutoRoot and posted to a LiveData. Subview items found at any depth of the root tabs are
 * then fetched one by one into an in-memory map keyed by subview key. Each entry holds its ETag
 * and the item with its fetched content. The subview children of every cached subview are fetched
 * afterwards and the root is posted again so observers refresh. News and traffic lists are fetched
 * separately and mapped to content items.
 */
package de.garmemex.hitradioffh.auto

import android.content.Context
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsApi
import de.garmemex.hitradioffh.auto.menu.AutoMenuStore
import de.garmemex.hitradioffh.checkForCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import timber.log.Timber

class AutoRepositoryImpl(
    val context: Context,
    private val autoApi: AndroidAutoApi,
    private val autoTrafficNewsApi: AutoTrafficNewsApi,
    private val autoMenuStore: AutoMenuStore = AutoMenuStore(context),
) : AutoRepository {
    /**
     * Written with postValue, so updates can come from any thread. It stays empty until
     * updateAutoRootContent parses a changed menu, and getAutoRootData hands out this same mutable
     * instance.
     */
    private val _autoRootLiveData: MutableLiveData<AutoRoot> = MutableLiveData()

    override fun getAutoRootData() = _autoRootLiveData

    // Mapping of Subview key to its Subview item
    private val subviewJsons = mutableMapOf<String, Pair<String, AutoContentItem>>()

    /**
     * Runs the two closures launched by the update methods; their callers do not wait for them.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Requests the "news" feed and turns each entry into an AutoContentItem of type "news_item",
     * copying its key, labels, image, audio, playback state, colors and share data. An empty feed
     * gives an empty list.
     */
    override suspend fun getAutoNewsContentItems(): List<AutoContentItem> {
        Timber.d("getAutoNewsContentItems")

        val data = autoTrafficNewsApi.getTrafficNewsData("news")

        if (data.isEmpty()) return emptyList()

        val contentItems = ArrayList<AutoContentItem>()

        for (item in data) {
            val itemAutoContentItem = AutoContentItem(
                "news_item",
                item.key,
                null,
                item.label,
                item.sublabel,
                null,
                item.image,
                item.audio,
                item.subscribeKey,
                null,
                null,
                item.completionStatus,
                item.currentPlaybackPosition,
                item.duration,
                item.color.toTypedArray(),
                item.sharetext,
                item.landingpage
            )
            contentItems.add(itemAutoContentItem)
        }
        return contentItems
    }

    /**
     * Same mapping as the news method, but for the "traffic" feed with type "traffic_item".
     */
    override suspend fun getAutoTrafficContentItems(): List<AutoContentItem> {
        Timber.d("getAutoTrafficContentItems")

        val data = autoTrafficNewsApi.getTrafficNewsData("traffic")

        if (data.isEmpty()) return emptyList()

        val contentItems = ArrayList<AutoContentItem>()

        for (item in data) {
            val itemAutoContentItem = AutoContentItem(
                "traffic_item",
                item.key,
                null,
                item.label,
                item.sublabel,
                null,
                item.image,
                item.audio,
                item.subscribeKey,
                null,
                null,
                item.completionStatus,
                item.currentPlaybackPosition,
                item.duration,
                item.color.toTypedArray(),
                item.sharetext,
                item.landingpage
            )
            contentItems.add(itemAutoContentItem)

        }
        return contentItems

    }

    /**
     * Looks the item up by key in the subview cache, so it answers false until that subview has
     * been fetched. It returns true as soon as one direct child passes isSubviewItem; deeper
     * levels are not checked.
     */
    override fun doesSubviewItemContainsSubviewChildren(contentItem: AutoContentItem): Boolean {
        val subviewData = getSubviewData(contentItem.key)
        subviewData?.content?.let { content ->
            for (item in content) {
                if (item.isSubviewItem()) return true
            }
        }
        return false
    }

    /**
     * Parses the menu JSON stored in AutoMenuStore rather than calling the network, so it returns
     * an empty list until a menu has been saved.
     */
    override suspend fun getAutoRootTabs(): List<AutoRootTab> {

        val stored = autoMenuStore.menu.first() ?: return emptyList()
        return createAutoRootFromJSON(stored).tabs.toList()

    }

    /**
     * Fallback source for the root when the LiveData has no value yet, as after a start where the
     * stored ETag was still current and nothing was posted.
     */
    private suspend fun getAutoRoot(): AutoRoot? {
        // Read the menu from the menu-store (cache)
        val menuJson = autoMenuStore.menu.first() ?: return null
        return createAutoRootFromJSON(menuJson)
    }

    override fun getSubviewData(subviewKey: String): AutoContentItem? {
        return subviewJsons[subviewKey]?.second
    }

    override fun getSubviewsCachedSize(): Int {
        return subviewJsons.size
    }

    /**
     * Builds a key-to-item map of the direct subview children of a cached subview. For example,
     * children A(subview), B(other), C(subview) give {A, C}. An uncached key or null content gives
     * an empty map, and if two children share a key the later one wins.
     */
    override fun getNestedSubviewItemsMap(subviewKey: String): Map<String, AutoContentItem> {
        // Get the parent subview data
        val autoContentParent = getSubviewData(subviewKey) ?: run {
            return emptyMap()
        }
        // collect all possible subviewItems as List
        val subviewContentList = autoContentParent.content?.filter {
            it.isSubviewItem()
        } ?: run {
            return emptyMap()
        }

        // Create a Map of Data and return
        return subviewContentList.associateBy({ it.key }, {
            return@associateBy it
        })
    }

    /**
     * The stored ETag is sent with the request. A matching ETag in the reply means the saved menu
     * is current, so nothing is stored or posted and the LiveData keeps whatever value it had.
     */
    override suspend fun updateAutoRootContent() {
        Timber.d("AndroidAuto -> updateAutoRootContent")

        val cachedEtag = autoMenuStore.eTag.first()

        val response = autoApi.fetchAutoRootStructureJson(cachedEtag)
        if (response == null) {
            Timber.e("AndroidAuto -> updateAutoRootContent :: fetching data failed")
            return
        }
        val newReceivedEtag = response.first
        val rootContentJson = response.second

        if (newReceivedEtag == cachedEtag) {
            Timber.d("AndroidAuto -> updateAutoRootContent :: Saved/Cached version data is still good to use (fresh)")
            return
        }
        Timber.d("AndroidAuto -> updateAutoRootContent :: Potential New Data received from Server...")

        // A changed ETag without a body is not saved, so the old menu and ETag stay and the next
        // call asks again.
        if (rootContentJson.isNullOrEmpty()) {
            Timber.wtf("AndroidAuto -> updateAutoRootContent :: New ETag, but not data...")
            return
        }

        // Launched on the background scope and not awaited, so it runs alongside the saving and
        // parsing below.
        scope.launch(block = AutoRepositoryImplUpdateAutoRootContentClosure2(this, rootContentJson))

        // Menu and ETag are saved together so the ETag sent next time describes the menu that is
        // stored.
        autoMenuStore.setMenu(rootContentJson)
        autoMenuStore.setETag(newReceivedEtag)

        val newAutoRoot = createAutoRootFromJSON(rootContentJson)
        _autoRootLiveData.postValue(newAutoRoot)
    }

    /**
     * Maps the image URI through AlbumArtContentProvider and passes both the mapped and the
     * original URI to checkForCache.
     */
    fun cacheTheImage(imageUri: Uri) {
        val mappedUri = AlbumArtContentProvider.mapUri(imageUri, context)
        checkForCache(mappedUri, context, imageUri)
    }

    /**
     * Walks the tree depth first: each item's non-empty image is cached, then its content list is
     * handled the same way. Null lists and null or empty images are skipped.
     */
    fun getAllImagesFromContent(contentItems: List<AutoContentItem>?) {
        contentItems?.forEach { tab ->
            // For Tab -> get Image
            tab.image?.let {
                if (it.isNotEmpty()) cacheTheImage(Uri.parse(it))
            }
            // For Item -> get Image
            tab.content?.let {
                getAllImagesFromContent(it)
            }
        }
    }

    /**
     * Works only from the menu stored in AutoMenuStore, so a menu must have been saved first;
     * otherwise it returns without fetching.
     */
    override suspend fun updateSubviewJsons() {
        Timber.d("AndroidAuto :: updateSubviewJsons")

        val rootContentJson = autoMenuStore.menu.first()
        if (rootContentJson.isNullOrBlank()) {
            Timber.d("AndroidAuto -> updateSubviewJsons :: rootContentJson is null or blank, return")
            return
        }
        val autoRoot = createAutoRootFromJSON(rootContentJson)

        // Every subview item at any depth of every tab; tabs without content drop out through
        // mapNotNull.
        val subviewContentItems =
            autoRoot.tabs.mapNotNull { tab ->
                allAutoContentItemsByType(tab.content, "subview")
            }.flatten()
        /** Fetch the subview data one after another (passing the cached etag)
         * After that, convert the fetched data into AutoContentItems
         * Then Map the Subview key and its data (Pair) to the map
         * */
        val fetchedSubviewJsonsResult =
            subviewContentItems.map { item ->
                val delay = if (subviewJsons.containsKey(item.key)) {
                    // Keys that are already cached wait 100 to 399 ms before their fetch; new keys
                    // are fetched at once.
                    randomFetchDelay()
                } else {
                    0L
                }
                item to autoApi.fetchSubviewJson(
                    item.key, subviewJsons[item.key]?.first, delay
                )
            }.mapNotNull { (item, response) ->
                if (response == null) return@mapNotNull null
                val (fetchedEtag, rawResponse) = response
                // A reply whose non-empty ETag equals the cached one is dropped as unchanged, e.g.
                // cached ("a", item) and fetched "a". An empty ETag never counts as a match, so
                // such a reply is stored.
                if (subviewJsons.containsKey(item.key) && fetchedEtag.isNotEmpty() && subviewJsons[item.key]!!.first == fetchedEtag) {
                    return@mapNotNull null
                }
                // The stored item keeps the subview item's own fields and takes only the content
                // list from the fetched JSON.
                item.key to Pair(
                    fetchedEtag, item.copy(
                        content = createAutoContentItemFromJSON(rawResponse).content
                    )
                )
            }.toMap()
        Timber.d("AndroidAuto -> updateSubviewJsons :: Updated - ${fetchedSubviewJsonsResult.size}")

        // Launched without waiting, and given only the new or changed entries.
        scope.launch(block = AutoRepositoryImplUpdateSubviewJsonsClosure2(fetchedSubviewJsonsResult, this))

        // Entries missing from the result keep their previous ETag and content.
        subviewJsons.putAll(fetchedSubviewJsonsResult)

        // Get the list of all Subviews (from subviews) and their Nested Subviews
        val list = subviewJsons.values.map { it.second }
        // Passes every cached subview, not only the ones just fetched, so children of subviews
        // cached earlier are fetched too.
        checkForSubviewsInsideSubviewsAndFetch(list)
    }

    /**
     * Collects the direct subview children of the given items and fetches each into the cache one
     * after another. changeOccurred becomes true once there is at least one such child, whether or
     * not its fetch changed anything. Then the current root is posted again, taken from the
     * LiveData or, if that is empty, parsed from the stored menu, so observers redraw with the
     * updated cache.
     */
    private suspend fun checkForSubviewsInsideSubviewsAndFetch(
        contentItemList: List<AutoContentItem>,
    ) {
        Timber.d("AndroidAuto :: checkForSubviewsInsideSubviewsAndFetch :: ${contentItemList.size}")
        val subViewsInsideList = arrayListOf<AutoContentItem>()
        contentItemList.forEach { contentItem: AutoContentItem ->
            when (contentItem.isSubviewItem()) {
                true -> contentItem.content?.let { content ->
                    if (content.isNotEmpty())
                        subViewsInsideList.addAll(
                            content.filter {
                                // Add content from (nested) subview list only
                                it.isSubviewItem()
                            })
                }

                else -> {}
            }
        }
        Timber.d("AndroidAuto :: checkForSubviewsInsideSubviewsAndFetch -> SubViews size = ${subViewsInsideList.size}")
        var changeOccurred = false
        subViewsInsideList.forEach { item ->
            // Assertion / Safety check, prob not needed anymore
            when (item.isSubviewItem()) {
                true -> {
                    changeOccurred = true
                }

                else -> return@forEach
            }

            // Same delay rule as in updateSubviewJsons.
            val delay = if (subviewJsons.containsKey(item.key)) {
                randomFetchDelay()
            } else {
                0L
            }
            Timber.d("AndroidAuto :: fetchSubviewInsideSubview Data - ${item.key}")
            fetchSubviewJsonData(item, delay)
        }

        // Trigger Auto Root Update
        if (changeOccurred) {
            val autoRootToUpdate = _autoRootLiveData.value ?: getAutoRoot()
            if (autoRootToUpdate != null) {
                Timber.d("AndroidAuto :: checkForSubviewsInsideSubviewsAndFetch -> posting to autoRoot Observer!")
                _autoRootLiveData.postValue(autoRootToUpdate!!)
            }
        }
    }

    /**
     * Delay is in milliseconds
     */
    override suspend fun fetchSubviewJsonData(autoContentItem: AutoContentItem, delayMs: Long) {
        // Sends the cached ETag for the key, if there is one. The reply is stored in subviewJsons
        // unless the key is empty, the reply is null or empty, or its non-empty ETag matches the
        // cached one.
        Timber.d("AndroidAuto :: fetchSubviewJsonData - ${autoContentItem.key}")
        val subviewKey = autoContentItem.key
        if (subviewKey.isEmpty()) {
            Timber.e("AndroidAuto :: fetchSubviewJsonData - subviewKey is EMPTY!")
            return
        }
        // fetch cached or new
        val response = autoApi.fetchSubviewJson(
            subviewKey, subviewJsons[subviewKey]?.first, delayMs
        )

        response?.let {
            val (fetchedEtag, rawResponse) = response
            if (rawResponse.isNullOrEmpty()) {
                Timber.e("AndroidAuto :: fetchSubviewJsonData($subviewKey) - received empty response!")
                return
            }
            // Data already exists, return
            if (subviewJsons.containsKey(subviewKey) && fetchedEtag.isNotEmpty() && subviewJsons[subviewKey]?.first == fetchedEtag) {
                Timber.d("AndroidAuto :: Response already available!!")
                return
            }
            // add data to Map
            subviewJsons[subviewKey] = Pair(
                fetchedEtag, autoContentItem.copy(
                    content = createAutoContentItemFromJSON(rawResponse).content
                )
            )
        } ?: Timber.e("AndroidAuto :: fetchSubviewJsonData($subviewKey) - received empty response!")
    }


    /**
     * Recursive search returning the items of the given type at this level first, then those found
     * inside each item's content. For example, [A(subview, content [B(subview)]), C(link)] with
     * "subview" gives [A, B]. A null list gives null.
     */
    private fun allAutoContentItemsByType(
        contentItems: List<AutoContentItem>?, typ: String
    ): List<AutoContentItem>? {
        Timber.d("AndroidAuto :: allAutoContentItemsByType -> typ = $typ, size = {${contentItems?.size}}")
        if (contentItems == null) return null

        val mainList = contentItems.filter {
            it.type == typ
        }
        val nestedList = contentItems.mapNotNull { item ->
            item.content?.let {
                allAutoContentItemsByType(
                    it, typ
                )
            }
        }
        return mainList + nestedList.flatten()

    }

    // Random delay in milliseconds to spread out multiple subview fetch requests
    private fun randomFetchDelay() = (100 until 400).random().toLong()

    /**
     * A new Gson instance is created for each parse, and the whole menu JSON is written to the
     * debug log.
     */
    fun createAutoRootFromJSON(rootJson: String): AutoRoot {
        Timber.d("createAutoRootFromJSON" + rootJson)
        return Gson().fromJson(rootJson, AutoRoot::class.java)
    }

    /**
     * Callers use only the content list of the parsed item.
     */
    private fun createAutoContentItemFromJSON(json: String): AutoContentItem {
        return Gson().fromJson(json, AutoContentItem::class.java)
    }

}
