/*
 * Sends the app's usage events to a Matomo tracker, and can also fire a plain HTTP GET at any
 * tracking URL. Every Matomo function follows the same path: it calls createDimensionQueue, logs
 * the event through Timber, then builds the event with TrackHelper from a category, an action,
 * usually a name and sometimes a value, and sends it to the given tracker. The Matomo SDK's
 * DimensionQueue holds custom dimensions for the hits that follow, which is why the queue is built
 * before each event is sent. Many functions replace a blank or "-" artist or title with "unknown"
 * before joining them as "artist - title". trackGenericUrl is separate: it is a suspend function,
 * runs the GET on the IO dispatcher and logs any failure instead of throwing.
 */
package de.garmemex.hitradioffh.tracking

import androidx.preference.PreferenceManager

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer

import de.garmemex.hitradioffh.App

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.matomo.sdk.Tracker
import org.matomo.sdk.extra.DimensionQueue
import org.matomo.sdk.extra.TrackHelper

import timber.log.Timber

/**
 * Event categories, passed as the first argument of event(). The action and name slots differ from
 * function to function, so check each function before adding a report filter.
 */
const val EVENT_SET_VOLUME = "set_volume"
const val EVENT_PODCAST = "podcast"
const val EVENT_DIALOG = "dialog"
const val EVENT_NOTIFICATION_SETTINGS = "notification_settings"
const val EVENT_NOTIFICATION_OPEN = "notification_open"
const val EVENT_ONBOARDING = "onboarding"
const val EVENT_NAVTAB = "nav_tab"
const val EVENT_MENU_ITEM = "menu_item"
const val EVENT_WEBRADIO_SWIPE = "webradio_swipe"
const val EVENT_WEBRADIO_SKIP = "webradio_skip"
const val EVENT_WEBRADIO = "webradio"
const val EVENT_WEBRADIO_SHARE = "webradio_share"
const val EVENT_MUSIC_VOTE = "musicvote"
const val EVENT_BOOKMARK = "bookmark"
const val EVENT_BUY = "buy"
const val EVENT_ALARM_SET = "alarm_set"
const val EVENT_ALARM_ALERT = "alarm_alert"
const val EVENT_PODCAST_SHARE = "podcast_share"
const val EVENT_PODCAST_SKIP = "podcast_skip"
const val EVENT_CHROME_CAST = "chromecast"
const val EVENT_CAR = "car"
const val EVENT_SLEEP_TIMER = "sleep_timer"
const val EVENT_CARMODE = "car_mode"
const val EVENT_PREROLL_AUDIO = "preroll_audio"
const val EVENT_PREROLL_DISPLAY = "preroll_display"
const val EVENT_INTERSTITIAL = "interstitial"
const val EVENT_OVERFLOW_MENU_ITEM = "overflow_menu_item"
const val EVENT_PLAYER_ICON = "player_icon"

/**
 * APP is the default value for custom dimension 2, and CAR replaces it wherever a caller passes
 * isAuto = true or the event is car-specific.
 */
const val PLATFORM = "platform"
const val CHROMECAST = "chromecast"
const val CAR = "car"
const val APP = "app"
const val ACTION_BACK = "back"
const val ACTION_FORWARD = "forward"
const val ACTION_START = "start"
const val ACTION_STOP = "stop"
const val ACTION_NEWS = "news"
const val ACTION_TRAFFIC = "traffic"
const val ACTION = "action"
const val LABEL = "label"
const val VALUE = "value"
const val CHANNEL = "channel"

/**
 * 8 * 1000 = 8000 ms, passed to Fuel's timeout in trackGenericUrl.
 */
const val TRACKING_TIMEOUT_GENERIC_URL_IN_MS = 8 * 1000

// Custom dimension 1 holds the login state, dimension 2 the platform
fun createDimensionQueue(matomoTracker: Tracker?, platform: String = APP): DimensionQueue {
    // The queue is tied to the tracker it is given, and a null tracker is passed through
    // unchecked, just as the track functions below pass theirs.
    val queue = DimensionQueue(matomoTracker)

    // Only whether an access_token is stored decides the login state; its content is never read. A
    // missing key gives null and therefore "loggedout".
    when (PreferenceManager.getDefaultSharedPreferences(App.appContext).getString("access_token", null)) {
        null -> {
            Timber.d("Matomo CustomDimension: 1 - loggedout")
            queue.add(1, "loggedout")
        }
        else -> {
            Timber.d("Matomo CustomDimension: 1 - loggedin")
            queue.add(1, "loggedin")
        }
    }

    Timber.d("Matomo CustomDimension: 2 - $platform")
    // The platform default APP applies unless the caller overrides it, for example with CAR from
    // the isAuto branches.
    queue.add(2, platform)

    return queue
}

/**
 * Category webradio, action start, name = channel. trackWebradioStop and trackWebradioEvent below
 * differ only in the action.
 */
fun trackWebradioStart(matomoTracker: Tracker?, channelName: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_WEBRADIO - $ACTION_START - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO, ACTION_START).name(channelName).with(matomoTracker)
}

fun trackWebradioStop(matomoTracker: Tracker?, channelName: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_WEBRADIO - $ACTION_STOP - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO, ACTION_STOP).name(channelName).with(matomoTracker)
}

/**
 * Lets callers send any action under the webradio category, for example a value such as
 * ACTION_NEWS or ACTION_TRAFFIC.
 */
fun trackWebradioEvent(matomoTracker: Tracker?, action: String, channelName: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_WEBRADIO - $action - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO, action).name(channelName).with(matomoTracker)
}

/**
 * The channel goes into the action slot and the time string into the name slot, the reverse of
 * most webradio events. For example, ("Channel", "1800") sends sleep_timer / Channel / 1800.
 */
fun trackSleepTimer(matomoTracker: Tracker?, channelName: String, timeInSeconds: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_SLEEP_TIMER - $channelName - $timeInSeconds")
    TrackHelper.track().event(EVENT_SLEEP_TIMER, channelName).name(timeInSeconds).with(matomoTracker)
}

/**
 * isAuto only switches dimension 2 to CAR. type must be exactly "audio" or "display"
 * (case-sensitive): any other value still builds the dimension queue but sends no event.
 */
fun trackPreroll(matomoTracker: Tracker?, type: String, channelName: String, spotName: String, isAuto: Boolean = false) {
    if (isAuto)
        createDimensionQueue(matomoTracker, CAR)
    else
        createDimensionQueue(matomoTracker)

    if (type == "audio") {
        Timber.d("Matomo Event: $EVENT_PREROLL_AUDIO - $channelName - $spotName")
        TrackHelper.track().event(EVENT_PREROLL_AUDIO, channelName).name(spotName).with(matomoTracker)
    }

    if (type == "display") {
        Timber.d("Matomo Event: $EVENT_PREROLL_DISPLAY - $channelName - $spotName")
        TrackHelper.track().event(EVENT_PREROLL_DISPLAY, channelName).name(spotName).with(matomoTracker)
    }
}

fun trackWebradioPlayerFullsize(matomoTracker: Tracker?, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_WEBRADIO - player-fullsize - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO, "player-fullsize").name(channelName).with(matomoTracker)
}

fun trackWebradioPlayerMini(matomoTracker: Tracker?, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_WEBRADIO - player-mini - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO, "player-mini").name(channelName).with(matomoTracker)
}

/**
 * Blank or "-" values become "unknown" before the name is built. For example, artist "" and title
 * "Song" give the name "unknown - Song", and artist "-" and title "-" give "unknown - unknown".
 */
fun trackBookmark(matomoTracker: Tracker?, action: String, channelName: String, artistName: String, songTitle: String, isAuto: Boolean) {
    var titleLocal = songTitle
    var artistLocal = artistName

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }

    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }

    // Dimension 2 is CAR when the bookmark comes from the car side, otherwise the default APP.
    if (isAuto)
        createDimensionQueue(matomoTracker, CAR)
    else
        createDimensionQueue(matomoTracker)

    Timber.d("Matomo Event: $EVENT_BOOKMARK - $action - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_BOOKMARK, action).name("$artistLocal - $titleLocal").with(matomoTracker)
}

fun trackPlayerIcon(matomoTracker: Tracker?, icon: String, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_PLAYER_ICON - $icon - $channelName")
    TrackHelper.track().event(EVENT_PLAYER_ICON, icon).name(channelName).with(matomoTracker)
}

fun trackOverflowMenuItem(matomoTracker: Tracker?, label: String, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_OVERFLOW_MENU_ITEM - $label - $channelName")
    TrackHelper.track().event(EVENT_OVERFLOW_MENU_ITEM, label).name(channelName).with(matomoTracker)
}

/**
 * The action is taken from direction.actionName, so the exact string sent depends on that
 * property. Skip below uses the same scheme under its own category.
 */
fun trackWebradioSwipe(matomoTracker: Tracker?, direction: Direction, channelName: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_WEBRADIO_SWIPE - ${direction.actionName} - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO_SWIPE, direction.actionName).name(channelName).with(matomoTracker)
}

fun trackWebradioSkip(matomoTracker: Tracker?, direction: Direction, channelName: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_WEBRADIO_SKIP - ${direction.actionName} - $channelName")
    TrackHelper.track().event(EVENT_WEBRADIO_SKIP, direction.actionName).name(channelName).with(matomoTracker)
}

/**
 * type defaults to "song", so named arguments are needed to leave it out. The channel is
 * normalised only when blank; unlike artist and title, "-" is kept as a channel name.
 */
fun trackWebradioMusicVote(matomoTracker: Tracker?, type: String = "song", channelName: String, artistName: String, songTitle: String, votingAction: String, isAuto: Boolean) {
    var artistLocal = artistName
    var titleLocal = songTitle
    var channelLocal = channelName

    if (channelLocal.isBlank()) {
        channelLocal = "unknown"
    }

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }

    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }

    // "song" and "nomusic" build the same "type|artist - title" format. "notplaying" sends only
    // the channel, and any other type sends the type with an empty tail. For example, type
    // "notplaying" with channel "" gives "notplaying|unknown", and type "ad" gives "ad|".
    val name: String = when (type) {
        "song" -> {
            "$type|$artistLocal - $titleLocal"
        }
        "nomusic" -> {
            "${type}|${artistLocal} - $titleLocal"
        }
        "notplaying" -> {
            "${type}|${channelLocal}"
        }
        else -> {
            "${type}|"
        }
    }

    // Dimension 2 follows isAuto, as in trackBookmark, and is set before the vote event is sent.
    if (isAuto)
        createDimensionQueue(matomoTracker, CAR)
    else
        createDimensionQueue(matomoTracker)

    Timber.d("Matomo Event: $EVENT_MUSIC_VOTE - $votingAction - $name")
    TrackHelper.track().event(EVENT_MUSIC_VOTE, votingAction).name(name).with(matomoTracker)
}

/**
 * The store name is the action and "artist - title" the name. Here the dimension queue is built
 * before normalising, which is harmless because normalising only changes locals.
 */
fun trackBuy(matomoTracker: Tracker?, store: String, channelName: String, artistName: String, songTitle: String) {
    var titleLocal = songTitle
    var artistLocal = artistName

    createDimensionQueue(matomoTracker)

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }

    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }

    Timber.d("Matomo Event: $EVENT_BUY - $store - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_BUY, store).name("$artistLocal - $titleLocal").with(matomoTracker)
}

/**
 * Same pattern as trackBuy, with the share target as the action.
 */
fun trackWebradioShare(matomoTracker: Tracker?, target: String, channelName: String, artistName: String, songTitle: String) {
    var titleLocal = songTitle
    var artistLocal = artistName

    createDimensionQueue(matomoTracker)

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }

    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }

    Timber.d("Matomo Event: $EVENT_WEBRADIO_SHARE - $target - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_WEBRADIO_SHARE, target).name("$artistLocal - $titleLocal").with(matomoTracker)
}

/**
 * The action is fixed as "App-Start" or, in the next function, "In-App". The zone goes into the
 * name but is left out of the log line.
 */
fun trackInterstitialAppStart(matomoTracker: Tracker?, zone: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_INTERSTITIAL - App-Start")
    TrackHelper.track().event(EVENT_INTERSTITIAL, "App-Start").name(zone).with(matomoTracker)
}

fun trackInterstitialInApp(matomoTracker: Tracker?, zone: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_INTERSTITIAL - In-App")
    TrackHelper.track().event(EVENT_INTERSTITIAL, "In-App").name(zone).with(matomoTracker)
}

/**
 * The channel is the action and the "hhMM" string the name. trackAlarmAlert below uses the same
 * layout under alarm_alert.
 */
fun trackAlarmSet(matomoTracker: Tracker?, hhMM: String, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_ALARM_SET - $channelName - $hhMM")
    TrackHelper.track().event(EVENT_ALARM_SET, channelName).name(hhMM).with(matomoTracker)
}

fun trackAlarmAlert(matomoTracker: Tracker?, hhMM: String, channelName: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_ALARM_ALERT - $channelName - $hhMM")
    TrackHelper.track().event(EVENT_ALARM_ALERT, channelName).name(hhMM).with(matomoTracker)
}

/**
 * Both dialog events share the category dialog and action "Energiespar-Einstellungen", and differ
 * only in the fixed name that records the button chosen.
 */
fun trackEnergySavingNotNow(matomoTracker: Tracker?) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_DIALOG - Energiespar-Einstellungen - Jetzt nicht")
    TrackHelper.track().event(EVENT_DIALOG, "Energiespar-Einstellungen").name("Jetzt nicht").with(matomoTracker)
}

fun trackEnergySavingSettings(matomoTracker: Tracker?) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_DIALOG - Energiespar-Einstellungen - Einstellungen")
    TrackHelper.track().event(EVENT_DIALOG, "Energiespar-Einstellungen").name("Einstellungen").with(matomoTracker)
}

/**
 * Matomo event values are floats, so the Int volume is converted. For example, volume 70 sends
 * value 70.0 with name "artist - title" under action = channel.
 */
fun trackSetVolume(matomoTracker: Tracker?, channelName: String, artistName: String, songTitle: String, volume: Int, isAuto: Boolean) {
    var titleLocal = songTitle
    var artistLocal = artistName

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }

    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }

    if (isAuto)
        createDimensionQueue(matomoTracker, CAR)
    else
        createDimensionQueue(matomoTracker)

    Timber.d("Matomo Event: $EVENT_SET_VOLUME - $channelName - $artistLocal - $titleLocal - ${volume.toFloat()}")
    TrackHelper.track().event(EVENT_SET_VOLUME, channelName).name("$artistLocal - $titleLocal").value(volume.toFloat())
        .with(matomoTracker)
}

/**
 * Menu items and tab bar items (next function) both use the fixed action "tap" and differ in
 * category. Only menu items accept a platform.
 */
fun trackMenuItem(matomoTracker: Tracker?, menuItem: String, platform: String = APP) {
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_MENU_ITEM - tap - $menuItem")
    TrackHelper.track().event(EVENT_MENU_ITEM, "tap").name(menuItem).with(matomoTracker)
}

fun trackTabBar(matomoTracker: Tracker?, tabItem: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_NAVTAB - tap - $tabItem")
    TrackHelper.track().event(EVENT_NAVTAB, "tap").name(tabItem).with(matomoTracker)
}

/**
 * The value is optional: null sends the event without one, otherwise the Int is sent as a float.
 * For example, 3 becomes 3.0.
 */
fun trackOnboarding(matomoTracker: Tracker?, label: String, action: String, value: Int?) {
    createDimensionQueue(matomoTracker)

    if (value != null) {
        Timber.d("Matomo Event: $EVENT_ONBOARDING - $action - $label - ${value.toFloat()}")
        TrackHelper.track().event(EVENT_ONBOARDING, action).name(label).value(value.toFloat())
            .with(matomoTracker)
    } else {
        Timber.d("Matomo Event: $EVENT_ONBOARDING - $action - $label")
        TrackHelper.track().event(EVENT_ONBOARDING, action).name(label).with(matomoTracker)
    }
}

/**
 * Both notification functions put the payload channel in the action and the payload title in the
 * name, under different categories.
 */
fun trackNotificationOpened(matomoTracker: Tracker?, channelPayload: String, titlePayload: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_NOTIFICATION_OPEN - $channelPayload - $titlePayload")
    TrackHelper.track().event(EVENT_NOTIFICATION_OPEN, channelPayload).name(titlePayload).with(matomoTracker)
}

fun trackNotificationSettingsOpened(matomoTracker: Tracker?, channelPayload: String, titlePayload: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_NOTIFICATION_SETTINGS - $channelPayload - $titlePayload")
    TrackHelper.track().event(EVENT_NOTIFICATION_SETTINGS, channelPayload).name(titlePayload).with(matomoTracker)
}

/**
 * Normalises like the song functions and also lets callers pick the platform for dimension 2.
 */
fun trackPodcast(matomoTracker: Tracker?, action: String, artist: String, title: String, platform: String = APP) {
    var artistLocal = artist
    var titleLocal = title

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }
    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_PODCAST - $action - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_PODCAST, action).name("$artistLocal - $titleLocal").with(matomoTracker)
}

/**
 * Identical to trackPodcast except for the category podcast_skip.
 */
fun trackPodcastSkip(matomoTracker: Tracker?, action: String, artist: String, title: String, platform: String = APP) {
    var artistLocal = artist
    var titleLocal = title

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }
    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }
    createDimensionQueue(matomoTracker, platform)
    Timber.d("Matomo Event: $EVENT_PODCAST_SKIP - $action - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_PODCAST_SKIP, action).name("$artistLocal - $titleLocal").with(matomoTracker)
}

/**
 * The raw inputs are logged before normalising, so this first log line can show blank or "-"
 * values that are then sent as "unknown".
 */
fun trackPodcastShare(matomoTracker: Tracker?, action: String, artist: String, title: String) {
    var artistLocal = artist
    var titleLocal = title

    Timber.d("trackPodcastSkip: action $action artist $artist title $title")

    if (titleLocal.isBlank() || titleLocal == "-") {
        titleLocal = "unknown"
    }
    if (artistLocal.isBlank() || artistLocal == "-") {
        artistLocal = "unknown"
    }
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_PODCAST_SHARE - $action - $artistLocal - $titleLocal")
    TrackHelper.track().event(EVENT_PODCAST_SHARE, action).name("$artistLocal - $titleLocal").with(matomoTracker)
}

/**
 * Only category and action are sent; no name is set.
 */
fun trackChromeCast(matomoTracker: Tracker?, action: String) {
    createDimensionQueue(matomoTracker)
    Timber.d("Matomo Event: $EVENT_CHROME_CAST - $action")
    TrackHelper.track().event(EVENT_CHROME_CAST, action).with(matomoTracker)
}

/**
 * Car connection events always set dimension 2 to CAR, whatever the caller's context.
 */
fun trackAutoConnect(matomoTracker: Tracker?) {
    createDimensionQueue(matomoTracker, CAR)
    Timber.d("Matomo Event: $EVENT_CAR - connect")
    TrackHelper.track().event(EVENT_CAR, "connect").with(matomoTracker)
}

fun trackAutoDisconnect(matomoTracker: Tracker?) {
    createDimensionQueue(matomoTracker, CAR)
    Timber.d("Matomo Event: $EVENT_CAR - disconnect")
    TrackHelper.track().event(EVENT_CAR, "disconnect").with(matomoTracker)
}

/**
 * channelName defaults to "", and that empty string is still passed to name().
 */
fun trackCarMode(matomoTracker: Tracker?, action: String, channelName: String = "") {
    createDimensionQueue(matomoTracker, CAR)
    Timber.d("Matomo Event: $EVENT_CARMODE - $action - $channelName")
    TrackHelper.track().event(EVENT_CARMODE, action).name(channelName).with(matomoTracker)
}

/**
 * Results are only logged: callers receive neither the response nor any error. The timeout is set
 * on the request before it is run.
 */
suspend fun trackGenericUrl(url: String) {
    Timber.d("trackGenericUrl: $url")
    try {
        val request = Fuel.get(url).timeout(TRACKING_TIMEOUT_GENERIC_URL_IN_MS)
        // Fuel's blocking work runs on Dispatchers.IO, so this is safe to call from a main-thread
        // coroutine. The triple is request, response, result, and only the response is kept.
        val (_, response, _) = withContext(Dispatchers.IO) {
            request.awaitResponseResult(StringDeserializer())
        }
        Timber.d("trackGenericUrl: response status code ${response.statusCode}")
    } catch (ex: Throwable) {
        Timber.e(ex, "trackGenericUrl: $url")
    }
}
