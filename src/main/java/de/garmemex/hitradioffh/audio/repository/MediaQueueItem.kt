/*
 * Subclasses supply a fixed media id and two descriptions that can be replaced: a current one and
 * an original one.
 */
package de.garmemex.hitradioffh.audio.repository

import android.support.v4.media.MediaDescriptionCompat

abstract class MediaQueueItem {
    abstract val mediaId: String

    abstract var mediaDescription: MediaDescriptionCompat
    abstract var originalMediaDescription: MediaDescriptionCompat
}
