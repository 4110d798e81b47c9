/*
 * Feeds view effects, each wrapped in Event, into one LiveData that observers read through
 * viewEffect. Emitters either use postValue, which can be called from any thread, or assign the
 * value directly, which must be done on the main thread.
 */
package de.garmemex.hitradioffh.misc

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import timber.log.Timber

/**
 * Emits one-shot view effects such as playing a station or switching to a web page.
 */
class NavGraphViewModel : ViewModel() {
    /**
     * Kept private so only this class can emit, while viewEffect exposes it read-only.
     */
    private val _viewEffect = MutableLiveData<Event<ViewEffect>>()
    val viewEffect: LiveData<Event<ViewEffect>>
        get() = _viewEffect
    /**
     * A plain flag, not observable, so readers see only what was last assigned.
     */
    var shouldPlayAtStartup = false

    fun onPlayStation(stationKey: String) {
        _viewEffect.postValue(Event(ViewEffect.PlayStation(stationKey)))
    }

    fun onSwitchToWeb(url: String, shouldCollapseFullPlayer: Boolean = false, shouldPostValue: Boolean = true, shouldWaitForDeepLinkUrl: Boolean = false) {
        Timber.d("WebViewURL - NavGraphViewModel/onSwitchToWeb: $url $shouldCollapseFullPlayer")
        // postValue delivers later on the main thread, and if called twice before then, only the
        // second effect reaches observers; direct assignment delivers at once but must run on the
        // main thread.
        if (shouldPostValue) {
            _viewEffect.postValue(Event(ViewEffect.SwitchToWeb(url, shouldCollapseFullPlayer, shouldWaitForDeepLinkUrl)))
        } else {
            _viewEffect.value = Event(ViewEffect.SwitchToWeb(url, shouldCollapseFullPlayer, shouldWaitForDeepLinkUrl))
        }
    }

    fun closeFullScreenPlayer() {
        _viewEffect.value = Event(ViewEffect.CloseFullScreenPlayer)
    }

    fun onRefreshCurrentWebPage() {
        Timber.d("onRefreshCurrentWebPage")
        _viewEffect.postValue(Event(ViewEffect.RefreshCurrentWebPage))
    }

    fun onOpenSleepTimerSettings() {
        Timber.d("onOpenSleepTimerSettings")
        _viewEffect.postValue(Event(ViewEffect.OpenSleepTimerSettings))
    }

    /**
     * Sealed, so a when over these effects can be exhaustive.
     */
    sealed class ViewEffect {
        data class PlayStation(val stationKey: String) : ViewEffect()
        data class SwitchToWeb(val url: String, val shouldCollapseFullPlayer: Boolean, val shouldWaitForDeepLinkUrl: Boolean = false) : ViewEffect()
        object CloseFullScreenPlayer : ViewEffect()
        object RefreshCurrentWebPage : ViewEffect()
        object OpenSleepTimerSettings : ViewEffect()
    }
}
