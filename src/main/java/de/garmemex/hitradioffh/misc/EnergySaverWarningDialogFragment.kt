/*
 * Shows a warning dialog when the system may limit the app in the background: background
 * restriction (Android 9 and later) and Data Saver on a metered network. The companion helpers run
 * the same checks without a dialog, so callers can decide whether to show it. onCreate builds the
 * message before onCreateDialog puts it in the dialog. The two buttons log a tracking event, and
 * the positive one also opens the system settings.
 */
package de.garmemex.hitradioffh.misc

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment

import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.tracking.trackEnergySavingNotNow
import de.garmemex.hitradioffh.tracking.trackEnergySavingSettings

class EnergySaverWarningDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * Set in onCreate and read in onCreateDialog, which the fragment lifecycle calls later;
     * reading it before onCreate throws.
     */
    lateinit var message: String

    companion object {
        fun hasEnergySaverWarning(activity: Activity): Boolean {
            return getEnergySaverWarningMessages(activity).isNotEmpty()
        }

        /**
         * Each check adds at most one string, so the list holds zero, one or two messages; an
         * empty list means no warning is due.
         */
        fun getEnergySaverWarningMessages(activity: Activity): List<String> {
            val warningMessages = ArrayList<String>()

            // ActivityManager.isBackgroundRestricted exists only from API 28, so older devices
            // skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val activityManager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                if (activityManager.isBackgroundRestricted) {
                    warningMessages.add(activity.getString(R.string.energy_saver_warning_background_restrictions))
                }
            }

            val cm: ConnectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Data Saver counts only when the active network is metered and the restriction status
            // is ENABLED; a status of WHITELISTED or DISABLED adds no message.
            val isDataSaverEnabled = (cm.isActiveNetworkMetered
                    && cm.restrictBackgroundStatus
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
            if (isDataSaverEnabled) {
                warningMessages.add(activity.getString(R.string.energy_saver_warning_data_saver_active))
            }

            return warningMessages
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = requireActivity()
        // Two warnings become "A\n\nB"; with none the message is an empty string.
        message = getEnergySaverWarningMessages(activity).joinToString("\n\n")
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(ContextThemeWrapper(context, R.style.DialogTheme))
                .setTitle(R.string.energy_saver_warning_title)
                .setMessage(message)
                .setPositiveButton(R.string.energy_saver_warning_settings, this)
                .setNegativeButton(R.string.energy_saver_warning_not_now, this)

        return builder.create()
    }

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // Tracking runs only when the App's tracker is non-null; otherwise the click still takes
        // effect without logging.
        val tracker = (activity?.application as App).tracker
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                tracker?.let { trackEnergySavingSettings(it) }
                val intent = Intent(Settings.ACTION_SETTINGS)
                // Opens the general settings screen, not a specific battery or data page, so the
                // user must find the option there.
                startActivityForResult(intent, 0)
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                tracker?.let { trackEnergySavingNotNow(it) }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }
}
