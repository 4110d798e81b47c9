/*
 * Turns Cast media-notification actions into commands for a receiver app that listens on a custom
 * message namespace. On construction it takes the shared CastContext and the session current at
 * that moment, and registers a callback that only logs incoming messages. The skip, forward and
 * rewind overrides run the framework's default handling first, then send a plain command string.
 * Custom notification actions go through onReceiveOtherAction, which reads the stored token and
 * cookie from default shared preferences and sends them in a JSON skip request. Every send looks
 * up the session current at call time, so nothing is sent while no Cast session is active.
 */
package de.garmemex.hitradioffh.chromecast.notification

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import com.beust.klaxon.json
import com.google.android.gms.cast.Cast
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.Session
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import org.koin.core.Koin
import org.koin.core.KoinComponent
import timber.log.Timber
import java.net.URLEncoder

class FFHMediaIntentReceiver  : MediaIntentReceiver(), KoinComponent {
    /**
     * Captured once in init. It stays null if no Cast session existed when the receiver was
     * created, and the send methods never read it.
     */
    var currentCastSession : CastSession? = null

    var sessionManager : SessionManager? = null

    var chromeCastContext : CastContext? = null

    init {
        currentCastSession = CastContext.getSharedInstance()?.sessionManager?.currentCastSession

        sessionManager = CastContext.getSharedInstance()?.sessionManager

        chromeCastContext = CastContext.getSharedInstance()

        val messageReceivedCallbackNamespace = "urn:x-cast:FFHMediaIntentReceiver"

        var messageReceivedCallback = Cast.MessageReceivedCallback { castDevice, namespace, message ->
            Timber.d("FFHMediaIntentReceiver:${message} ${namespace}}" )
        }

        // Registers only on the session captured above. With no session at construction the
        // callback is never registered, and sessions started later get no callback from here.
        currentCastSession?.setMessageReceivedCallbacks(messageReceivedCallbackNamespace,messageReceivedCallback)

        Timber.d("FFHMediaIntentReceiver")
    }

    override fun onReceiveActionTogglePlayback(session: Session) {
        super.onReceiveActionTogglePlayback(session)
    }


    override fun onReceiveActionSkipNext(session: Session) {
        super.onReceiveActionSkipNext(session)

        Timber.d("castChromeFFH:onReceiveActionSkipNext")

        // Sends a bare text command, not JSON. The session is looked up again at send time rather
        // than read from currentCastSession.
        chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver","playerSkip(forward)")
    }

    override fun onReceiveActionSkipPrev(session: Session) {
        super.onReceiveActionSkipPrev(session)

        Timber.d("castChromeFFH:onReceiveActionSkipPrev")
        chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver","playerSkip(backward)")
    }

    override fun onReceiveActionForward(session: Session, stepMilliseconds: Long) {
        super.onReceiveActionForward(session, stepMilliseconds)

        Timber.d("castChromeFFH:onReceiveActionForward")
        // The command always carries 10 whatever stepMilliseconds holds; that value only reaches
        // super.
        chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver","playerScrub(forward,10)")
    }

    override fun onReceiveActionRewind(session: Session, stepMilliseconds: Long) {
        super.onReceiveActionRewind(session, stepMilliseconds)

        Timber.d("castChromeFFH:onReceiveActionRewind")
        chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver","playerScrub(backward,10)")
    }

    override fun onReceiveActionMediaButton(session: Session, intent: Intent) {
        super.onReceiveActionMediaButton(session, intent)

        Timber.d("castChromeFFH:onReceiveActionMediaButton")
    }


    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)

        Timber.d("castChromeFFH:onReceive")
    }

    override fun onReceiveOtherAction(context: Context?, action: String, intent: Intent) {
        super.onReceiveOtherAction(context, action, intent)

        Timber.d("castChromeFFH:onReceiveOtherAction")

        // Both custom actions are handled only when a context is present, since reading the
        // preferences needs it.
        context?.let {
            if (FFHCastNotificationActionProvider.FFH_CUSTOM_ACTION_SKIP_NEXT == action) {
                Timber.d("MyReposit:" )
                // Only the skip-next branch refreshes the notification, and it does so before
                // building and sending the request.
                chromeCastContext?.mediaNotificationManager?.updateNotification()

                val preferences  = PreferenceManager.getDefaultSharedPreferences(context);

                // A missing token stays null, so access_token is written as JSON null instead of
                // being URL-encoded.
                var token = preferences.getString("access_token", null)

                // Defaults to an empty string, so rtffhcookie is always a string in the message,
                // never null.
                var rtffhCookie = preferences.getString("rtffh_cookie", "")

                val json =
                    json {
                        // For example, with token a b and no stored cookie the message is function
                        // playerSkip, rtffhcookie empty, access_token a+b, and data.direction
                        // forward.
                        obj("function" to "playerSkip","rtffhcookie" to rtffhCookie,"access_token" to token?.let {
                            URLEncoder.encode(token, "UTF-8")
                        }, "data" to obj("direction" to "forward"))
                    }

                Timber.d("sendMessageToCast:Notification")
                chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver",json.toJsonString())
            }
        // Sends the same request with direction backward, without refreshing the notification.
        // This is a separate check rather than an else branch, and it sits inside the same context
        // block.
        if (FFHCastNotificationActionProvider.FFH_CUSTOM_ACTION_SKIP_PREV == action) {
                val preferences = PreferenceManager.getDefaultSharedPreferences(context);

                var token = preferences.getString("access_token", null)

                var rtffhCookie = preferences.getString("rtffh_cookie", "")

                val json =
                    json {
                        obj("function" to "playerSkip","rtffhcookie" to rtffhCookie,"access_token" to token?.let {
                            URLEncoder.encode(token, "UTF-8")
                        }, "data" to obj("direction" to "backward"))
                    }

                Timber.d("sendMessageToCast:Notification")
                chromeCastContext?.sessionManager?.currentCastSession?.sendMessage("urn:x-cast:FFHMediaIntentReceiver",json.toJsonString())
            }

        }




    }

}
