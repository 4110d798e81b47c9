/*
 * Holds a menu key with its URL; equality compares both fields.
 */
package de.garmemex.hitradioffh.menu.api

data class GlobalValue(val menuKey: String, val url: String)
