/*
 * Shows podcast cover images in a RecyclerView. Each item inflates podcast_item and loads the
 * podcast's image URL into the holder's image view, logging success or failure. setData replaces
 * the backing list and lets DiffUtil dispatch only the rows that actually changed.
 */
package de.garmemex.hitradioffh.player

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.glide.loadUrl

import timber.log.Timber

class PodcastAdapter : RecyclerView.Adapter<PodcastViewHolder>() {

    private val podcasts = mutableListOf<Podcast>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.podcast_item, parent, false)
        return PodcastViewHolder(view)
    }

    override fun getItemCount() = podcasts.size

    override fun onBindViewHolder(holder: PodcastViewHolder, position: Int) {
        Timber.d("onBindViewHolder: $position")

        val podcast = podcasts[position]

        val image = podcast.image

        // The image view is nullable on the holder; when it is absent nothing is loaded and
        // neither callback runs.
        holder.imageView?.loadUrl(image, {
            Timber.d("onBindViewHolder: onSuccess $image")
        }, {
            Timber.e(it)
        })
    }

    /**
     * The diff is computed while the list still holds the old items, since the callback compares
     * old against new. The updates are dispatched only after the swap, so the adapter already
     * reports the new size when rows are inserted or removed.
     */
    fun setData(newPodcasts: List<Podcast>) {
        val diffCallback = PodcastDiffCallback(podcasts, newPodcasts)
        val diffResult = DiffUtil.calculateDiff(diffCallback)

        podcasts.clear()
        podcasts.addAll(newPodcasts)

        diffResult.dispatchUpdatesTo(this)

        Timber.d("setData: $newPodcasts")
    }
}
