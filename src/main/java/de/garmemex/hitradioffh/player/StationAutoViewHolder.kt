/*
 * Holds one station row and looks up its image view once, when the holder is created.
 */
package de.garmemex.hitradioffh.player

import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import de.garmemex.hitradioffh.R

class StationAutoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var imageView: ImageView? = itemView.findViewById(R.id.autoImageView)
}
