/*
 * Observer that recomputes a MediatorLiveData's view state from the latest menu items and login
 * response whenever the login source emits.
 */
package de.garmemex.hitradioffh.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData

import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.menu.api.MenuItem

internal class MainHostViewModelViewStateClosure3(
    private val result: MediatorLiveData<ViewState>,
    private val model: MainHostViewModel,
    private val menuItemsLiveData: LiveData<List<MenuItem>>,
    private val loginResponseLiveData: LiveData<LoginResponse>
) : (LoginResponse?) -> Unit {
    /**
     * The emitted value, including null, is ignored, because combineLatestData receives both
     * LiveData sources. Setting value must happen on the main thread.
     */
    override fun invoke(it: LoginResponse?) {
        result.value = model.combineLatestData(menuItemsLiveData, loginResponseLiveData)
    }
}
