/*
 * Holds four optional profile picture entries, one per size, each defaulting to null.
 */
package de.garmemex.hitradioffh.login.api

data class ProfilePictures(
    val small: String? = null,
    val medium: String? = null,
    val big: String? = null,
    val large: String? = null
)
