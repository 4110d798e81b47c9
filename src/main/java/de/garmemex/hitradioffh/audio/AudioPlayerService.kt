package de.garmemex.hitradioffh.audio

/**
 * toggle this to always show the static pre-roll ad
 */
const val SHOULD_ALWAYS_SHOW_STATIC_PREROLL_AD = false

/**
 * VAST document of the static pre-roll ad
 */
const val STATIC_VAST_URL = " https://static-ads.example/id1262.xml"
