/*
 * Holds a single enabled switch as an immutable value with data-class equality.
 */
package de.garmemex.hitradioffh.player

data class Flag(val enabled: Boolean)
