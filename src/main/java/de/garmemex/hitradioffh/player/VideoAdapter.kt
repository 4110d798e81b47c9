package de.garmemex.hitradioffh.player

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.Video
import de.garmemex.hitradioffh.glide.loadUrl

import timber.log.Timber

/**
 * This class provides a custom Adapter which is used in the RecyclerView for videos.
 */
class VideoAdapter : RecyclerView.Adapter<VideoViewHolder>() {
  private val videos: MutableList<Video> = mutableListOf()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoViewHolder {
    val view: View = LayoutInflater.from(parent.context)
      .inflate(R.layout.video_item, parent, false)
    return VideoViewHolder(view)
  }

  override fun getItemCount() = videos.size

  override fun onBindViewHolder(holder: VideoViewHolder, position: Int) {
    Timber.d("onBindViewHolder: $position")
    val image = videos[position].image

    // Load the image into the imageView of the holder.
    holder.imageView?.loadUrl(
      image,
      {
        Timber.d("StationAdapter:$image")
      },
      { error -> Timber.e(error) })
  }

  /**
   * Replaces all elements of current [videos] list with all elements of [newVideos].
   */
  fun setData(newVideos: List<Video>) {
    val result = DiffUtil.calculateDiff(VideoDiffCallback(videos, newVideos))
    videos.clear()
    videos.addAll(newVideos)
    result.dispatchUpdatesTo(this)

    Timber.d("setData: $newVideos")
  }
}
