/*
 * Describes one node of a nested content tree. Children sit in content, and the type string
 * decides how an item is treated. The JSON key currentPlaybackPosition maps to the property
 * playbackPosition.
 */
package de.garmemex.hitradioffh.auto

import com.google.gson.annotations.SerializedName

data class AutoContentItem(
	val type: String,
	val key: String,
	val cache: String?,
	val label: String?,
	val sublabel: String?,
	val shortlabel: String?,
	val image: String?,
	val audio: String?,
	val subscribeKey: String?,
	val content: List<AutoContentItem>?,
	val explicit: Boolean?,
	val completionStatus: String?,
	@SerializedName("currentPlaybackPosition") val playbackPosition: Double,
	val duration: Double,
	val color: Array<String>?,
	val sharetext: String?,
	val landingpage: String?,
) {

	fun shortLabelOrLabel(): String? {
		// Falls back to label when shortlabel is null, empty or only whitespace, so a shortlabel
		// of " " yields label.
		return if (shortlabel.isNullOrBlank()) label else shortlabel
	}

	fun isPlayableStation() = type == "station"

	/**
	 * Delegates to the companion check, so an instance and a raw type string follow the same rule.
	 */
	fun isPlayable() = isPlayable(type)

	fun isPlayableItem() = type == "item"

	fun isSubviewItem() = type == "subview"

	fun isNewsOrTrafficItem() = type == "news_item" || type == "traffic_item"

	/**
	 * Unlike isPlayable, this leaves out "station".
	 */
	fun isPodcastEpisode() = type == "item" || type == "news_item" || type == "traffic_item"

	companion object {
		/**
		 * Checks if the given parameter maps to a playable content type
		 *
		 * @param audioType The type of the AutoContentItem
		 * @return True if it is playable
		 */
		fun isPlayable(audioType: String): Boolean {
			// Matches exactly and is case-sensitive, so "Station" returns false.
			return (audioType == "station" || audioType == "item" || audioType == "news_item" || audioType == "traffic_item")
		}
	}
}
