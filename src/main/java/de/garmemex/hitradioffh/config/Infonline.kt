/*
 * Holds one string for each app action or screen, such as onboarding, the player, alerts and
 * privacy, as one immutable value.
 */
package de.garmemex.hitradioffh.config

/**
 * Equality, hashing and copy all use the twelve fields; none may be null.
 */
data class Infonline(
    val onboarding: String,
    val showMenu: String,
    val openPlayer: String,
    val startStream: String,
    val voteSong: String,
    val bookmarkSong: String,
    val startAudio: String,
    val showWebradioSettings: String,
    val showAlert: String,
    val showAlertSettings: String,
    val showPush: String,
    val showPrivacy: String
)
