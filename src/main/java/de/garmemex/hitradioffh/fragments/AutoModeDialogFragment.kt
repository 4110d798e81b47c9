/*
 * Runs the car-mode player dialog: a three-column station grid, play/stop, traffic and news, like,
 * dislike and a bookmark heart. The binding exists only between onCreateView and onDestroyView.
 * The player listener is added in onStart and removed in onStop, and the companion's showing flag
 * marks the same span. Station taps and play/stop go through the host activity's playerCallback.
 * Votes and bookmarks go to PlayerFragmentViewModel, and each ends in a notification that disables
 * the three song buttons.
 */
package de.garmemex.hitradioffh.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.GridLayoutManager
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.api.auto.AutoTrafficNewsResponse
import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.databinding.AutoModePlayerBinding
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.player.StationAutoAdapter
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import de.garmemex.hitradioffh.tracking.trackCarMode
import kotlinx.coroutines.launch
import timber.log.Timber

/** The car-mode player, shown above the main screen (auto_mode_player) */
class AutoModeDialogFragment : DialogFragment() {

    /**
     * Built on first access by invoking the object made from this fragment and the closure, so
     * every later read returns that same view model.
     */
    val playerFragmentViewModel: PlayerFragmentViewModel by lazy {
        AutoModeDialogFragmentSpecialInlinedSharedViewModelDefaultClosure2(
            this, null, AutoModeDialogFragmentSpecialInlinedSharedViewModelDefaultClosure(this), null
        )()
    }

    /**
     * Non-null only between onCreateView and onDestroyView, so reading binding outside that span
     * throws a NullPointerException.
     */
    private var _binding: AutoModePlayerBinding? = null
    val binding: AutoModePlayerBinding
        get() = _binding!!

    /**
     * Null when the fragment is detached or hosted by another activity, and every call made
     * through it is then skipped.
     */
    private val mainHostActivity: MainHostActivity?
        get() = activity as? MainHostActivity

    /**
     * Held in a field so that onStop can remove the very object that onStart added.
     */
    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            renderPlayButton(isPlaying)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // attachToRoot is false because the dialog attaches the returned root itself.
        _binding = AutoModePlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        startAutoMode()
    }

    override fun onStart() {
        super.onStart()
        // Marks the span in which the player listener is registered.
        showing = true
        registerMediaControllerCallback()
    }

    override fun onStop() {
        showing = false
        unRegisterMediaControllerCallback()
        super.onStop()
    }

    override fun onDestroyView() {
        // Dropped so the destroyed views are not kept alive, which is why renderPlayButton reads
        // _binding rather than binding.
        _binding = null
        super.onDestroyView()
    }

    private fun startAutoMode() {
        // The tracker!! throws if App has none, and the start event is recorded each time the view
        // is created.
        val matomoTracker = (requireActivity().application as App).tracker!!
        trackCarMode(matomoTracker, "start")

        // The adapter's second argument is ignored: a tap tracks the station's name and plays its
        // key.
        val stationAutoAdapter = StationAutoAdapter { station, _ ->
            trackCarMode(matomoTracker, "station", station.name)
            mainHostActivity?.playerCallback?.playStation(station.key)
        }
        binding.ffhViewPagerRecyclerView.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.ffhViewPagerRecyclerView.adapter = stationAutoAdapter
        // Observed with viewLifecycleOwner so the observer ends with the view; a null from
        // getAutoStations shows an empty grid.
        playerFragmentViewModel.getStationsUpdate().observe(viewLifecycleOwner, Observer {
            stationAutoAdapter.setData(playerFragmentViewModel.getAutoStations(it) ?: emptyList())
        })

        binding.trafficImageView.setOnClickListener {
            // Runs in the fragment's lifecycleScope, which is cancelled when the fragment is
            // destroyed rather than when only its view is.
            lifecycleScope.launch(block = AutoModeDialogFragmentStartAutoModeClosure1x3x1(matomoTracker, this))
        }
        binding.newsImageView.setOnClickListener {
            lifecycleScope.launch(block = AutoModeDialogFragmentStartAutoModeClosure1x4x1(matomoTracker, this))
        }
        binding.imgIconPlay.setOnClickListener {
            // The comparison with true counts a missing host as not playing, so the tap tries
            // playerPlay, which is skipped as well without a host.
            if (mainHostActivity?.isPlaying() == true) {
                mainHostActivity?.playerCallback?.stop()
            } else {
                mainHostActivity?.playerCallback?.playerPlay()
            }
        }
        binding.thumbsUpButton.setOnClickListener { vote("like", R.string.voting_notification_like) }
        binding.thumbsDownButton.setOnClickListener { vote("dislike", R.string.voting_notification_dislike) }
        binding.heartButton.setOnClickListener { bookmark() }
        binding.icCloseAutoMode.setOnClickListener {
            trackCarMode(matomoTracker, "close")
            mainHostActivity?.dismissAutoModeDialogFragment()
        }
    }

    /** Plays the news or traffic items as a playlist, labelled so that the page can clear them again */
    fun playNewsDataForAuto(items: List<AutoTrafficNewsResponse>) {
        Timber.d("playNewsDataForAuto: ${items.size} items")
        if (items.isEmpty()) return
        // Each item's key becomes both the uuid and the audio id, and sublabel and label fill
        // artist and title. Colors ["#f00","#00f"] give start "#f00" and end "#00f", one color
        // fills both, and none gives "". An audioType matching a label's name in any case picks
        // that label; otherwise DEFAULT is used.
        val podcasts = items.map {
            Podcast(
                it.key, it.key, false, it.currentPlaybackPosition, it.sublabel, it.label, it.audio, it.duration,
                it.image, it.sharetext, it.landingpage, it.color.firstOrNull() ?: "", it.color.lastOrNull() ?: "",
                null, requireContext().applicationContext,
                AutoModeLabel.values().find { label -> label.name.equals(it.audioType, true) } ?: AutoModeLabel.DEFAULT
            )
        }
        // Without a host activity nothing is played.
        mainHostActivity?.playerCallback?.playerPlaylist(podcasts)
    }

    private fun currentSong(): Pair<String, String>? {
        val dminfos = playerFragmentViewModel.viewState.value?.currentEventMetadata?.playlistEventResponse?.current?.dminfos
        val songId = dminfos?.id
        val songMasterId = dminfos?.masterid
        // A blank id or master id shows the no-song message and returns null, which stops both
        // vote and bookmark.
        if (songId.isNullOrBlank() || songMasterId.isNullOrBlank()) {
            showVotingNotification(getString(R.string.voting_notification_no_song_running))
            return null
        }
        return songId to songMasterId
    }

    private fun vote(action: String, textId: Int) {
        val (songId, songMasterId) = currentSong() ?: return
        // The view model takes the master id before the song id.
        playerFragmentViewModel.onVoteRequest(action, songMasterId, songId)
        showVotingNotification(getString(textId))
    }

    private fun bookmark() {
        // Bookmarking needs a login response; without one only the message is shown.
        if (playerFragmentViewModel.loginResponse == null) {
            showVotingNotification(getString(R.string.bookmark_not_logged_in_message))
            return
        }
        val (songId, songMasterId) = currentSong() ?: return
        // Read before onBookmark runs, so the message reflects the state the tap started from: a
        // song not yet bookmarked shows bookmark_added.
        val added = !playerFragmentViewModel.isBookmarked(songId, songMasterId)
        playerFragmentViewModel.onBookmark(songId, songMasterId)
        showVotingNotification(getString(if (added) R.string.bookmark_added else R.string.bookmark_removed))
    }

    private fun showVotingNotification(text: String) {
        binding.votingNotificationText.text = text
        // The like, heart and dislike buttons are disabled as the notification appears.
        binding.thumbsUpButton.isEnabled = false
        binding.heartButton.isEnabled = false
        binding.thumbsDownButton.isEnabled = false
        realShowVotingNotification(binding.votingNotificationIcon, binding.votingNotificationView, binding.votingNotificationText)
    }

    /**
     * Views are set opaque and visible first, so a repeated notification starts fully shown
     * whatever an earlier one left; the rest runs in the view's lifecycle scope and ends with the
     * view.
     */
    fun realShowVotingNotification(votingIcon: ImageView, votingView: View, votingText: TextView) {
        listOf(votingIcon, votingView, votingText).forEach {
            it.alpha = 1f
            it.visibility = View.VISIBLE
        }
        viewLifecycleOwner.lifecycleScope.launch(
            block = AutoModeDialogFragmentRealShowVotingNotificationClosure2(votingIcon, votingView, votingText, this)
        )
    }

    private fun renderPlayButton(isPlaying: Boolean) {
        // The safe call makes this do nothing while no view exists.
        _binding?.imgIconPlay?.isSelected = isPlaying
    }

    fun registerMediaControllerCallback() {
        mainHostActivity?.media3Controller?.addListener(playerListener)
        // Drawn once on registering, because the listener reports only later changes.
        renderPlayButton(mainHostActivity?.isPlaying() == true)
    }

    fun unRegisterMediaControllerCallback() {
        mainHostActivity?.media3Controller?.removeListener(playerListener)
    }

    companion object {
        /**
         * A single flag in the companion, so isShowing can be asked without an instance and
         * answers for the whole process.
         */
        private var showing = false

        fun isShowing(): Boolean = showing
    }
}
