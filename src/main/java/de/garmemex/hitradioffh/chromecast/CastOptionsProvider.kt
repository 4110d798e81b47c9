/*
 * Builds the Cast framework's configuration when the framework asks for it. getCastOptions first
 * builds the notification options, then wraps them in media options together with the media intent
 * receiver, and finally sets the receiver application id read from string resources. No session
 * providers are added beyond the framework's own.
 */
package de.garmemex.hitradioffh.chromecast

import android.content.Context
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.google.android.gms.cast.framework.media.CastMediaOptions
import com.google.android.gms.cast.framework.media.NotificationOptions
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.chromecast.notification.FFHCastNotificationActionProvider
import de.garmemex.hitradioffh.chromecast.notification.FFHMediaIntentReceiver

class CastOptionsProvider : OptionsProvider {
    override fun getCastOptions(context: Context): CastOptions {
        val listOfAdditionalMessageNamespaces: ArrayList<String> = ArrayList()
        val customDataNamespace = "urn:x-cast:de.radioteleffh.chromecast.function"
        listOfAdditionalMessageNamespaces.add(customDataNamespace)

        // The skip step is 10000 ms, so each forward or rewind action in the notification moves
        // playback by 10 seconds.
        val notificationOptions = NotificationOptions.Builder()
            .setSkipStepMs(10000)
            .setNotificationActionsProvider(FFHCastNotificationActionProvider(context))
            .build()
        // The framework takes the receiver as a class name string, so an instance is created here
        // only to read its runtime class name.
        val mediaIntentReceiverClassName: String = FFHMediaIntentReceiver().javaClass.name
        val mediaOptions = CastMediaOptions.Builder()
            .setNotificationOptions(notificationOptions)
            .setMediaIntentReceiverClassName(mediaIntentReceiverClassName).build()

        return CastOptions.Builder()
            .setReceiverApplicationId(context.getString(R.string.app_id))
            .setCastMediaOptions(mediaOptions)
            .build()
    }

    /**
     * Returning null adds no session providers besides the default Cast one.
     */
    override fun getAdditionalSessionProviders(context: Context): MutableList<SessionProvider>? {
        return null
    }
}
