package de.garmemex.hitradioffh.player

import androidx.fragment.app.Fragment

// Stands in for player/PlayerFragment.kt while that file waits in pom.xml's excluded.pending:
// the queue (audio/repository/MediaQueueRepository) needs its nested PlayerEventListener and the
// alarm detail its dialog tag.
// Delete this file when player/PlayerFragment.kt comes into the build.
class PlayerFragment : Fragment() {

    interface PlayerEventListener {
        fun onPlayerStatusEvent(type: String)
        fun onPlayerPositionEvent()
    }

    companion object {
        const val TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT = "TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT"
    }
}
