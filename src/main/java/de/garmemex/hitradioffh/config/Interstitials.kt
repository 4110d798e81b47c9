/*
 * Immutable config grouping one StartApp and one InApp setting.
 */
package de.garmemex.hitradioffh.config

data class Interstitials(
    val startApp: StartApp,
    val inApp: InApp,
)
