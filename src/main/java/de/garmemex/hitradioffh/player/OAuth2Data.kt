/*
 * Holds a pair of tokens, either of which may be null, plus an integer expiry value.
 */
package de.garmemex.hitradioffh.player

data class OAuth2Data(val accessToken: String?, val refreshToken: String?, val expiresIn: Int)
