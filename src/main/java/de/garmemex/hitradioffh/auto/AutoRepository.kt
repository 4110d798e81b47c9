package de.garmemex.hitradioffh.auto

import androidx.lifecycle.LiveData

/**
 * Interface to make abstracts from the source of a AutoRoot
 */
interface AutoRepository {

	/**
	 * @return A livedata to the Auto Root
	 * */
	fun getAutoRootData(): LiveData<AutoRoot>

	suspend fun getAutoNewsContentItems(): List<AutoContentItem>

	suspend fun getAutoRootTabs(): List<AutoRootTab>

	/**
	 * Updates AutoRoot.
	 * */
	suspend fun updateAutoRootContent()

	suspend fun getAutoTrafficContentItems(): List<AutoContentItem>

	fun getSubviewsCachedSize(): Int

	suspend fun updateSubviewJsons()

	/**
	 * Fetches the data of a subview item that could contain children
	 *
	 * @param autoContentItem Subview Item that could contain children
	 * @param delayMs Delay in milliseconds for the fetch
	 * */
	suspend fun fetchSubviewJsonData(autoContentItem: AutoContentItem, delayMs: Long = 0)

	fun getNestedSubviewItemsMap(subviewKey: String): Map<String, AutoContentItem>

	fun getSubviewData(subviewKey: String): AutoContentItem?

	fun doesSubviewItemContainsSubviewChildren(contentItem: AutoContentItem): Boolean
}
