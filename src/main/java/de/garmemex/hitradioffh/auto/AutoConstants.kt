/*
 * Holds shared string and number constants for the auto code: template names, content item types,
 * fetch job codes, timing values in milliseconds, and media item completion states and extra keys.
 */
package de.garmemex.hitradioffh.auto

object AutoConstants {
    const val AUTO_TEMPLATE_GRID = "grid"
    const val AUTO_TEMPLATE_LIST = "list"

    const val AUTO_CONTENT_ITEM_TYPE_NEWS_ITEM = "news_item"
    const val AUTO_CONTENT_ITEM_TYPE_TRAFFIC_ITEM = "traffic_item"
    const val AUTO_CONTENT_ITEM_TYPE_GROUP = "group"
    const val AUTO_CONTENT_ITEM_TYPE_STATION = "station"
    const val AUTO_CONTENT_ITEM_TYPE_SUBVIEW = "subview"
    const val AUTO_CONTENT_ITEM_TYPE_ERROR = "error"
    const val AUTO_CONTENT_ITEM_TYPE_ITEM = "item"

    /**
     * Integer codes that tell apart the three kinds of fetch.
     */
    const val AUTO_FETCH_ROOT_MENU = 1
    const val AUTO_FETCH_SUBVIEWS = 2
    const val AUTO_FETCH_ROOT_PERIODICALLY = 3

    /**
     * Times are in milliseconds; for example 10 * 60 * 1000 gives 600,000 ms.
     */
    const val SUBVIEWS_FETCH_INTERVAL = 10 * 60 * 1000L // 10 minutes
    const val ROOT_MENU_FETCH_INTERVAL = 10 * 60 * 1000L // 10 minutes
    const val MIN_AUTO_ROOT_DELAY = 2 * 60 * 1000L // 2 minutes
    const val INITIAL_FETCH_DELAY = 5 * 60 * 1000L // 5 minutes
    const val MEDIA_ITEM_COMPLETION_STATUS_NEW = "new"
    const val MEDIA_ITEM_COMPLETION_STATUS_COMPLETED = "completed"
    const val MEDIA_ITEM_COMPLETION_STATUS_PARTIALLY = "partially"
    /**
     * Key names for media item data, alongside the value "auto" for items from this source.
     */
    const val MEDIA_ITEM_SOURCE = "source"
    const val MEDIA_ITEM_PARENT = "parent"
    const val MEDIA_ITEM_URI = "uri"
    const val MEDIA_ITEM_TYPE = "type"
    const val MEDIA_ITEM_SOURCE_AUTO = "auto"
}
