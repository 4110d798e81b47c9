package de.garmemex.hitradioffh.fragments

import androidx.fragment.app.DialogFragment

/** The car-mode player, shown above the main screen (auto_mode_player) */
class AutoModeDialogFragment : DialogFragment() {

    override fun onStart() {
        super.onStart()
        showing = true
    }

    override fun onStop() {
        showing = false
        super.onStop()
    }

    companion object {
        private var showing = false

        fun isShowing(): Boolean = showing
    }
}
