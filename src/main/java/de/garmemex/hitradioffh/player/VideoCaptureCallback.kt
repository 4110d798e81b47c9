package de.garmemex.hitradioffh.player

interface VideoCaptureCallback {
  /** Chooses a video for the request with [promiseId]. */
  fun chooseVideo(promiseId: String)

  /** Removes a video with [promiseId]. */
  fun removeVideo(promiseId: String)
}
