/*
 * Provides a media route action provider whose chooser and controller dialogs use the app's own
 * cast styles. The init block installs a dialog factory, and the provider asks it for dialog
 * fragments. Each fragment then builds its dialog with the matching style resource. Once the
 * controller dialog starts, its fragment also clears the route title text and colours it white.
 */
package de.garmemex.hitradioffh.chromecast

import android.content.Context
import android.os.Bundle
import android.widget.TextView

import androidx.mediarouter.app.MediaRouteActionProvider
import androidx.mediarouter.app.MediaRouteChooserDialog
import androidx.mediarouter.app.MediaRouteChooserDialogFragment
import androidx.mediarouter.app.MediaRouteControllerDialog
import androidx.mediarouter.app.MediaRouteControllerDialogFragment
import androidx.mediarouter.app.MediaRouteDialogFactory

import de.garmemex.hitradioffh.R

class MediaRouteActionProviderThemeLight(context: Context) : MediaRouteActionProvider(context) {

    companion object {}

    init {
        // This runs in init, before the provider opens any dialog, so every dialog comes from the
        // styled factory.
        setDialogFactory(MediaRouteDialogFactoryThemeLight())
    }

    private class MediaRouteDialogFactoryThemeLight : MediaRouteDialogFactory() {
        override fun onCreateControllerDialogFragment(): MediaRouteControllerDialogFragment {
            return MediaRouteControllerDialogFragmentThemeLight()
        }

        override fun onCreateChooserDialogFragment(): MediaRouteChooserDialogFragment {
            return MediaRouteChooserDialogFragmentThemeLight()
        }
    }

    class MediaRouteChooserDialogFragmentThemeLight : MediaRouteChooserDialogFragment() {
        override fun onCreateChooserDialog(
            context: Context,
            savedInstanceState: Bundle?
        ): MediaRouteChooserDialog {
            return MediaRouteChooserDialog(context, R.style.castChooserDialog)
        }
    }

    class MediaRouteControllerDialogFragmentThemeLight : MediaRouteControllerDialogFragment() {
        override fun onCreateControllerDialog(
            context: Context,
            savedInstanceState: Bundle?
        ): MediaRouteControllerDialog {
            return MediaRouteControllerDialog(context, R.style.castControllerDialog)
        }

        override fun onStart() {
            super.onStart()
            // If the dialog or the title view is null, the block is skipped and the title keeps
            // its default text and colour.
            val view = dialog?.findViewById<TextView>(androidx.mediarouter.R.id.mr_control_title)
            view?.run {
                text = ""
                // Passing a null theme to getColor reads the colour straight from resources.
                setTextColor(resources.getColor(android.R.color.white, null))
            }
        }
    }

}
