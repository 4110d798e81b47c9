/*
 * Connects the main host screen to the menu, login, deep-link, media-queue and cast layers.
 * viewState() merges menu items and the login response into one ViewState for the screen. One-off
 * navigation commands go out through the single _viewEffect LiveData, mostly as web-view switches
 * built from URLs that the menu repository looks up by key inside viewModelScope coroutines.
 * Incoming app links are sent to the rewriter API and become a web view, a station to play or the
 * launch page. Playback, queue and sleep-timer calls go straight to the media queue repository,
 * and cast calls reach the cast manager only while it reports a connection.
 */
package de.garmemex.hitradioffh.main

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.StationsUpdate
import de.garmemex.hitradioffh.chromecast.isConnected
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.chromecast.PlayerState
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.menu.api.MenuItem
import de.garmemex.hitradioffh.menu.repository.MenuRepository
import de.garmemex.hitradioffh.misc.Event
import de.garmemex.hitradioffh.player.PlayerFragment

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Apart from the effect stream, this ViewModel keeps no state of its own; it reads from and writes
 * to the injected repositories and the cast manager.
 */
class MainHostViewModel(
    private val menuRepository: MenuRepository,
    private val loginRepository: LoginRepository,
    private val deeplinkingRewriterApi: DeeplinkingRewriterApi,
    private val mediaQueueRepository: MediaQueueRepository,
    private val chromeCastManager: ChromeCastManager
) : ViewModel() {

    /**
     * Holds one pending command at a time, so a new command replaces the previous one. If no
     * observer is active while two are set back to back, only the later one is seen. Each post
     * wraps the command in a new Event object, even when its content repeats.
     */
    private val _viewEffect = MutableLiveData<Event<ViewEffect>>()
    val viewEffect: LiveData<Event<ViewEffect>> get() = _viewEffect

    /**
     * These getters ask the repository on every access instead of caching the LiveData in this
     * ViewModel.
     */
    val podcastPastMilliseconds: LiveData<Int>
        get() = mediaQueueRepository.getPodcastPastMillisecondsAsLiveData()
    val videoPastMilliseconds: LiveData<Int>
        get() = mediaQueueRepository.getVideoPastMillisecondsAsLiveData()
    val sleepTimerSeconds: LiveData<Int>
        get() = mediaQueueRepository.getSleepTimerSecondsAsLiveData()

    val stationsUpdate: LiveData<StationsUpdate>
        get() = mediaQueueRepository.stationsUpdate

    fun viewState(): LiveData<ViewState> {
        // The fetched response is only logged here; the screen gets login data through
        // loginRepository.liveData below, not from this value.
        viewModelScope.launch {
            val loginResponse = loginRepository.get()
            Timber.d("viewState/LoginResponse: $loginResponse")
        }

        val liveDataMenuItems = menuRepository.get()
        val liveDataLoginResponse = loginRepository.liveData

        // Each call builds a new mediator, so calling viewState() twice gives two independent
        // streams with their own sources. Whichever source emits, the whole ViewState is rebuilt
        // from the current values of both.
        val mediatorDataGeneral = MediatorLiveData<ViewState>()
        mediatorDataGeneral.addSource(liveDataMenuItems) {
            mediatorDataGeneral.value = combineLatestData(liveDataMenuItems, liveDataLoginResponse)
        }
        mediatorDataGeneral.addSource(liveDataLoginResponse) {
            mediatorDataGeneral.value = combineLatestData(liveDataMenuItems, liveDataLoginResponse)
        }
        // Init is posted on every call, before the caller has had a chance to observe the returned
        // mediator.
        _viewEffect.value = Event(ViewEffect.Init)
        return mediatorDataGeneral
    }

    /**
     * Each field of the result stays null until its source has emitted. For example, if menu items
     * arrive first, the ViewState holds the list and a null login response until the login
     * LiveData emits. Internal visibility lets module code call it with any pair of LiveData.
     */
    internal fun combineLatestData(
        menuItemsLiveData: LiveData<out List<MenuItem>?>,
        loginResponseLiveData: LiveData<out LoginResponse?>
    ): ViewState {

        // Read the most recent values of both sources.
        val menuItems = menuItemsLiveData.value
        val loginResponse = loginResponseLiveData.value

        return ViewState(menuItems, loginResponse)
    }

    fun onMenuItemTapped(menuItem: MenuItem) {
        Timber.d("onMenuItemTapped: menuItem url ${menuItem.url} label ${menuItem.label} screen ${menuItem.screen}")

        // The branch order sets priority: any URL starting with "http" (so https too) opens the
        // web view even when screen is also set, and screen is checked only otherwise. An item
        // that matches no branch posts nothing.
        if (menuItem.url?.startsWith("http") == true) {
            _viewEffect.value = Event(
                ViewEffect.SwitchToWebView(
                    url = menuItem.url!!,
                    menuItemForTracking = menuItem.label,
                    shouldCollapseFullPlayer = true
                )
            )
        } else if (menuItem.screen == "alert") {
            _viewEffect.value = Event(ViewEffect.SwitchToAlarms(menuItem.label))
        } else if (menuItem.screen == "settingsprivacy") {
            _viewEffect.value = Event(ViewEffect.SwitchToPreferencesPrivacy(menuItem.label))
        }
    }


    /**
     * The key handlers here share one pattern: look up a URL by menu key in a coroutine, then post
     * a web-view effect with a fixed tracking label, or only log when the key has no URL.
     */
    fun onLoginTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("login")
            if (url != null) {
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        url = url,
                        menuItemForTracking = "Login",
                        shouldCollapseFullPlayer = true
                    )
                )
            } else {
                Timber.d("onLoginTapped: missing url for login")
            }
        }

    }

    fun onRegisterTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("signup")
            if (url != null) {
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        url = url,
                        menuItemForTracking = "Registrieren",
                        shouldCollapseFullPlayer = true
                    )
                )
            } else {
                Timber.d("onLoginTapped: missing url for signup")
            }
        }
    }

    /**
     * The tracking label depends on isLoggedIn, so the same profile URL is reported under two
     * different names.
     */
    fun onProfileTapped(isLoggedIn: Boolean) {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("profile")
            if (url != null) {
                val avatarTrackingName = if (isLoggedIn) "Avatar" else "Avatar-loggedout"
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        url = url,
                        menuItemForTracking = avatarTrackingName,
                        shouldCollapseFullPlayer = true
                    )
                )
            } else {
                Timber.d("onLoginTapped: missing url for profile")
            }
        }
    }

    /**
     * This only stores the flag on the repository and has no other effect here.
     */
    fun setWebRadioWasPlaying(wasPlaying: Boolean) {
        mediaQueueRepository.webRadioWasPlaying = wasPlaying
    }

    fun onWebPushSettings() {
        viewModelScope.launch {
            // Unlike the other handlers, a missing key still opens the notification preferences,
            // with an empty string passed in place of null.
            val url = menuRepository.getUrlForMenuKey("pushsettings") ?: ""
            _viewEffect.value = Event(
                ViewEffect.SwitchToPreferencesNotifications(
                    url = url,
                    shouldCollapseFullPlayer = true
                )
            )
        }
    }

    /**
     * Follows the same lookup-and-post pattern under the "gamification" key, with the tracking
     * label chosen by login state.
     */
    fun onScoreTapped(isLoggedIn: Boolean) {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("gamification")
            if (url != null) {
                val scoreTrackingName = if (isLoggedIn) "Score" else "Score-loggedout"
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        url = url,
                        menuItemForTracking = scoreTrackingName,
                        shouldCollapseFullPlayer = true
                    )
                )
            } else {
                Timber.d("onGamificationTapped: missing url for profile")
            }
        }
    }

    fun onLoginSettingsTapped() {
        viewModelScope.launch {
            val url = menuRepository.getUrlForMenuKey("loginsettings")
            if (url != null) {
                _viewEffect.value = Event(
                    ViewEffect.SwitchToWebView(
                        url = url,
                        menuItemForTracking = "Login-Settings",
                        shouldCollapseFullPlayer = true
                    )
                )
            } else {
                Timber.d("onLoginSettingsTapped: missing url")
            }
        }
    }

    /**
     * The rewriter response is checked in order: a non-blank url wins, then a non-blank
     * stationKey, and otherwise nothing matched. When isFromOnNewIntent is true, every launch-page
     * effect is skipped, so the screen changes only if a web page or a station is chosen.
     */
    fun onAppLinkReceived(url: String, isFromOnNewIntent: Boolean) {
        Timber.d("WebViewURL - onAppLinkReceived :: $url")
        viewModelScope.launch {
            try {
                val apiResponse = deeplinkingRewriterApi.convertUrl(url)
                Timber.d("onAppLinkReceived: apiResponse=$apiResponse")

                // isNullOrBlank returns true for a null receiver, so a null apiResponse falls
                // through to the final else branch.
                if (apiResponse?.url.isNullOrBlank().not()) {
                    Timber.d("WebViewURL - onAppLinkReceived: deeplinkingRewriterApi webUrl ${apiResponse?.url}")
                    _viewEffect.value = Event(
                        ViewEffect.SwitchToWebView(
                            url = apiResponse?.url!!,
                            menuItemForTracking = null,
                            shouldCollapseFullPlayer = true
                        )
                    )
                } else if (apiResponse?.stationKey.isNullOrBlank().not()) {
                    Timber.d("onAppLinkReceived: applink call station key ${apiResponse?.stationKey}")
                    if(isFromOnNewIntent.not()) {
                        Timber.d("WebViewURL - onAppLinkReceived:: Open App HomePage & Play Station ${apiResponse?.stationKey}")
                        // Two effects are set in a row here: the launch page first, then the
                        // station. An active observer receives both in that order, while an
                        // inactive one keeps only the station command.
                        _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                    }
                    // isFromOnNewIntent is passed on so the receiver can tell a fresh start from a
                    // link that arrived while the app was running.
                    _viewEffect.value = Event(ViewEffect.SwitchToPlayStation(apiResponse?.stationKey!!, isFromOnNewIntent))
                } else {
                    if(isFromOnNewIntent.not()) {
                        Timber.d("WebViewURL - onAppLinkReceived:: No DeepLink URL Data -> Open App HomePage")
                        _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                if(isFromOnNewIntent.not()) {
                    Timber.d("WebViewURL - onAppLinkReceived:: DeepLink URL API Error -> Open App HomePage")
                    _viewEffect.value = Event(ViewEffect.SwitchToAppLaunchUrl)
                }
            }
        }
    }

    /**
     * The car-mode flag is passed through unchanged.
     */
    fun clearAutoPlaylistMode(isCarMode: Boolean) = mediaQueueRepository.clearAutoPlaylistMode(isCarMode)

    fun setPlayerEventListener(playerEventListener: PlayerFragment.PlayerEventListener) {
        mediaQueueRepository.setPlayerEventListener(playerEventListener)
    }

    fun removePlayerEventListener() = mediaQueueRepository.removePlayerEventListener()

    fun onPlayerStartEvent() = mediaQueueRepository.onPlayerStartEvent()

    fun onPlayerStopEvent() = mediaQueueRepository.onPlayerStopEvent()

    fun onPlayerScrubEvent() = mediaQueueRepository.onPlayerScrubEvent()

    fun onPlayerSkipForwardEvent() = mediaQueueRepository.onPlayerSkipForwardEvent()

    fun onPlayerSkipBackwardEvent() = mediaQueueRepository.onPlayerSkipBackwardEvent()

    /**
     * A stop is sent only when the cast player reports PLAYING and the cast state is connected.
     * Both values are read once, at call time, before the coroutine starts.
     */
    fun stopChromeCastMedia() {
        if (chromeCastManager.playerState.value?.state == PlayerState.PLAYING &&
            chromeCastManager.chromeCastState.value.isConnected()
        ) {
            viewModelScope.launch {
                chromeCastManager.stopChromeCastStream()
            }
        }
    }

    /**
     * Calls made while disconnected are dropped silently, not queued.
     */
    fun seekToCast(position: Long) {
        if (chromeCastManager.chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.seekToCast(position)
            }
        }
    }

    fun messageToCastDevice(message: String) {
        if (chromeCastManager.chromeCastState.value.isConnected()) {
            viewModelScope.launch {
                chromeCastManager.sendMessageToCast(message)
            }
        }
    }

    /**
     * The queue-edit methods below pass indices through unchanged and do no range checking here.
     */
    fun onPodcastAppend(podcast: Podcast, index: Int) {
        mediaQueueRepository.insertPodcast(podcast, index)
    }

    fun onPodcastPlaylist(podcasts: List<Podcast>, clearPodcast: Boolean = true) {
        mediaQueueRepository.setPodcasts(podcasts, clearPodcast)
    }

    fun onPlayerUpdate(podcast: Podcast, index: Int) {
        mediaQueueRepository.updatePodcast(podcast, index)
    }

    fun onPlayerMove(fromIndex: Int, toIndex: Int) {
        mediaQueueRepository.movePodcast(fromIndex, toIndex)
    }

    fun onPlayerDelete(index: Int) {
        mediaQueueRepository.deletePodcast(index)
    }

    /**
     * cleanUpIndex defaults to -1 and is forwarded as is.
     */
    fun onPlayerDeleteWithType(type: AutoModeLabel, cleanUpIndex: Int = -1) =
        mediaQueueRepository.deletePodcasts(type, cleanUpIndex)


    val podcastMode: Boolean
        get() = mediaQueueRepository.isPodcastMode

    fun onPlayerPlayElement(index: Int, playbackPosition: Double) {
        mediaQueueRepository.playPodcast(index, playbackPosition)
    }

    fun onLeavePodcastMode() = mediaQueueRepository.leavePodcastMode()

    fun setUserInteractionOccurred(isInteracted: Boolean) {
        mediaQueueRepository.isUserInteracted = isInteracted
    }

    fun onLeaveVideoMode(){
        mediaQueueRepository.leaveVideoMode()
    }

    fun onClearPodcastMode() = mediaQueueRepository.clearPodcasts()

    /**
     * The position is given in seconds as a Double, while the progress LiveData above report whole
     * milliseconds as Int.
     */
    fun updatePodcastPosition(seconds: Double) {
        Timber.d("updatePodcastPosition $seconds")
        mediaQueueRepository.updateCurrentPodcastPlaybackPosition(seconds)
    }

    /**
     * pos defaults to -1 and is forwarded unchanged. The send runs in viewModelScope, so its
     * coroutine is cancelled when the ViewModel is cleared.
     */
    fun onSendDataToFfhApi(pos: Int = -1) {
        Timber.d("sendDataToFfhApi -> tracking/audio.json :: $pos")

        viewModelScope.launch {
            mediaQueueRepository.sendDataToFfhApi(pos)
        }
    }
}
