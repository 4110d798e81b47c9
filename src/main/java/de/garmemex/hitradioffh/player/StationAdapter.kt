/*
 * Feeds a RecyclerView that appears endless: it reports Int.MAX_VALUE items and folds every
 * adapter position onto the stations list with a modulo around the middle position. One station
 * index can be marked as the album slot. There the holder loads the album cover URL instead of the
 * station logo, gets the click callback, and reports the loaded callback once the image loads or
 * fails. setData replaces the stations and hands the album arguments to setAlbumData, which stores
 * them and refreshes the old and new slots.
 */
package de.garmemex.hitradioffh.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.glide.loadUrl
import timber.log.Timber

class StationAdapter : RecyclerView.Adapter<StationViewHolder>() {
    val stations = mutableListOf<StationEntity>()
    /**
     * Station list index, not adapter position, of the album slot; null means there is no slot.
     */
    var _albumPosition: Int? = null
    var _albumCoverUrl: String? = null
    /**
     * Assigned from the parent in onCreateViewHolder and used later by the error fallback, so it
     * is only initialised once a holder has been created.
     */
    lateinit var context: Context

    //region Callbacks
    var _albumCoverLoadedCallback: (() -> Unit)? = null
    var _albumCoverOnClickCallback: (() -> Unit)? = null
    //endregion

    fun setData(
        newStations: List<StationEntity>,
        position: Int? = null,
        albumCoverUrl: String? = null,
        albumCoverLoadedCallback: (() -> Unit)? = null,
        albumCoverOnClickCallback: (() -> Unit)? = null
    ) {
        stations.clear()
        stations.addAll(newStations)
        Timber.d("setData: ${newStations.map { s -> s.key }}")

        // TODO: check if this gets called unnecessary
        setAlbumData(
            position,
            albumCoverUrl,
            albumCoverLoadedCallback,
            albumCoverOnClickCallback
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StationViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.station_item, parent, false)
        return StationViewHolder(view)
    }

    /**
     * Maps through the station index, so every repeated copy of the same station in the endless
     * list returns the same id, derived from the key's hash.
     */
    override fun getItemId(position: Int): Long {
        val station = stations[convertCurrentItemToStationListPosition(position)]
        return station.key.hashCode().toLong()
    }

    override fun onBindViewHolder(holder: StationViewHolder, currentItem: Int) {
        Timber.d("onBindViewHolder: $currentItem")
        val stationListPosition = convertCurrentItemToStationListPosition(currentItem)
        val station = stations[stationListPosition]
        Timber.d("onBindViewHolder: stationListPosition $stationListPosition ${station.key}")

        val stationListAlbumPosition = _albumPosition
        val albumCoverOnClickCallback = _albumCoverOnClickCallback
        // Assigned on every bind, so a recycled holder drops a callback left from an earlier album
        // slot; only the holder whose station index equals _albumPosition gets one.
        holder.albumCoverOnSingleTapConfirmedCallback =
            if (stationListAlbumPosition != null && stationListAlbumPosition == stationListPosition) {
                if (albumCoverOnClickCallback != null) {
                    albumCoverOnClickCallback
                } else {
                    null
                }
            } else {
                null
            }

        // TODO: check with podcast details tracks list
        // TODO: reused view holder causes issues when positions overlap

        // check if album cover was set
        val stationAlbumCoverUrl: String? = if (_albumPosition != null
            && _albumPosition == stationListPosition
            && _albumCoverUrl.isNullOrBlank().not()
        ) {
            // use the set album cover url
            _albumCoverUrl
        } else {
            // Example: with _albumPosition 2 and a non-blank _albumCoverUrl, index 2 loads that
            // URL; every other index, or a blank URL, loads the station logo.
            station.logo
        }
        Timber.d("onBindViewHolder. _albumPosition $_albumPosition _albumCoverUrl $_albumCoverUrl")

        holder.imageView?.apply {
            loadUrl(
                this,
                stationAlbumCoverUrl,
                onLoadSuccess = {
                    Timber.d("StationAdapter:$stationAlbumCoverUrl")
                    if (_albumPosition != null
                        && _albumPosition == stationListPosition
                        && _albumCoverUrl.isNullOrBlank().not()
                    ) {
                        // The album fields are read again when the load finishes, so this checks
                        // the state at load time, not at bind time.
                        _albumCoverLoadedCallback?.invoke()
                    }
                },
                onLoadError = { e ->
                    Timber.e(e)
                    if (_albumPosition == stationListPosition && _albumCoverUrl.isNullOrBlank().not()) {
                        _albumCoverLoadedCallback?.invoke()
                    }
                    try {
                        // After reporting, the fallback posts a Glide load of the station logo to
                        // the main looper, using the adapter's context, into the same holder's
                        // image view.
                        Handler(Looper.getMainLooper()).post {
                            val adapterContext = this@StationAdapter.context
                            Glide.get(adapterContext).requestManagerRetriever.get(adapterContext)
                                .load(station.logo)
                                .into(holder.imageView!!)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                })
        }
    }

    override fun getItemCount(): Int {
        // An empty list reports 0, so nothing is bound and the modulo in the converter never
        // divides by a zero size during binding.
        return if (stations.isNotEmpty()) {
            // TODO: potential problems because of integer limit. used because of infinite scrolling
            Integer.MAX_VALUE
        } else {
            0
        }
    }

    override fun onViewAttachedToWindow(holder: StationViewHolder) {
        Timber.d("onViewAttachedToWindow: ${holder.hashCode()}")
        super.onViewAttachedToWindow(holder)
    }

    // region Convert
    fun convertCurrentItemToStationListPosition(currentItem: Int): Int {
        // Example with 5 stations: Int.MAX_VALUE / 2 is 1073741823, so item 1073741825 gives 2,
        // and item 0 gives -1073741823 % 5 = -3, which the next step lifts to 2.
        var stationListPosition = (currentItem - (Int.MAX_VALUE / 2)) % stations.size
        // % keeps the dividend's sign, so positions below the middle need one size added.
        if (stationListPosition < 0) {
            stationListPosition += stations.size
        }
        return stationListPosition
    }

    fun convertStationListPositionToCurrentItem(stationListPosition: Int): Int {
        // Inverse of the conversion above for the central copy only: index 2 becomes 1073741825.
        return stationListPosition + (Int.MAX_VALUE / 2)
    }
    // endregion

    fun setAlbumData(
        position: Int?,
        albumCoverUrl: String?,
        albumCoverLoadedCallback: (() -> Unit)? = null,
        albumCoverOnClickCallback: (() -> Unit)? = null
    ): Boolean {
        Timber.d("setAlbumData: position $position")
        Timber.d("setAlbumData: albumCoverUrl $albumCoverUrl")
        // Skips when neither the position nor the URL changed, or when no slot is set and the new
        // URL is null; it returns false then, and true after storing new data.
        return if ((position == _albumPosition
                    && albumCoverUrl == _albumCoverUrl)
            || (_albumPosition == null && albumCoverUrl == null)
        ) {
            Timber.d("setAlbumData: skipped setting new data")
            false
        } else {
            Timber.d("setAlbumData: set new data")
            // remember last album position
            val lastStationListAlbumPosition = _albumPosition

            // set the new album info
            _albumCoverUrl = albumCoverUrl
            _albumPosition = position

            // set callbacks
            _albumCoverLoadedCallback = albumCoverLoadedCallback
            _albumCoverOnClickCallback = albumCoverOnClickCallback

            // redraw old view where the album was placed, so the onBind gets called.
            // or else the view would stay the same and never repopulate the album cover with live data
            if (lastStationListAlbumPosition != null && lastStationListAlbumPosition != position) {
                // Example: moving the slot from 1 to 3 refreshes item 1073741824 here and item
                // 1073741826 below.
                notifyItemChanged(convertStationListPositionToCurrentItem(lastStationListAlbumPosition))
            }

            if (_albumPosition != null) {
                // redraw current view where the album cover should be
                notifyItemChanged(convertStationListPositionToCurrentItem(_albumPosition!!))
                Timber.d("setAlbumData: convertStationListPositionToCurrentItem = ${convertStationListPositionToCurrentItem(_albumPosition!!)}")
            }

            true
        }
    }
}
