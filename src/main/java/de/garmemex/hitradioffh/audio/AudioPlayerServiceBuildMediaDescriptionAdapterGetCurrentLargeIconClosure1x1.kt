/*
 * Picasso target that loads the large notification icon in the background. It passes a
 * successfully loaded bitmap to the notification manager's BitmapCallback.
 */
package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap
import android.graphics.drawable.Drawable

import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import timber.log.Timber

class AudioPlayerServiceBuildMediaDescriptionAdapterGetCurrentLargeIconClosure1x1 internal constructor(
    private val callback: CustomPlayerNotificationManager.BitmapCallback,
) : Target {
    override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
        // A null bitmap is dropped, so the callback is not invoked.
        bitmap?.let {
            callback.onBitmap(bitmap)
        }
    }

    override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
        // On failure the error is only logged and the callback is never called.
        Timber.e(e)
    }

    /**
     * No placeholder is used while loading.
     */
    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
    }
}
