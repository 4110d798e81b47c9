/*
 * Holds one news entry's display and audio fields; unlike AutoContentItem it has no type, and its
 * key may be null.
 */
package de.garmemex.hitradioffh.auto

data class AutoNewsItem(
	val key: String?,
	val label: String?,
	val sublabel: String?,
	val image: String?,
	val audio: String?,
	val subscribeKey: String?,
	val duration: Double,
	val color: Array<String>?,
	val sharetext: String?,
	val landingpage: String?,
)
