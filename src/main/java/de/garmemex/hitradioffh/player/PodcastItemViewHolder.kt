/*
 * Caches the views of one podcast list row by looking each one up once in the row's root view. It
 * also carries two mutable slots, the bound podcast and its position, for the code that fills and
 * handles the row.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.Podcast

class PodcastItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var podcast: Podcast? = null
    /**
     * Stays -1 until a position is assigned.
     */
    var pos: Int = -1
    var coverImage: ImageView? = itemView.findViewById(R.id.podcastCoverIv)
    var title: TextView? = itemView.findViewById(R.id.podcastTitleTv)
    var artist: TextView? = itemView.findViewById(R.id.podcastArtistTv)
    var listPlayBtn: ImageView? = itemView.findViewById(R.id.listPlayBtn)
    var dragPodcastItem: ImageView? = itemView.findViewById(R.id.dragPodcastItem)
    var badgeIv: ImageView? = itemView.findViewById(R.id.podcastBadge)
    var root = itemView.findViewById<ConstraintLayout>(R.id.rootPodcastItem)
}
