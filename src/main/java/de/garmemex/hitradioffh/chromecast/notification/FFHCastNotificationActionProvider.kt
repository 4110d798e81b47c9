/*
 * Defines the four buttons of the cast media notification and the three of them shown in the
 * compact view. List positions matter: getCompactViewActionIndices refers to the buttons by index,
 * so reordering getNotificationActions changes the compact buttons.
 */
package de.garmemex.hitradioffh.chromecast.notification

import android.content.Context
import com.google.android.gms.cast.framework.media.MediaIntentReceiver
import com.google.android.gms.cast.framework.media.NotificationAction
import com.google.android.gms.cast.framework.media.NotificationActionsProvider

/**
 * Cast notification actions: skipping to the previous/next station goes to [FFHMediaIntentReceiver]
 * as the custom actions below, play/pause and stop casting are the framework's own.
 */
class FFHCastNotificationActionProvider(context: Context) : NotificationActionsProvider(context) {

    /**
     * The order here fixes the indices: skip previous 0, play/pause 1, skip next 2, stop casting
     * 3.
     */
    override fun getNotificationActions(): List<NotificationAction> = listOf(
        NotificationAction.Builder()
            .setAction(FFH_CUSTOM_ACTION_SKIP_PREV)
            .setIconResId(com.google.android.gms.cast.framework.R.drawable.cast_ic_notification_skip_prev)
            .build(),
        NotificationAction.Builder()
            .setAction(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK)
            .setIconResId(com.google.android.gms.cast.framework.R.drawable.cast_ic_notification_pause)
            .build(),
        NotificationAction.Builder()
            .setAction(FFH_CUSTOM_ACTION_SKIP_NEXT)
            .setIconResId(com.google.android.gms.cast.framework.R.drawable.cast_ic_notification_skip_next)
            .build(),
        NotificationAction.Builder()
            .setAction(MediaIntentReceiver.ACTION_STOP_CASTING)
            .setIconResId(com.google.android.gms.cast.framework.R.drawable.cast_ic_notification_disconnect)
            .build()
    )

    /**
     * Picks skip previous, play/pause and skip next, so stop casting at index 3 appears only in
     * the expanded notification.
     */
    override fun getCompactViewActionIndices(): IntArray = intArrayOf(0, 1, 2)

    companion object {
        // Custom action strings set on the skip buttons; whatever handles these notification
        // intents has to match these exact values.
        const val FFH_CUSTOM_ACTION_SKIP_NEXT = "de.garmemex.hitradioffh.chromecast.SKIP_NEXT"
        const val FFH_CUSTOM_ACTION_SKIP_PREV = "de.garmemex.hitradioffh.chromecast.SKIP_PREV"
    }
}
