/*
 * Holds menu items and login response; menuItems starts empty but may be null.
 */
package de.garmemex.hitradioffh.main

import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.menu.api.MenuItem

data class ViewState(
    val menuItems: List<MenuItem>? = emptyList(),
    val loginResponse: LoginResponse? = null,
)
