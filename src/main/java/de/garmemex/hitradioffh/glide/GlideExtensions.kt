/*
 * Loads an image URL into an ImageView with Glide and reports success or failure to
 * caller-supplied callbacks, with an extension form that forwards to the plain function.
 */
package de.garmemex.hitradioffh.glide

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads [url] into [imageView] and reports the outcome.
 */
fun loadUrl(
    imageView: ImageView,
    url: String?,
    onLoadSuccess: () -> Unit,
    onLoadError: (Exception?) -> Unit
) {
    Glide.with(imageView)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                // Returning false in both callbacks lets Glide carry on with its default handling
                // of the target after the caller is notified.
                onLoadError(e)
                return false
            }

            override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                onLoadSuccess()
                return false
            }
        })
        .into(imageView)
}

/**
 * Gives the extension a distinct JVM name, since it would otherwise compile to a static method
 * with the same signature as the plain loadUrl.
 */
@JvmName("loadUrlInto")
fun ImageView.loadUrl(url: String?, onSuccess: () -> Unit, onError: (Exception?) -> Unit) =
    loadUrl(this, url, onSuccess, onError)
