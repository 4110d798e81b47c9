/*
 * Holds user setting values as strings, each null unless supplied.
 */
package de.garmemex.hitradioffh.login.api

data class Settings(
    val bookmarks: String? = null,
    val fuel: String? = null,
    val zodiac: String? = null,
    val newsletter: String? = null,
    val weathercity: String? = null
)
