/*
 * Shows stations as a finite list of logos, one row per station, and passes each click to the
 * callback given in the constructor, with the station and its current position. setData diffs the
 * old list against the new one and dispatches only the changes.
 */
package de.garmemex.hitradioffh.player

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.glide.loadUrl
import timber.log.Timber

class StationAutoAdapter(private var onItemClicked: (stationEntity: StationEntity, position: Int) -> Unit) :
    RecyclerView.Adapter<StationAutoViewHolder>() {
    private val stations = mutableListOf<StationEntity>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationAutoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.station_item_auto, parent, false)
        return StationAutoViewHolder(view)
    }

    override fun onBindViewHolder(holder: StationAutoViewHolder, position: Int) {
        val stationEntity = stations[position]
        holder.imageView?.apply {
            loadUrl(this, stationEntity.logo, onLoadSuccess = {

            }, onLoadError = { e ->
                // TODO: log with firebase
                Timber.e(e)
            })
        }

        // Set on every bind, replacing the listener from the holder's previous row; clicks that
        // arrive while the row has no adapter position are ignored.
        holder.imageView?.setOnClickListener {
            // the row may have moved since it was bound
            val boundPosition = holder.bindingAdapterPosition
            if (boundPosition != RecyclerView.NO_POSITION) onItemClicked(stations[boundPosition], boundPosition)
        }
    }

    override fun getItemCount() = stations.size

    fun setData(newStations: List<StationEntity>) {
        // The diff is calculated while stations still holds the old items, before clear and addAll
        // overwrite it.
        val diffStationsCallback = AutoStationsDiffCallback(stations, newStations)
        val diffResult = DiffUtil.calculateDiff(diffStationsCallback)
        stations.clear()
        stations.addAll(newStations)
        diffResult.dispatchUpdatesTo(this)
    }
}
