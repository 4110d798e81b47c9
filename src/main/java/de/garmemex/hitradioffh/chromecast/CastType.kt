/*
 * Names cast message types; each entry holds its exact string value, whose letter case differs
 * between entries.
 */
package de.garmemex.hitradioffh.chromecast

enum class CastType(val value: String) {
    MEDIA_INFORMATION_CHANGED("MEDIA_INFORMATION_CHANGED"),
    MEDIA_FINISHED("MEDIA_FINISHED"),
    MUSIC_VOTE("music_vote"),
    BOOKMARK("bookmark"),
    TIME_UPDATE("TIME_UPDATE");
}
