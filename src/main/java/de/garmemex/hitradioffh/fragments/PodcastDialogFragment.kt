/*
 * Drives the podcast player screen. It renders the current podcast, its playback position and the
 * playlist from the shared PlayerFragmentViewModel, and it turns button, slider and list gestures
 * into calls on the host MainHostActivity's player callback. Data flows in through LiveData
 * observers tied to the view lifecycle. Play state arrives through a Player.Listener that is
 * attached to the activity's media controller in onStart and removed in onStop. The binding,
 * adapter and touch helper exist only between onCreateView and onDestroyView, so code that can run
 * outside that span reads them through null checks.
 */
package de.garmemex.hitradioffh.fragments

import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.listItemsSingleChoice
import android.widget.TextView
import com.google.android.material.slider.Slider
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.chromecast.ChromeCastManager
import de.garmemex.hitradioffh.databinding.PodcastPlayerBinding
import de.garmemex.hitradioffh.glide.loadUrl
import de.garmemex.hitradioffh.main.MainHostActivity
import de.garmemex.hitradioffh.player.ItemTouchHelperCustom
import de.garmemex.hitradioffh.player.PlayerFragmentViewModel
import de.garmemex.hitradioffh.player.PodcastItemAdapter
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import timber.log.Timber

/**
 * Seconds jumped per long press on the left or right skip button, sent as the amount of a backward
 * or forward scrub.
 */
private const val SCRUB_SECONDS = 15.0

/** The podcast player, shown above the main screen while the page's playlist plays (podcast_player) */
class PodcastDialogFragment : Fragment() {

    /**
     * Obtained through Koin's sharedViewModel, so this fragment and its host activity read the
     * same view state.
     */
    val playerFragmentViewModel: PlayerFragmentViewModel by sharedViewModel()
    val chromeCastManager: ChromeCastManager by inject()
    val mediaQueueRepository: MediaQueueRepository by inject()

    /**
     * Non-null from onCreateView until onDestroyView; binding throws NullPointerException if read
     * outside that span.
     */
    private var _binding: PodcastPlayerBinding? = null
    val binding: PodcastPlayerBinding
        get() = _binding!!

    /**
     * Set while the user drags the seek slider, so the position observer stops moving the thumb
     * under the finger.
     */
    var disableSeekBarUpdates = false
    /**
     * Filled from the on-air song's metadata by the second viewState observer; vote sends nothing
     * unless both this and songMasterId are non-blank.
     */
    var songId: String? = null
    var songMasterId: String? = null
    private var podcastItemAdapter: PodcastItemAdapter? = null
    private var itemTouchHelper: ItemTouchHelper? = null

    private val mainHostActivity: MainHostActivity?
        get() = activity as? MainHostActivity

    val seekBarTouchListener = object : Slider.OnSliderTouchListener {
        override fun onStartTrackingTouch(slider: Slider) {
            disableSeekBarUpdates = true
        }

        override fun onStopTrackingTouch(slider: Slider) {
            // Sends the released slider value as an absolute position in seconds, because
            // renderPodcast sets valueTo to the podcast's duration in seconds.
            mainHostActivity?.playerCallback?.playerScrub("set", slider.value.toDouble())
            lifecycleScope.launch(block = PodcastDialogFragmentSeekBarTouchListenerOnStopTrackingTouchClosure1x1(this@PodcastDialogFragment))
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Maps play state onto the button's progress, 1 when playing and 0 when not; the
            // null-safe access tolerates a callback arriving with no view.
            _binding?.playButton?.progress = if (isPlaying) 1f else 0f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = PodcastPlayerBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A tapped row plays the queue element at its position from 0.0 seconds. A drag-handle
        // touch starts a drag through itemTouchHelper, which is created just below and is read
        // only when the touch happens.
        val adapter = PodcastItemAdapter(mediaQueueRepository, { _, position ->
            mainHostActivity?.playerCallback?.playerPlayElement(position, 0.0)
        }, { holder -> itemTouchHelper?.startDrag(holder) })
        podcastItemAdapter = adapter
        binding.podcastItemList.layoutManager = LinearLayoutManager(requireContext())
        binding.podcastItemList.adapter = adapter
        itemTouchHelper = ItemTouchHelper(ItemTouchHelperCustom(playerFragmentViewModel, adapter)).apply {
            attachToRecyclerView(binding.podcastItemList)
        }

        binding.podcastSeekBar.addOnSliderTouchListener(seekBarTouchListener)
        binding.playButton.setOnClickListener {
            if (isPlaying()) mainHostActivity?.playerCallback?.stop() else mainHostActivity?.playerCallback?.playerPlay()
        }
        binding.playLeftButton.setOnClickListener { mainHostActivity?.playerCallback?.skipBackward() }
        binding.playRightButton.setOnClickListener { mainHostActivity?.playerCallback?.skipForward() }
        binding.playLeftButton.setOnLongClickListener {
            mainHostActivity?.playerCallback?.playerScrub("backward", SCRUB_SECONDS)
            true
        }
        binding.playRightButton.setOnLongClickListener {
            mainHostActivity?.playerCallback?.playerScrub("forward", SCRUB_SECONDS)
            true
        }
        binding.thumbsUpButton.setOnClickListener { vote("like", R.string.voting_notification_like) }
        binding.thumbsDownButton.setOnClickListener { vote("dislike", R.string.voting_notification_dislike) }
        binding.sleepTimerView.setOnClickListener { chooseSleepTimer() }
        binding.stationChooserImageView.setOnClickListener { showStationChooser() }
        // These three views are nullable in the binding, meaning some variants of the layout lack
        // them; a missing one simply gets no listener.
        binding.autoModeImageView?.setOnClickListener { mainHostActivity?.openAutoModeDialogFragment(true) }
        binding.arrowDownImageView?.setOnClickListener { mainHostActivity?.dismissPodcastDialogFragment() }
        binding.playlistImageView?.setOnClickListener {
            binding.podcastItemList.isVisible = !binding.podcastItemList.isVisible
        }

        playerFragmentViewModel.viewState.observe(viewLifecycleOwner, Observer { viewState ->
            val podcastEvent = viewState.podcastEvent ?: return@Observer
            podcastEvent.podcasts.getOrNull(podcastEvent.position)?.let { renderPodcast(it) }
            setNewPodcasts()
        })
        // the song on air, which the thumbs vote for as in the player
        playerFragmentViewModel.viewState.observe(viewLifecycleOwner, PodcastDialogFragmentSamAndroidxLifecycleObserverClosure0 { viewState: Any? ->
            val dminfos = (viewState as PlayerFragmentViewModel.ViewState).currentEventMetadata?.playlistEventResponse?.current?.dminfos
            songId = dminfos?.id
            songMasterId = dminfos?.masterid
        })
        playerFragmentViewModel.getPodcastPastMilliseconds().observe(viewLifecycleOwner, Observer { milliseconds ->
            if (!disableSeekBarUpdates) renderPosition(milliseconds / 1000)
        })
        playerFragmentViewModel.getSleepTimerSeconds().observe(viewLifecycleOwner, Observer { seconds ->
            binding.sleepTimerView.text = if (seconds > 0) formatTime(seconds) else ""
        })
        playerFragmentViewModel.sendEventToWeb.observe(viewLifecycleOwner, Observer { setNewPodcasts() })
    }

    override fun onStart() {
        super.onStart()
        registerMediaControllerCallback()
    }

    override fun onStop() {
        unRegisterMediaControllerCallback()
        super.onStop()
    }

    override fun onDestroyView() {
        itemTouchHelper = null
        podcastItemAdapter = null
        // Clears view-bound references so the destroyed view is not retained and later callbacks
        // see null and return early.
        _binding = null
        super.onDestroyView()
    }

    private fun renderPodcast(podcast: Podcast) {
        binding.stationTextViewPodcast.text = podcast.title
        binding.artistTextViewPodcast.text = podcast.artist
        binding.podCastImageView?.loadUrl(podcast.image, {}, { Timber.e(it) })
        // The slider range must not be empty, so a duration of 0 still yields a range from 0 to 1.
        binding.podcastSeekBar.valueTo = podcast.durationInSeconds.toFloat().coerceAtLeast(1f)
        binding.totalTime.text = formatTime(podcast.durationInSeconds.toInt())
        // Places the slider at the repository's current position right away instead of waiting for
        // the next position update.
        renderPosition((mediaQueueRepository.getPodcastPastMilliseconds() / 1000))
    }

    private fun renderPosition(seconds: Int) {
        // Returns when the view is gone; after this check, binding is known to be non-null.
        val slider = _binding?.podcastSeekBar ?: return
        showSliderPosition(slider, binding.remainingTime, seconds)
    }

    private fun vote(action: String, textId: Int) {
        val masterId = songMasterId
        val id = songId
        // Without both IDs of the on-air song, no vote is sent and the user is told that no song
        // is running.
        if (masterId.isNullOrBlank() || id.isNullOrBlank()) {
            showVotingNotification(getString(R.string.voting_notification_no_song_running))
            return
        }
        playerFragmentViewModel.onVoteRequest(action, masterId, id)
        showVotingNotification(getString(textId))
    }

    private fun showVotingNotification(text: String) {
        binding.votingNotificationText.text = text
        // Both vote buttons are disabled as soon as any notification shows, including the no-song
        // one.
        binding.thumbsUpButton.isEnabled = false
        binding.thumbsDownButton.isEnabled = false
        listOf(binding.votingNotificationIcon, binding.votingNotificationView, binding.votingNotificationText).forEach {
            it.alpha = 1f
            it.visibility = View.VISIBLE
        }
        // The follow-up runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch(
            block = PodcastDialogFragmentRealShowVotingNotificationClosure2(
                binding.votingNotificationIcon, binding.votingNotificationView, binding.votingNotificationText, this
            )
        )
    }

    /** Shows the page's playlist with the current item marked */
    fun setNewPodcasts() {
        // Returns when no view exists, since the adapter lives only as long as the view.
        val adapter = podcastItemAdapter ?: return
        adapter.currentPlayingId = playerFragmentViewModel.getCurrentPodcast()?.uuid
        adapter.setData(playerFragmentViewModel.getCurrentPodcasts())
        adapter.notifyDataSetChanged()
    }

    fun isPlaying(): Boolean = mainHostActivity?.isPlaying() == true

    fun chooseSleepTimer() {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val sleepTimerValues = resources.getStringArray(R.array.sleep_timer_values)
        // Looks up the stored minutes, as a string, in the value array; a stored value absent from
        // the array gives index -1.
        val startIndex = sleepTimerValues.indexOf(sharedPrefs.getInt("sleeptimer_minutes", 0).toString())
        val dialog = MaterialDialog(requireContext())
        dialog.show {
            listItemsSingleChoice(
                R.array.sleep_timer_entries,
                initialSelection = startIndex,
                selection = PodcastDialogFragmentChooseSleepTimerResultClosure1x1(sleepTimerValues, sharedPrefs, dialog, this@PodcastDialogFragment)
            )
        }
    }

    fun showStationChooser() {
        // Dismisses this player first, then launches the follow-up in the fragment's
        // lifecycleScope instead of the view's.
        mainHostActivity?.dismissPodcastDialogFragment()
        lifecycleScope.launch(block = PodcastDialogFragmentShowStationChooserClosure1x1(this))
    }

    fun registerMediaControllerCallback() {
        mainHostActivity?.media3Controller?.addListener(playerListener)
        // The listener reports only changes, so the button is synced once here to the current
        // state.
        _binding?.playButton?.progress = if (isPlaying()) 1f else 0f
    }

    fun unRegisterMediaControllerCallback() {
        mainHostActivity?.media3Controller?.removeListener(playerListener)
    }
}

/**
 * Minutes are not wrapped into hours: 125 gives 2:05 and 3725 gives 62:05.
 */
private fun formatTime(seconds: Int): String = String.format("%d:%02d", seconds / 60, seconds % 60)

/** A player's slider at the position, and the time that remains beside it */
internal fun showSliderPosition(slider: Slider, remainingTime: TextView, seconds: Int) {
    // Clamped because the Material Slider rejects a value outside valueFrom to valueTo; for
    // example, 400 s on a 300 s slider becomes 300.
    slider.value = seconds.toFloat().coerceIn(slider.valueFrom, slider.valueTo)
    // Remaining time comes from the clamped value, so with valueTo 300 and 120 s it shows -3:00,
    // and at the end it shows -0:00.
    remainingTime.text = "-" + formatTime((slider.valueTo - slider.value).toInt())
}
