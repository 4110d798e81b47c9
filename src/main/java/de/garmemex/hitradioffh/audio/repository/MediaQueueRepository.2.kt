package de.garmemex.hitradioffh.audio.repository

/** extra MediaMetadata property keys */
const val METADATA_IS_PODCAST = "de.boostix.app.android.radio.harmonyfm.is_podcast"
const val METADATA_SONG_ID = "de.boostix.app.android.radio.harmonyfm.song_id"
const val METADATA_SONG_MASTER_ID = "de.boostix.app.android.radio.harmonyfm.song_master_id"
const val METADATA_SHARETEXT = "de.boostix.app.android.radio.harmonyfm.sharetext"
const val METADATA_LANDING_PAGE = "de.boostix.app.android.radio.harmonyfm.landing_page"
const val METADATA_LOGO_URL = "de.boostix.app.android.radio.harmonyfm.logo_url"
const val METADATA_HQ_STREAM_URL = "de.boostix.app.android.radio.harmonyfm.hq_stream_url"
const val METADATA_LQ_STREAM_URL = "de.boostix.app.android.radio.harmonyfm.lq_stream_url"
const val METADATA_PLAYLIST_URL = "de.boostix.app.android.radio.harmonyfm.playlist_url"
const val METADATA_START_COLOR = "de.boostix.app.android.radio.harmonyfm.start_color"
const val METADATA_END_COLOR = "de.boostix.app.android.radio.harmonyfm.end_color"
const val METADATA_CAR_MODE_COLOR = "de.boostix.app.android.radio.harmonyfm.car_mode_color"
const val METADATA_LAUNCH_URL = "de.boostix.app.android.radio.harmonyfm.launch_url"
