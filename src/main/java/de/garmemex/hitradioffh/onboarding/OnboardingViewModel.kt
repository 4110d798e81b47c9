/*
 * Turns onboarding taps into one-shot view effects held in LiveData, each wrapped in a new Event.
 * Login/register first looks up a URL for the menu key "onboarding" in a viewModelScope coroutine
 * and emits nothing if that lookup returns null. Continue-without-login emits straight away with
 * an empty URL and no tracking item. Both effects ask for the full player to collapse.
 */
package de.garmemex.hitradioffh.onboarding

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.Event

import kotlinx.coroutines.launch

import timber.log.Timber

class OnboardingViewModel(
    private val menuRepository: MenuRepository,
    private val loginRepository: LoginRepository,
    private val context: Context
) : ViewModel() {

    /**
     * Writable only inside the view model; views observe the read-only viewEffect. Setting value
     * needs the main thread, which viewModelScope's main dispatcher satisfies.
     */
    private val _viewEffect = MutableLiveData<Event<ViewEffect>>()
    val viewEffect: LiveData<Event<ViewEffect>> get() = _viewEffect

    fun onLoginRegisterTapped() {
        viewModelScope.launch {
            // Suspends until the repository answers; a null result only logs, so the tap then has
            // no visible effect.
            val url = menuRepository.getUrlForMenuKey("onboarding")
            if (url != null) {
                _viewEffect.value =
                    Event(ViewEffect.SwitchToWebView(url, "Login", shouldCollapseFullPlayer = true))
            } else {
                Timber.d("onLoginRegisterTapped: missing url for login")
            }
        }
    }

    fun onContinueWithoutLogin() {
        // Runs synchronously on the caller's thread, so it must be called from the main thread.
        _viewEffect.value = Event(ViewEffect.SwitchToWebView(url = "", menuItemForTracking = null, shouldCollapseFullPlayer = true))
    }

    /**
     * Sealed with one subtype, so a when over ViewEffect can be exhaustive without an else branch.
     */
    sealed class ViewEffect {
        data class SwitchToWebView(
            val url: String,
            val menuItemForTracking: String?,
            val shouldCollapseFullPlayer: Boolean = false
        ) : ViewEffect()
    }
}
