/*
 * A missing login response makes the click show a dialog, whose login button may switch to the
 * mini player and then starts login through the host activity. Otherwise it reads the current
 * event metadata and, when both song ids are set, toggles the song's bookmark. Each toggle shows a
 * notification, swaps the heart icon, sends a tracking event, and finally hands the change to the
 * view model.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.misc.IgnoranceConstraintLayout
import de.garmemex.hitradioffh.tracking.trackBookmark

/**
 * This is responsible for the bookmarking functionality on the heart button.
 */
internal class PlayerFragmentRegisterUIClickListenerClosure12(private val fragment: PlayerFragment) : View.OnClickListener {
    override fun onClick(view: View) {

        // A null login response is taken to mean the user is not logged in.
        if (fragment.playerFragmentViewModel.loginResponse == null) {
            AlertDialog.Builder(ContextThemeWrapper(fragment.requireContext(), R.style.DialogTheme))
                .setTitle(fragment.getString(R.string.bookmark_not_logged_in_title))
                .setMessage(fragment.getString(R.string.bookmark_not_logged_in_message))
                .setPositiveButton(fragment.getString(R.string.bookmark_not_logged_in_login)) { _, _ ->
                    // switch to the mini player unless the web view layout is shown
                    if (fragment.requireView().findViewById<IgnoranceConstraintLayout>(R.id.webViewLayout).visibility != View.VISIBLE) {
                        fragment.switchToMiniPlayer()
                    }
                    (fragment.requireActivity() as MainHostActivity).viewModel.onLoginTapped()
                }
                .setNegativeButton(fragment.getString(R.string.bookmark_not_logged_in_cancel), null)
                .show()
            // Returning here means no bookmark is attempted while the dialog is open, whichever
            // button is chosen.
            return
        }

        // If the view state or its metadata is null, the click does nothing at all.
        fragment.playerFragmentViewModel.viewState.value?.currentEventMetadata?.let { eventMetadata ->
            val stationName = (fragment.playerFragmentViewModel.viewState.value?.currentStation?.name) ?: ""

            // A missing artist or title is sent to tracking as an empty string.
            val artist = eventMetadata.playlistEventResponse?.current?.dminfos?.artist ?: ""
            val title = eventMetadata.playlistEventResponse?.current?.dminfos?.title ?: ""

            // A blank master id only shows an info notice, because the check below then fails too.
            if (fragment.songMasterId.isNullOrBlank()) {
                fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.INFO, fragment.getString(R.string.voting_notification_no_song_running))
            }

            // Both ids must be non-blank. When the master id is set but the song id is blank,
            // nothing happens and no notice is shown.
            if (!fragment.songMasterId.isNullOrBlank() && !fragment.songId.isNullOrBlank()) {
                // The bookmark state is read before onBookmark runs, so a song that is already
                // bookmarked shows the remove notice and outline icon, and is tracked as "remove".
                if (fragment.playerFragmentViewModel.isBookmarked(fragment.songId ?: "", fragment.songMasterId ?: "")) {
                    fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.BOOKMARK_REMOVE)
                    fragment.requireView().findViewById<ImageButton>(R.id.heartButton).setImageResource(R.drawable.ic_heart_outline)
                    trackBookmark((fragment.requireActivity().application as de.garmemex.hitradioffh.App).tracker, "remove", stationName, artist, title, false)
                } else {
                    fragment.showVotingNotification(PlayerFragment.VotingNotificationKind.BOOKMARK_ADD)
                    fragment.requireView().findViewById<ImageButton>(R.id.heartButton).setImageResource(R.drawable.ic_heart_filled)
                    trackBookmark((fragment.requireActivity().application as de.garmemex.hitradioffh.App).tracker, "add", stationName, artist, title, false)
                }

                // The empty-string fallbacks never apply here, since both ids were checked as
                // non-blank above.
                fragment.playerFragmentViewModel.onBookmark(fragment.songId ?: "", fragment.songMasterId ?: "")
            }
        }
    }
}
