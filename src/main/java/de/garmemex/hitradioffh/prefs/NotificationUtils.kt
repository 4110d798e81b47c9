/*
 * Checks whether the app may post notifications, and records in default shared preferences that
 * the permission was requested or refused.
 */
package de.garmemex.hitradioffh.prefs

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.preference.PreferenceManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Remembers whether the notification permission was asked for and denied.
 */
object NotificationUtils {
    private const val NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
    private const val NOTIFICATION_PERMISSION_DENIED = "notification_permission_denied"

    /**
     * From API 33 the runtime POST_NOTIFICATIONS grant decides; older versions have no such
     * permission, so the app's notification setting is read instead.
     */
    fun isNotificationPermissionGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

    /**
     * False until setAskedNotificationPermissionOnce has run.
     */
    fun isNotificationPermissionAsked(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean(NOTIFICATION_PERMISSION_ASKED, false)

    fun setAskedNotificationPermissionOnce(context: Context) {
        // apply stores the flag asynchronously, while the in-memory value is visible at once to
        // later reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(NOTIFICATION_PERMISSION_ASKED, true)
            .apply()
    }

    fun onNotificationPermissionDenied(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(NOTIFICATION_PERMISSION_DENIED, true)
            .apply()
    }
}
