/*
 * Bridges calls from the page loaded in the WebView to native app features: playback and playlist
 * control, casting, media capture and upload, login tokens, consent data, tab and drawer UI, push
 * topics and app settings. Page script calls each method with a promise id and a JSON parameter
 * string. The method parses the parameters and hands the work to a callback interface, the default
 * SharedPreferences, WorkManager, Firebase messaging or the upload service. It then settles the
 * page's promise by loading a javascript: URL that calls webapps.android.resolvePromise with that
 * id and an optional result. Some methods only pass the promise id on, and the callback settles it
 * later. Setter and getter methods share preference keys, so values written by one are read back
 * by its partner.
 */
package de.garmemex.hitradioffh.player

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.beust.klaxon.JsonObject
import com.beust.klaxon.Klaxon
import com.beust.klaxon.json
import com.consentmanager.sdk.CMPConsentTool
import com.google.firebase.messaging.FirebaseMessaging

import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.menu.repository.LoginWorker
import de.garmemex.hitradioffh.menu.repository.LogoutWorker
import de.garmemex.hitradioffh.misc.getUploadNotificationConfigForAudioUpload
import de.garmemex.hitradioffh.misc.getUploadNotificationConfigForImageUpload
import de.garmemex.hitradioffh.misc.getUploadNotificationConfigForVideoUpload
import de.garmemex.hitradioffh.utils.createPodcastFromJson

import kotlin.math.roundToInt

import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest

import org.json.JSONObject

import timber.log.Timber

/**
 * Native behaviour is owned by the callback interfaces passed in here; this class only parses
 * input and routes it. The webView is both where calls come from and where promise resolutions are
 * sent back. Page script can reach the annotated methods only after this instance is added to that
 * WebView as a JavaScript interface.
 */
class WebViewJavaScriptApi(private val context: Context,
                           private val webView: WebView,
                           private val webViewCallback: WebViewCallback,
                           private val autoModeCallback: AutoModeCallback,
                           private val audioRecordingCallback: AudioRecordingCallback,
                           private val playerCallback: PlayerCallback,
                           private val alarmClockCallback: AlarmClockCallback,
                           private val pictureCaptureCallback: PictureCaptureCallback,
                           private val videoCaptureCallback: VideoCaptureCallback,
                           private val chromeCastCallBack: ChromeCastCallBack,
                           private val tabMenuCallback: TabMenuCallback,
                           private val miscCallbacks: MiscCallbacks,
) {

    /**
     * Unlike the other bridge methods, this one returns its value directly instead of resolving a
     * promise. The inset is rounded to whole pixels and given a CSS unit, so an inset of 23.6
     * becomes "24px".
     */
    @JavascriptInterface
    fun getSafeAreaInsetTop() : String{
        Timber.d("Notch - getSafeAreaInsetTop")
        return "${miscCallbacks.getSafeAreaInsetTop().roundToInt()}px"
    }

    /**
     * optString yields an empty string when "url" is missing, so both a missing and a blank url
     * skip the callback. The promise is still resolved in either case.
     */
    @JavascriptInterface
    fun setCurrentUrl(promiseId: String, paramsJson: String) {
        Timber.d("setCurrentUrl :: $paramsJson")
        val json = JSONObject(paramsJson)
        val currentUrl = json.optString("url")
        if(currentUrl.isNotBlank()) {
            webViewCallback.setCurrentUrl(currentUrl)
        }

        // The promise id is placed between double quotes without escaping, so it must not contain
        // a quote or backslash or the generated script breaks. The same format is used by every
        // method below.
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        // Bridge methods run on a background thread, and WebView calls such as loadUrl must happen
        // on the UI thread. The resolution is therefore queued to the WebView's thread and runs
        // after this method returns.
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * The parameters are ignored. The promise resolves as soon as showCarMode returns, whether or
     * not the mode switch is still in progress.
     */
    @JavascriptInterface
    fun showCarMode(promiseId: String, paramsJson: String) {
        Timber.d("showCarMode :: $paramsJson")
        autoModeCallback.showCarMode()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Like startProgressIndicator below, this calls the callback directly on the bridge thread and
     * then queues the resolution.
     */
    @JavascriptInterface
    fun stopProgressIndicator(promiseId: String, paramsJson: String) {
        Timber.d("stopProgressIndicator")
        webViewCallback.stopProgressIndicator()
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun startProgressIndicator(promiseId: String, paramsJson: String) {
        Timber.d("startProgressIndicator")
        webViewCallback.startProgressIndicator()
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * No resolution is queued here. The callback receives the promise id and must settle it with
     * the player state itself, or the page's promise stays pending.
     */
    @JavascriptInterface
    fun playerGetStatus(promiseId: String, paramsJson: String) {
        Timber.d("playerGetStatus")
        playerCallback.getState(promiseId)
    }

    /**
     * As with playerGetStatus, the cast callback settles the promise itself.
     */
    @JavascriptInterface
    fun getChromecastStatus(promiseId: String, paramsJson: String) {
        Timber.d("getChromeCastStatus")
        chromeCastCallBack.getChromecastStatus(promiseId)
    }

    /**
     * The whole parsed parameter object is passed on unchanged, so the callback decides which
     * fields it needs. Malformed JSON throws before the callback runs, and no resolution is
     * queued.
     */
    @JavascriptInterface
    fun playChromecast(promiseId: String, paramsJson: String) {
        Timber.d("playChromecast$paramsJson")
        val json = JSONObject(paramsJson)
        chromeCastCallBack.playChromeCast(json)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * The page-side name differs from the callback's name. The promise id is passed on, and the
     * alarm clock callback settles it.
     */
    @JavascriptInterface
    fun getAlerts(promiseId: String, paramsJson: String) {
        Timber.d("getAlarmClocks")
        alarmClockCallback.getAlarmClocks(promiseId)
    }

    /**
     * Picture, video and audio recording methods below all pass only the promise id. Their
     * callbacks settle it once their own work is done.
     */
    @JavascriptInterface
    fun choosePicture(promiseId: String, paramsJson: String) {
        Timber.d("choosePicture")
        pictureCaptureCallback.choosePicture(promiseId)
    }

    @JavascriptInterface
    fun removePicture(promiseId: String, paramsJson: String) {
        Timber.d("removePicture")
        pictureCaptureCallback.removePicture(promiseId)
    }

    @JavascriptInterface
    fun chooseVideo(promiseId: String, paramsJson: String) {
        Timber.d("chooseVideo")
        videoCaptureCallback.chooseVideo(promiseId)
    }

    @JavascriptInterface
    fun removeVideo(promiseId: String, paramsJson: String) {
        Timber.d("removeVideo")
        videoCaptureCallback.removeVideo(promiseId)
    }

    @JavascriptInterface
    fun startAudioRecording(promiseId: String, paramsJson: String) {
        Timber.d("startAudioRecording")
        audioRecordingCallback.startAudioRecording(promiseId)
    }

    @JavascriptInterface
    fun stopAudioRecording(promiseId: String, paramsJson: String) {
        Timber.d("stopAudioRecording")
        audioRecordingCallback.stopAudioRecording(promiseId)
    }

    @JavascriptInterface
    fun removeAudioRecording(promiseId: String, paramsJson: String) {
        Timber.d("removeAudioRecording")
        audioRecordingCallback.removeAudioRecording(promiseId)
    }

    /**
     * A non-blank "webradio" picks a station, and anything else resumes playback. For example,
     * {"webradio":"x"} calls playStation("x"), while {} or {"webradio":""} calls playerPlay().
     */
    @JavascriptInterface
    fun playerPlay(promiseId: String, paramsJson: String) {
        Timber.d("playerPlay :: $paramsJson")
        val json = JSONObject(paramsJson)
        val webradio = json.optString("webradio")
        if(webradio.isNotBlank()) {
            playerCallback.playStation(webradio)
        } else {
            playerCallback.playerPlay()
        }
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * "index" is required, and getInt throws when it is missing, so nothing is played or resolved.
     * "playbackPosition" falls back to 0.0, so {"index":2} calls playerPlayElement(2, 0.0).
     */
    @JavascriptInterface
    fun playerPlayElement(promiseId: String, paramsJson: String) {
        Timber.d("playerPlayElement :: $paramsJson")
        val json = JSONObject(paramsJson)
        val index = json.getInt("index")
        val playbackPosition = json.optDouble("playbackPosition", 0.0)
        playerCallback.playerPlayElement(index, playbackPosition)
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerStop(promiseId: String, paramsJson: String) {
        Timber.d("playerStop")
        playerCallback.stop()
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerSkip(promiseId: String, paramsJson: String) {
        Timber.d("playerSkip")
        val json = JSONObject(paramsJson)
        val direction = json.getString("direction")

        Timber.d("playerSkip: '$direction'")
        // Only the exact string "forward" skips ahead. Any other value, such as "backward",
        // "Forward" or "", skips backward. A missing "direction" throws in getString before any
        // skip.
        if(direction == "forward") {
            Timber.d("playerSkip: calling skipForward")
            // The skip is queued to the UI thread before the resolution below. Both run in queue
            // order, so the skip has been started before the page sees its promise resolve.
            webView.post {
                playerCallback.skipForward()
            }
        } else {
            Timber.d("playerSkip: calling skipBackward")
            webView.post {
                playerCallback.skipBackward()
            }
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Channel list and title info are delivered by the player callback under this promise id.
     */
    @JavascriptInterface
    fun playerGetChannelList(promiseId: String, paramsJson: String) {
        Timber.d("playerGetChannelList")
        playerCallback.getChannelList(promiseId)
    }

    @JavascriptInterface
    fun playerGetTitleInfo(promiseId: String, paramsJson: String) {
        Timber.d("playerGetTitleInfo")
        playerCallback.getTitleInfo(promiseId)
    }


    /**
     * "rtffhCookie" is required. The value is kept under a different key name, rtffh_cookie, in
     * the default preferences.
     */
    @JavascriptInterface
    fun setCookieValue(promiseId: String, paramsJson: String) {
        Timber.d("setCookieValue")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val json = JSONObject(paramsJson)
        val rtffhCookie = json.getString("rtffhCookie")

        with (sharedPref.edit()) {
            putString("rtffh_cookie", rtffhCookie)
            // commit() writes synchronously, so the cookie is stored before the promise is queued
            // for resolution.
            commit()
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Reads the token stored under fcm_token. When none is stored, the default is the four-letter
     * string "null". Because it is placed inside quotes, the page receives the text "null" rather
     * than a JavaScript null.
     */
    @JavascriptInterface
    fun getFcmToken(promiseId: String, paramsJson: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val fcmToken = sharedPref.getString("fcm_token", "null")

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", \"$fcmToken\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * The consent string is applied to the consent tool and also kept under imported_cmp_data.
     * exportCMPData returns that copy rather than asking the tool.
     */
    @JavascriptInterface
    fun importCMPData(promiseId: String, paramsJson: String) {
        val json = JSONObject(paramsJson)
        val cmpData = json.getString("cmpData")
        CMPConsentTool.importCMPData(context, cmpData)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with (sharedPref.edit()) {
            putString("imported_cmp_data", cmpData)
            commit()
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Returns the stored copy written by importCMPData, quoted as a string. If nothing was
     * imported, the page receives the text "null".
     */
    @JavascriptInterface
    fun exportCMPData(promiseId: String, paramsJson: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val cmpData = sharedPref.getString("imported_cmp_data", "null")

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", \"$cmpData\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Builds a JSON object describing the app, device and granted permissions. The opening count
     * defaults to 1 when nothing has been stored yet.
     */
    @JavascriptInterface
    fun appInfo(promiseId: String, paramsJson: String) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val openings = prefs.getLong("app_openings", 1)

        val sdkVersion = Build.VERSION.SDK_INT
        val deviceModel = Build.MODEL

        val audioPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // TIRAMISU is API 33. From there on, image reads need READ_MEDIA_IMAGES, and earlier
        // versions use READ_EXTERNAL_STORAGE.
        val imageStoragePermission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_IMAGES
        else
            Manifest.permission.READ_EXTERNAL_STORAGE

        // The value reported as cameraPermission is the grant state of the image read permission
        // chosen above, not of the camera permission.
        val cameraPermission = ContextCompat.checkSelfPermission(context, imageStoragePermission) == PackageManager.PERMISSION_GRANTED

        // The same API 33 split applies to videos: READ_MEDIA_VIDEO from API 33, and
        // READ_EXTERNAL_STORAGE before it.
        val videoStoragePermission: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            Manifest.permission.READ_MEDIA_VIDEO
        else
            Manifest.permission.READ_EXTERNAL_STORAGE
        val videoPermission = ContextCompat.checkSelfPermission(context, videoStoragePermission) == PackageManager.PERMISSION_GRANTED

        val locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // The Klaxon json builder produces a JsonObject. The version name is a literal written
        // into this code, not read from the installed package.
        val jsonObject = json {
            obj(
                "appVersionName" to "9.3.1",
                "openings" to openings,
                "systemVersionName" to "Android",
                "systemVersionNumber" to sdkVersion,
                "deviceModel" to deviceModel,
                "audioPermission" to audioPermission,
                "cameraPermission" to cameraPermission,
                "videoPermission" to videoPermission,
                "locationPermission" to locationPermission,
            )
        }

        // The object is inserted as a JavaScript object literal without quotes, so the page
        // receives a parsed object rather than a string.
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", ${jsonObject.toJsonString()})"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * All three fields are required, and a missing one throws before anything is stored. expiresIn
     * is stored exactly as received, not converted to an absolute time.
     */
    @JavascriptInterface
    fun loggedInWithOAuth2Data(promiseId: String, paramsJson: String) {
        val json = JSONObject(paramsJson)
        val accessToken = json.getString("accessToken")
        val refreshToken = json.getString("refreshToken")
        val expiresIn = json.getInt("expiresIn")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        with(sharedPref.edit()) {
            putString("access_token", accessToken)
            putString("refresh_token", refreshToken)
            putInt("token_expires_in", expiresIn)
            // The synchronous commit makes sure the tokens are written before LoginWorker is
            // enqueued.
            commit()
        }

        Timber.d("loggedInWithOAuth2Data: expiresIn: $expiresIn")

        // enqueue only schedules the worker. The promise is resolved right away, without waiting
        // for the worker to run or succeed.
        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(LoginWorker::class.java))

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Returns what loggedInWithOAuth2Data stored. The refresh token may be null, and expiresIn
     * reads as 0 when never set.
     */
    @JavascriptInterface
    fun getOAuth2Data(promiseId: String, paramsJson: String) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val accessToken = sharedPref.getString("access_token", null)
        val refreshToken = sharedPref.getString("refresh_token", null)
        val expiresIn = sharedPref.getInt("token_expires_in", 0)

        // The result object exists only when an access token is stored. With no access token,
        // oAuth2 is null, whatever the other two values are.
        val oAuth2 = accessToken?.let { OAuth2Data(it, refreshToken, expiresIn) }
        val js = Klaxon().toJsonString(oAuth2)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $js)"
        // Only the promise id is logged here, so the tokens contained in url do not reach the log.
        Timber.d("getOAuth2Data: resolving promise $promiseId")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Schedules LogoutWorker and resolves at once. The stored token preferences are not touched by
     * this method itself.
     */
    @JavascriptInterface
    fun loggedOut(promiseId: String, paramsJson: String) {
        Timber.d("loggedOut")

        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(LogoutWorker::class.java))

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Schedules the same LoginWorker as loggedInWithOAuth2Data, but without storing new tokens
     * first. The worker therefore uses whatever tokens are already stored.
     */
    @JavascriptInterface
    fun updateLoginCache(promiseId: String, paramsJson: String) {
        Timber.d("updateLoginCache")

        WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(LoginWorker::class.java))

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun setActiveTabItem(promiseId: String, paramsJson: String) {
        Timber.d("TabMenu - setActiveTabItem :: $paramsJson")
        val json = JSONObject(paramsJson)
        // A missing or blank tabKey skips the callback, but the promise is still resolved.
        val tabKey = json.optString("tabKey")
        if(tabKey.isNotBlank()) {
            tabMenuCallback.setActiveTabItem(tabKey)
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun setTabItemBadge(promiseId: String, paramsJson: String) {
        Timber.d("TabMenu - setTabItemBadge :: $paramsJson")
        val json = JSONObject(paramsJson)
        val tabKey = json.optString("tabKey")
        // optBoolean yields false when "badge" is missing. So {"tabKey":"a"} calls
        // setTabItemBadge("a", false).
        val badge = json.optBoolean("badge")
        if(tabKey.isNotBlank()) {
            tabMenuCallback.setTabItemBadge(tabKey, badge)
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * Drawer open and close go through miscCallbacks. The promise resolves once the call returns,
     * not when any animation ends.
     */
    @JavascriptInterface
    fun showMenu(promiseId: String, paramsJson: String) {
        Timber.d("Drawer - showMenu")
        miscCallbacks.openDrawer()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun hideMenu(promiseId: String, paramsJson: String) {
        Timber.d("Drawer - hideMenu")
        miscCallbacks.closeDrawer()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * isDrawerOpen is queried directly on the bridge thread. The page receives an object such as
     * {"visible":true}.
     */
    @JavascriptInterface
    fun getMenuStatus(promiseId: String, paramsJson: String) {
        Timber.d("Drawer - getMenuStatus")
        val visible = miscCallbacks.isDrawerOpen()

        val jsonString = json {
            obj(
                "visible" to visible
            )
        }.toJsonString()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $jsonString)"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    /**
     * The parameters are ignored. The promise is resolved after the callback returns.
     */
    @JavascriptInterface
    fun homeButton(promiseId: String, paramsJson: String) {
        Timber.d("Toolbar - homeButton")

        miscCallbacks.homeButton()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun setWebviewBackgroundColor(promiseId: String, paramsJson: String) {
        Timber.d("WebView - setWebviewBackgroundColor")

        val json = JSONObject(paramsJson)

        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a set of color names
        // like "red". Other text throws IllegalArgumentException.
        val color = json.optString("color", "")

        if(color.isNotEmpty()) {
            // Parsing happens inside the posted block, so an invalid color fails on the UI thread.
            // There it is caught and printed, and the resolution queued next still runs.
            webView.post {
                try {
                    webView.setBackgroundColor(Color.parseColor(color))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
            Timber.d("url: $url")
            webView.post {
                webView.loadUrl(url)
            }
        }
    }


    @JavascriptInterface
    fun setScrollBarColor(promiseId: String, paramsJson: String) {
        Timber.d("WebView - setScrollBarColor:: $paramsJson")

        val json = JSONObject(paramsJson)

        // A missing "color" falls back to "black". Any color passed here is parsed the same way as
        // the background color.
        val color = json.optString("color", "black")

        if(color.isNotEmpty()) {

            // Q is API 29, the first level where a scrollbar thumb drawable can be set. On older
            // devices nothing changes, but the promise is still resolved.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                webView.post {
                    try {
                        val colorCodeParsed = Color.parseColor(color)
                        // The thumb is replaced by a plain ColorDrawable of the parsed color.
                        webView.verticalScrollbarThumbDrawable = ColorDrawable(colorCodeParsed)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
            Timber.d("url: $url")
            webView.post {
                webView.loadUrl(url)
            }
        }
    }

    @JavascriptInterface
    fun setStatusBarTextColor(promiseId: String, paramsJson: String) {
        Timber.d("WebView - StatusBar - setStatusBarTextColor:: $paramsJson")

        val json = JSONObject(paramsJson)

        val color = json.optString("color", "")

        if(color.isNotEmpty()) {
            // The raw color string is handed on as received. Parsing and applying it are up to the
            // callback.
            miscCallbacks.setStatusBarTextColor(color)

            val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
            Timber.d("url: $url")
            webView.post {
                webView.loadUrl(url)
            }
        }
    }

    /**
     * targetUrl, sourceUrl and identifier are all required. sourceUrl names an app asset URL that
     * is mapped to a local file path below, and that file is sent as a multipart upload to
     * targetUrl.
     */
    @JavascriptInterface
    fun uploadFile(promiseId: String, paramsJson: String) {
        val json = JSONObject(paramsJson)
        val targetUrl = json.getString("targetUrl")
        val sourceUrl = json.getString("sourceUrl")
        val identifier = json.getString("identifier")

        Timber.d("uploadFile: targetUrl $targetUrl sourceUrl $sourceUrl identifier $identifier")

        // Both values stay null when sourceUrl matches none of the three known assets. In that
        // case no upload starts, but the promise is still resolved.
        var sourceFileUrl: String? = null
        var config: UploadNotificationConfig? = null

        // The audio source must match exactly. The image and video sources only need the right
        // prefix, so extra text after the file name, such as a query string, still matches.
        if(sourceUrl == "https://appassets.androidplatform.net/audio-recording.aac") {
            config = getUploadNotificationConfigForAudioUpload(context)
            // The audio recording is read from the app's cache directory.
            sourceFileUrl = context.cacheDir.absolutePath + "/audio-recording.aac"
        } else if(sourceUrl.startsWith("https://appassets.androidplatform.net/image.jpg")) {
            config = getUploadNotificationConfigForImageUpload(context)
            // Images are read from the app's external pictures directory, and videos from its
            // external movies directory.
            @Suppress("DEPRECATION") val SAVED_IMAGE_DIR_PATH =
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).toString()
            sourceFileUrl = "$SAVED_IMAGE_DIR_PATH/image.jpg"
        } else if(sourceUrl.startsWith("https://appassets.androidplatform.net/video.mpeg")) {
            config = getUploadNotificationConfigForVideoUpload(context)
            @Suppress("DEPRECATION") val SAVED_VIDEO_DIR_PATH =
                context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString()
            sourceFileUrl = "$SAVED_VIDEO_DIR_PATH/video.mpeg"
        }

        if(sourceFileUrl != null) {
            try {
                // The upload carries "identifier" as a form field, and the file goes under the
                // field name "file" with the file name "file". It is retried at most twice. The
                // notification config chosen for the media type is returned for every notification
                // the upload shows.
                val uploadId =
                    MultipartUploadRequest(context, targetUrl)
                        .addParameter("identifier", identifier)
                        .addFileToUpload(sourceFileUrl, "file", "file")
                        .setNotificationConfig { _, _ -> config!! }
                        .setMaxRetries(2)
                        .startUpload()
                Timber.d("uploadFile: uploadId $uploadId")
            } catch (exception: Throwable) {
                Timber.e(exception)
            }
        }

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerScrub(promiseId: String, paramsJson: String) {
        Timber.d("playerScrub :: $paramsJson")
        val json = JSONObject(paramsJson)
        // Both "direction" and "time" are required and are passed to the player callback without
        // checks or conversion.
        val direction = json.getString("direction")
        val time = json.getDouble("time")
        playerCallback.playerScrub(direction, time)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerAppend(promiseId: String, paramsJson: String) {
        Timber.d("playerAppend :: $paramsJson")

        val json = JSONObject(paramsJson)

        val jsonElement = json.getJSONObject("element")
        // When "index" is missing, -1 is passed, and the player callback decides what -1 means for
        // the append.
        val index = json.optInt("index", -1)

        // createPodcastFromJson turns the element into a Podcast. A failure there throws before
        // anything is appended or resolved.
        val podcast = jsonElement.createPodcastFromJson(context)
        Timber.d("playerAppend: $podcast")
        playerCallback.playerAppend(podcast, index)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        // Each name in "cleanupAudioTypes" is upper-cased and compared with the AutoModeLabel
        // constant names. So "stream" matches a constant named STREAM if one exists, and an
        // unknown name adds a null entry. The delete list is therefore non-empty whenever the
        // array is.
        if(json.has("cleanupAudioTypes")) {
            val delete = mutableListOf<AutoModeLabel?>()
            val cleanupAudioTypes = json.getJSONArray("cleanupAudioTypes")

            // The JSON array is first copied into a String array, and the matching is done over
            // that copy.
            val cleanupAudioTypesArray = Array(cleanupAudioTypes.length()) { _ -> String() }
            for(i in 0 until cleanupAudioTypes.length()) {
                cleanupAudioTypesArray[i] = cleanupAudioTypes.getString(i)
            }

            for(element in cleanupAudioTypesArray) {
                val toDelete = enumValues<AutoModeLabel>().firstOrNull { audioEntry ->
                    audioEntry.name == element.uppercase()
                }
                delete.add(toDelete)
            }

            // delete everything in playlist that matches cleanupAudioTypes
            if(delete.isNotEmpty()) {
                // The cleanup delete runs 350 ms later, after the append has been handed to the
                // player. It receives the same index as the append.
                Handler().postDelayed({
                    playerCallback.playerDeleteWithType(delete, index)
                }, 350)
            }
        }
        // The promise is resolved without waiting for the delayed cleanup, so the page may see
        // resolution before matching items are removed.
        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerMove(promiseId: String, paramsJson: String) {
        Timber.d("playerMove :: $paramsJson")
        val json = JSONObject(paramsJson)
        // Both indices are required. Range checks are left to the player callback.
        val fromIndex = json.getInt("fromIndex")
        val toIndex = json.getInt("toIndex")

        playerCallback.playerMove(fromIndex, toIndex)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerDelete(promiseId: String, paramsJson: String) {
        Timber.d("playerDelete :: $paramsJson")
        val json = JSONObject(paramsJson)
        // "index" is required, and a missing value throws before any delete.
        val index = json.getInt("index")

        playerCallback.playerDelete(index)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /*
    {
      "playlist": [{...}, {...}],
      "cleanupAudioTypes": [
        "stream"
      ],
    }
     */
    @JavascriptInterface
    fun playerPlaylist(promiseId: String, paramsJson: String) {
        // Unlike playerAppend, the cleanup here runs first and synchronously, with -1 instead of
        // an index. Only after that is the new playlist parsed and handed over.
        Timber.d("playerPlaylist :: $paramsJson")

        val podcasts = mutableListOf<Podcast>()

        val json = JSONObject(paramsJson)

        if(json.has("cleanupAudioTypes")) {

            val delete = mutableListOf<AutoModeLabel?>()
            val cleanupAudioTypes = json.getJSONArray("cleanupAudioTypes")

            val cleanupAudioTypesArray = Array(cleanupAudioTypes.length()) { _ -> String() }
            for(i in 0 until cleanupAudioTypes.length()) {
                cleanupAudioTypesArray[i] = cleanupAudioTypes.getString(i)
            }

            for(element in cleanupAudioTypesArray) {
                val toDelete = enumValues<AutoModeLabel>().firstOrNull { audioEntry ->
                    audioEntry.name == element.uppercase()
                }
                delete.add(toDelete)
            }

            // delete everything in playlist that matches cleanupAudioTypes
            if(delete.isNotEmpty()) {
                playerCallback.playerDeleteWithType(delete, -1)
            }
        }

        // "playlist" is required. If it is missing, getJSONArray throws after the cleanup above
        // has already run.
        val jsonPlaylist = json.getJSONArray("playlist")
        // All elements are converted before the callback is called. If one element fails to
        // convert, no part of the new playlist reaches the player.
        for (i in 0 until jsonPlaylist.length()) {
            val jsonElement = jsonPlaylist.getJSONObject(i)
            podcasts.add(jsonElement.createPodcastFromJson(context))
        }

        Timber.d("playerPlaylist: $podcasts")
        playerCallback.playerPlaylist(podcasts)


        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerGetPlaylist(promiseId: String, paramsJson: String) {
        Timber.d("playerGetPlaylist")
        // The playlist is delivered by the player callback under this promise id.
        playerCallback.playerGetPlaylist(promiseId)
    }

    @JavascriptInterface
    fun playerUpdate(promiseId: String, paramsJson: String) {
        Timber.d("playerUpdate :: $paramsJson")
        val json = JSONObject(paramsJson)
        val jsonElement = json.getJSONObject("element")
        // Both "element" and "index" are required. The converted Podcast replaces the entry at
        // that index through the player callback.
        val index = json.getInt("index")

        val podcast = jsonElement.createPodcastFromJson(
            context
        )
        Timber.d("playerUpdate($index) :: $podcast")
        playerCallback.playerUpdate(podcast, index)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun playerClear(promiseId: String, paramsJson: String) {
        Timber.d("playerClear")
        // The clear is requested on the bridge thread, and the promise is resolved afterwards.
        playerCallback.playerClear()
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    /*
    {
        overlayType: String
    }
     */
    @JavascriptInterface
    fun showOverlay(promiseId: String, paramsJson: String) {
        // "overlayType" is required, and its value is forwarded to miscCallbacks unchanged.
        val json = JSONObject(paramsJson)
        val overlayType = json.getString("overlayType")

        Timber.d("showOverlay: overlayType $overlayType")
        miscCallbacks.showOverlay(overlayType)

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun checkIfAppIsInstalled(promiseId: String, paramsJson: String) {
        val json = JSONObject(paramsJson)
        val packageName = json.getString("packageName")
        Timber.d("Check if App is installed: $packageName")
        val pm: PackageManager = context.packageManager
        var installed = false
        // getPackageInfo throws NameNotFoundException when the package is unknown to this app. The
        // page then receives {"installed":false}, and otherwise {"installed":true}.
        try {
            pm.getPackageInfo( packageName, 0)
            installed = true
        } catch (e: PackageManager.NameNotFoundException) {
            installed = false
        }

        val jsResult = json {
            obj(
                "installed" to installed
            )
        }.toJsonString()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $jsResult)"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun navigatorShare(promiseId: String, paramsJson: String) {
        // "url", "title" and "text" are all required. The shared text is the text followed by a
        // space and the URL, so text "Hear this" with url "u" becomes "Hear this u".
        val json = JSONObject(paramsJson)
        val urlToShare = json.getString("url")
        val shareTitle = json.getString("title")
        val shareText = json.getString("text")
        Timber.d("Triggering native Share for URL: $urlToShare")
        val sharingIntent = Intent(Intent.ACTION_SEND)
        with(sharingIntent) {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "$shareText $urlToShare")
            putExtra(Intent.EXTRA_TITLE, shareTitle)
        }
        // A system chooser with no title lets the user pick the target app. The promise resolves
        // after the chooser is started, not after sharing finishes.
        context.startActivity(Intent.createChooser(sharingIntent, null))

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun setPushTopic(promiseId: String, paramsJson: String) {
        Timber.d("setPushTopic :: $paramsJson")

        val json = JSONObject(paramsJson)
        val enabled = json.getBoolean("enabled")
        val topicID = json.getString("pushTopicKey")

        // Only the keys of this map are checked. The short key itself, such as "news", is used
        // both as the preference key and as the Firebase topic name.
        val pushTopicIds = mapOf("news" to "notification-news", "school" to "notification-schule", "traffic" to "notification-verkehr", "promo" to "notification-aktion", "club" to "notification-club", "podcast" to "notification-podcast", "nightmode" to "notification-ruhe")
        val validTopic = pushTopicIds.containsKey(topicID)
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        if (validTopic) {
            // For nightmode the subscription is inverted: enabled true unsubscribes, and enabled
            // false subscribes. The stored preference still holds the enabled flag as received.
            if (topicID == "nightmode") {
                sharedPref.edit().putBoolean(topicID, enabled).apply()
                if (!enabled) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topicID)
                        .addOnCompleteListener { task ->
                            Timber.d("onSharedPreferenceChanged: $topicID Firebase: ${task.isSuccessful}")
                        }
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicID)
                        .addOnCompleteListener { task ->
                            Timber.d("onSharedPreferenceChanged: unsubscribe $topicID Firebase: ${task.isSuccessful}")
                        }
                }
            } else {
                // For every other topic, enabled subscribes and disabled unsubscribes. The
                // Firebase result is only logged and does not affect the promise.
                sharedPref.edit().putBoolean(topicID, enabled).apply()
                if (!enabled) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topicID)
                        .addOnCompleteListener { task ->
                            Timber.d("setPushTopic: unsubscribe $topicID Firebase: ${task.isSuccessful}")
                        }
                } else {
                    FirebaseMessaging.getInstance().subscribeToTopic(topicID)
                        .addOnCompleteListener { task ->
                            Timber.d("setPushTopic: subscribeToTopic $topicID Firebase: ${task.isSuccessful}")
                        }
                }
            }
        }

        // A valid key resolves with no value. An unknown key stores nothing and resolves with
        // false, so {"pushTopicKey":"weather","enabled":true} yields resolvePromise(id, false).
        val url: String
        if(validTopic)
            url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        else
            url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $validTopic)"

        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun setWebSetting(promiseId: String, paramsJson: String) {
        Timber.d("setWebSetting :: $paramsJson")
        val json = JSONObject(paramsJson)

        val enabled = json.getBoolean("enabled")
        val settingID = json.getString("settingKey")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)

        // Translates the page's setting names into the preference keys that webSettings reads
        // back.
        val settingIDs =  mapOf("highstreamquality" to "highQualityStreamEnabled",
            "galleryonlyinwifi" to "slideShowOnlyInWLANEnabled",
            "playradioonstartup" to "radioPlaysAtStartupEnabled")

        val validSetting = settingIDs.containsKey(settingID)

        // For example, {"settingKey":"highstreamquality","enabled":false} stores false under
        // highQualityStreamEnabled. An unknown key stores nothing and resolves with false, the
        // same way setPushTopic does.
        if (validSetting) {
            val preferenceKey = settingIDs[settingID]
            sharedPref.edit().putBoolean(preferenceKey, enabled).apply()
        }

        val url: String
        if(validSetting)
            url = "javascript:webapps.android.resolvePromise(\"$promiseId\")"
        else
            url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $validSetting)"

        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun webSettings(promiseId: String, paramsJson: String) {
        Timber.d("webSettings :: $paramsJson")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // The defaults apply while a setting has never been written: high quality is on, and the
        // other two settings are off.
        val highQuality = sharedPref.getBoolean("highQualityStreamEnabled", true)
        val galleryRestriction = sharedPref.getBoolean("slideShowOnlyInWLANEnabled", false)
        val radioBehaviour = sharedPref.getBoolean("radioPlaysAtStartupEnabled", false)

        // Results are returned under the page's setting names, not the preference keys, mirroring
        // the map in setWebSetting.
        val jsResult = json {
            obj(
                "highstreamquality" to highQuality,
                "galleryonlyinwifi" to galleryRestriction,
                "playradioonstartup" to radioBehaviour
            )
        }.toJsonString()

        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", $jsResult)"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }

    @JavascriptInterface
    fun pushTopics(promiseId: String, paramsJson: String) {
        Timber.d("getTopics :: $paramsJson")

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // These are the same seven keys accepted by setPushTopic. Each is read with a default of
        // true, so a topic never set is reported as enabled.
        val topicIDs = listOf("news", "school", "traffic", "promo", "club", "podcast", "nightmode")

        // The result is a JSON array with one {"pushTopicKey", "enabled"} object per topic, in the
        // order of the list above.
        val topicList = json {
            array()
        }
        for (topic in topicIDs) {
            val topicValue = sharedPref.getBoolean(topic, true)
            topicList.add(
                json {
                    obj(
                        "pushTopicKey" to topic,
                        "enabled" to topicValue
                    )
                }
            )
        }

        // The array is inserted as a JavaScript literal, so the page receives a parsed array.
        val url = "javascript:webapps.android.resolvePromise(\"$promiseId\", ${topicList.toJsonString()})"
        Timber.d("url: $url")

        webView.post {
            webView.loadUrl(url)
        }
    }
}
