/*
 * Declares a suspending menu fetch, callable only from coroutines, yielding MenuResponse or null.
 */
package de.garmemex.hitradioffh.menu.api

interface MenuApi {
	suspend fun fetchMenu() : MenuResponse?
}
