/*
 * Declares a contract for checking and setting song bookmarks by song id and master id, plus
 * shared constants naming bookmark events and the add and remove action values.
 */
package de.garmemex.hitradioffh.bookmarks

interface BookmarkApi {
    fun isBookmarked(songId: String, songMasterId: String): Boolean
    fun onBookmark(songId: String, songMasterId: String, isAuto: Boolean)

    companion object {
        // These event names carry a package prefix different from this file's own package, so any
        // code matching them must use these exact strings.
        const val EVENT_BOOKMARK = "de.boostix.app.android.radio.harmonyfm.bookmarks.BookmarkApi.bookmark"
        const val EVENT_BOOKMARKED_IN_AUTO = "de.boostix.app.android.radio.harmonyfm.bookmarks.BookmarkApi.bookmarked_in_auto"
        const val EVENT_BOOKMARK_ACTION = "de.boostix.app.android.radio.harmonyfm.bookmarks.BookmarkApi.bookmark_action"
        const val ACTION_ADD_BOOKMARK = "add"
        const val ACTION_REMOVE_BOOKMARK = "remove"
    }
}
