/*
 * Checks whether exact alarms may be scheduled, shows a yes/no permission dialog, and stores a
 * pipe-separated list of alarm ids in the default shared preferences. The save, read, parse and
 * delete functions all share one preference key. Ids written by saveAppCancelledAlarms come back
 * from getAppCancelledAlarms and getAppCancelledAlarmIds until deleteAppCancelledAlarms removes
 * the key.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.AlarmManager
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.PreferenceManager
import de.garmemex.hitradioffh.R
import timber.log.Timber

class AlarmUtils {
    companion object {
        fun canScheduleAlarm(alarmManager: AlarmManager?): Boolean {
            if (alarmManager == null) return false
            // Below Android 12 (S) there is no exact-alarm check, so true is returned. On S and
            // later, any exception from the check is treated as not allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    return alarmManager.canScheduleExactAlarms()
                } catch (e: Exception) {
                    return false
                }
            }
            return true
        }

        fun showAlarmPermissionAlertDialog(
            context: Context,
            message: String,
            dialogClickListener: DialogInterface.OnClickListener
        ) {
            Timber.d("showAlarmPermissionAlertDialog")
            val dialog = AlertDialog.Builder(ContextThemeWrapper(context, R.style.DialogTheme))
                .setTitle(context.getString(R.string.alarm_permission_dialog_title))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.alarm_permission_yes), dialogClickListener)
                .setNegativeButton(context.getString(R.string.alarm_permission_no), dialogClickListener)
                .create()
            dialog.show()
        }

        private const val PREF_KEY_APP_CANCELLED_ALARMS = "app.cancelled.alarms"
        fun saveAppCancelledAlarms(context: Context, cancelledAlarms: String) {
            // A blank string is ignored, so the stored value stays as it was. Only
            // deleteAppCancelledAlarms clears it.
            if (cancelledAlarms.isBlank()) return
            Timber.d("saveAppCancelledAlarms :: $cancelledAlarms")
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPrefs.edit()
            editor.putString(PREF_KEY_APP_CANCELLED_ALARMS, cancelledAlarms)
            editor.apply()
        }

        fun hasAppCancelledAlarms(context: Context): Boolean {
            val cancelledAlarms = getAppCancelledAlarms(context)
            return cancelledAlarms.isNotEmpty() && cancelledAlarms.isNotBlank()
        }

        fun getAppCancelledAlarms(context: Context): String {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            // A missing key yields "", so callers never get null.
            return sharedPrefs.getString(PREF_KEY_APP_CANCELLED_ALARMS, "") ?: ""
        }

        fun getAppCancelledAlarmIds(context: Context): List<Long> {
            val alarmIdList = mutableListOf<Long>()
            val cancelledAlarms = getAppCancelledAlarms(context)
            if (cancelledAlarms.isNotBlank()) {
                Timber.d("App cancelled alarms :: $cancelledAlarms")
                // For example, "12||x|40" gives [12, 40]. The empty piece is skipped by the blank
                // check, and "x" fails toLong, so it is printed and dropped.
                cancelledAlarms.split("|").forEach { idStr ->
                    try {
                        if (idStr.isNotBlank()) {
                            alarmIdList.add(idStr.toLong())
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return alarmIdList
        }

        fun deleteAppCancelledAlarms(context: Context) {
            Timber.d("deleteAppCancelledAlarms")
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = sharedPrefs.edit()
            editor.remove(PREF_KEY_APP_CANCELLED_ALARMS)
            editor.apply()
        }
    }
}
