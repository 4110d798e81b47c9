/*
 * Wraps a stored station as a media queue item and starts loading its logo as a bitmap during
 * construction. The load completes asynchronously, so stationBitmap may still be null when read.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v4.media.MediaDescriptionCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

import timber.log.Timber

data class StationQueueItem(
    override val mediaId: String,
    override var mediaDescription: MediaDescriptionCompat,
    override var originalMediaDescription: MediaDescriptionCompat,

    val station: StationEntity,
    private var context: Context

) : MediaQueueItem() {

    /**
     * Set only by the Glide callback, and stays null if the logo fails to load.
     */
    var stationBitmap: Bitmap? = null

    init {
        Timber.d("Loading Station Bitmap :: $mediaId")
        val glide = Glide.get(context).requestManagerRetriever.get(context)
        glide.asBitmap()
            .load(station.logo)
            .into(object : CustomTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    stationBitmap = resource
                }

                // The bitmap stays set even when Glide clears the target.
                override fun onLoadCleared(placeholder: Drawable?) {}
            })
    }
}
