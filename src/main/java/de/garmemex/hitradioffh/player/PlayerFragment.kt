package de.garmemex.hitradioffh.player

import androidx.fragment.app.Fragment

private const val REQUEST_RECORD_AUDIO_PERMISSION = 200
private const val REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_IMAGE = 201
private const val REQUEST_READ_EXTERNAL_STORAGE_PERMISSION_FOR_VIDEO = 202
private const val REQUEST_SELECT_PICTURE_REQUEST_CODE = 203
const val INACTIVE_ALPHA = 0.5f



private const val MAX_VIDEO_SIZE_IN_MB = 15
private const val MAX_VIDEO_DURATION_IN_SECONDS = 20
private const val MAX_IMAGE_WIDTH = 2000
private const val MAX_IMAGE_HEIGHT = 2000
private const val REQUEST_SELECT_VIDEO_REQUEST_CODE = 204
private const val DELAY_TO_START_SHOWING_ARTIST_IMAGES_IN_MS: Long = 2000

private const val DELAY_BETWEEN_ARTIST_IMAGES_IN_MS: Long = 5000
private const val IS_IN_PODCAST_MODE = "IS_IN_PODCAST_MODE"
private const val IS_IN_VIDEO_MODE = "IS_IN_VIDEO_MODE"
private const val IS_IN_FULLPLAYER_MODE = "IS_IN_FULLPLAYER_MODE"
private const val IS_STATUS_BAR_TEXT_BLACK = "IS_STATUS_BAR_TEXT_BLACK"
private const val REQUEST_ACCESS_LOCATION_REQUEST_CODE = 205

class PlayerFragment : Fragment() {

    interface PlayerEventListener {
        fun onPlayerStatusEvent(type: String)
        fun onPlayerPositionEvent()
    }
}
