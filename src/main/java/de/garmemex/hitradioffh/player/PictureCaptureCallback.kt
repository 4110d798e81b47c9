/*
 * Declares requests to choose and to remove a picture, each carrying a promise id.
 */
package de.garmemex.hitradioffh.player

interface PictureCaptureCallback {
    fun choosePicture(promiseId: String)
    fun removePicture(promiseId: String)
}
