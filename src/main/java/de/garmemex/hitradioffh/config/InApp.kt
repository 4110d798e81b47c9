/*
 * Immutable config value holding a zone name, capping and delay.
 */
package de.garmemex.hitradioffh.config

data class InApp(
    val zone: String,
    val capping: Int,
    val delay: Int,
)
