/*
 * Immutable config holding a zone name and capping, with no delay.
 */
package de.garmemex.hitradioffh.config

data class StartApp(
    val zone: String,
    val capping: Int,
)
