/*
 * Holds one podcast episode's metadata and starts a background load of its cover bitmap each time
 * an instance is constructed, copy() included; coverImage keeps the passed value until that load
 * finishes.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.graphics.Bitmap

import com.bumptech.glide.Glide

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import timber.log.Timber

data class Podcast(
    val uuid: String,
    val audioId: String,
    val isPlaying: Boolean,
    var playbackPosition: Double,
    val artist: String,
    val title: String,
    val sound: String,
    val durationInSeconds: Double,
    val image: String,
    val sharetext: String,
    val landingpage: String,
    val startColor: String,
    val endColor: String,
    var coverImage: Bitmap?,
    var context: Context,
    var label: AutoModeLabel = AutoModeLabel.DEFAULT,
    val episodeUrl: String = "",
    var completionStatus: PodcastCompletionState = PodcastCompletionState.UNKNOWN
) {

    init {
        Timber.d("Loading Podcast Bitmap :: $title($audioId)")
        // Runs on the IO dispatcher because submit().get() blocks until Glide delivers the bitmap;
        // GlobalScope ties the job to no lifecycle, so it can outlive its caller.
        GlobalScope.launch(Dispatchers.IO){
            try {
                this@Podcast.coverImage =
                        Glide.get(this@Podcast.context).requestManagerRetriever.get(context).asBitmap()
                            .load(this@Podcast.image)
                            .submit().get()
            }catch (ex: java.lang.Exception){
                ex.printStackTrace()
            }
        }
    }
}
