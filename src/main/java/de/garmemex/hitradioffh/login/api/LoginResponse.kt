/*
 * Models a login reply with a required status and optional account and session data.
 */
package de.garmemex.hitradioffh.login.api

/**
 * Every field but status defaults to null.
 */
data class LoginResponse(
    val status: String,
    val username: String? = null,
    val sessionid: String? = null,
    val accesshash: String? = null,
    val firstname: String? = null,
    val lastname: String? = null,
    val rtffh: String? = null,
    val settings: Settings? = null,
    val gamification: Gamification? = null,
    val profilepictures: ProfilePictures? = null
)
