/*
 * Drives a reorderable podcast queue list. Each row shows a cover, title, artist, a completion
 * badge and a play or pause icon, and passes row clicks and drag-handle touches to the supplied
 * callbacks. Full binds fill every view, while notifications carrying a payload only refresh the
 * badge and play icon through updateStates. The move, remove and refresh methods change the
 * backing list and send the matching notifications together, while setData swaps the list without
 * notifying.
 */
package de.garmemex.hitradioffh.player

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.PodcastCompletionState
import de.garmemex.hitradioffh.glide.loadUrl

import timber.log.Timber

class PodcastItemAdapter(
    private var mediaQueueRepository: MediaQueueRepository,
    private var onItemClicked: (podcast: Podcast, position: Int) -> Unit,
    private var onItemTouched: (RecyclerView.ViewHolder) -> Unit,
) :
    RecyclerView.Adapter<PodcastItemViewHolder>() {

    private val podcasts = mutableListOf<Podcast>()
    /**
     * Uuid compared with each podcast's uuid in updateStates to choose between the pause and play
     * icon.
     */
    var currentPlayingId: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastItemViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.podcast_item_list, parent, false)
        return PodcastItemViewHolder(view)
    }

    override fun getItemCount(): Int = podcasts.size

    override fun onBindViewHolder(
        holder: PodcastItemViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // A non-empty payload comes from updateItemState or updateItemWithId, so only the state
        // icons are redrawn and the cover is not reloaded. Without a payload the call falls back
        // to the full bind below.
        if (payloads.isNotEmpty()) {
            val podcast = podcasts[position]

            Timber.d(
                "onBindViewHolder (with Payloads) :: " +
                        "Podcast = ${podcast.title}, Pos = $position, payloads $payloads"
            )

            updateStates(holder, podcast)
        } else super.onBindViewHolder(holder, position, payloads)
    }

    override fun onBindViewHolder(holder: PodcastItemViewHolder, position: Int) {
        val podcast = podcasts[position]

        Timber.d(
            "onBindViewHolder :: " +
                    "Podcast = ${podcast.title}, Pos = $position" +
                    " Current Playing Id: $currentPlayingId"
        )

        setDataToViews(holder, podcast, position)
    }

    private fun updateStates(holder: PodcastItemViewHolder, podcast: Podcast) {
        var completionStatus =
            mediaQueueRepository.getTemporaryCompletionStatus(audioId = podcast.audioId)

        // A temporary NEW status counts as no override, and the podcast's stored status decides
        // instead. For example, temporary NEW with stored PARTIALLY shows the half-circle badge.
        if (completionStatus == PodcastCompletionState.NEW) completionStatus =
            podcast.completionStatus

        when (completionStatus) {
            PodcastCompletionState.NEW -> {
                holder.badgeIv?.setImageResource(R.drawable.ic_badge)
                holder.badgeIv?.isVisible = true
            }

            PodcastCompletionState.PARTIALLY -> {
                holder.badgeIv?.setImageResource(R.drawable.half_circle)
                holder.badgeIv?.isVisible = true
            }

            PodcastCompletionState.UNKNOWN, PodcastCompletionState.COMPLETED -> {
                holder.badgeIv?.isGone = true
            }
        }

        if (!podcast.uuid.equals(currentPlayingId)) {
            holder.listPlayBtn?.setImageResource(R.drawable.ic_play_small)
        } else {
            holder.listPlayBtn?.setImageResource(R.drawable.ic_pause_small)
        }
    }

    private fun setDataToViews(holder: PodcastItemViewHolder, podcast: Podcast, position: Int) {
        holder.podcast = podcast
        holder.pos = position

        holder.coverImage?.loadUrl(podcast.image, {}, {
            it?.printStackTrace()
        })

        holder.title?.text = podcast.title
        holder.artist?.text = podcast.artist

        // The holder is stored as the view's tag so the click listener reads the holder's podcast
        // and pos at click time.
        holder.root?.tag = holder

        updateStates(holder, podcast)

        holder.root?.setOnClickListener {
            if (it.tag is PodcastItemViewHolder) {
                val holderTag = it.tag as PodcastItemViewHolder
                val podcastFromTag = holderTag.podcast
                val posFromTag = holderTag.pos
                // Clicks on a holder without a podcast or with a negative pos are ignored.
                if (podcastFromTag == null || posFromTag < 0) return@setOnClickListener

                onItemClicked(podcastFromTag, posFromTag)
            }
        }

        holder.dragPodcastItem?.tag = holder
        // The drag handle appears only when the list has at least two items, since a single row
        // cannot be reordered.
        if (podcasts.count() >= 2) {
            holder.dragPodcastItem?.isVisible = true
        } else {
            holder.dragPodcastItem?.isVisible = false
        }
        holder.dragPodcastItem?.setOnTouchListener { v, event ->
            if (v.tag is PodcastItemViewHolder) {
                val holderTag = v.tag as PodcastItemViewHolder
                onItemTouched(holderTag)
            }
            // Returning false leaves the touch event unconsumed after the callback has received
            // the holder to drag.
            false
        }
    }

    /**
     * Moves the item in the backing list, then reports the move and rebinds both end positions so
     * their stored pos matches. For example, [A,B,C] moved from 0 to 2 becomes [B,C,A].
     */
    fun updateItemMove(fromPos: Int, toPos: Int) {
        val itemToMove = podcasts.removeAt(fromPos)
        podcasts.add(toPos, itemToMove)
        notifyItemMoved(fromPos, toPos)
        notifyItemChanged(fromPos)
        notifyItemChanged(toPos)
    }

    fun updateItemState(pos: Int) {
        // Positions past the end are ignored. The payload makes onBindViewHolder refresh only the
        // state icons.
        if (pos >= podcasts.size) return
        notifyItemChanged(pos, "payload_for_state")
    }

    /**
     * An unknown uuid makes find return null and indexOf return -1, so nothing is notified.
     */
    fun updateItemWithId(uuid: String) {
        val podcast = podcasts.find { it.uuid == uuid }
        val pos = podcasts.indexOf(podcast)
        if (pos < 0) return
        notifyItemChanged(pos, "payload_for_state")
    }

    fun itemRemoved(position: Int) {
        podcasts.removeAt(position)
        notifyItemRemoved(position)
        // Rows after the removed one shift down and are rebound to refresh their stored pos.
        // Removing position 4 of 5 items leaves size 4, which equals the position, so no range is
        // notified.
        if (position != podcasts.size)
            notifyItemRangeChanged(position, podcasts.size - position)
    }

    /**
     * Replaces the contents without any notify call.
     */
    fun setData(newPodcasts: List<Podcast>) {
        podcasts.clear()
        podcasts.addAll(newPodcasts)
    }
}
