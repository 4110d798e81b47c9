/*
 * Holds one parsed ad: its audio and image URLs, its length in seconds and the tracking URL lists
 * for impressions, playback quartiles, image events, clicks and errors.
 */
package de.garmemex.hitradioffh.misc

data class AdsWizzAd(
    val title: String?,
    val durationInSeconds: Int,
    val impressionUrls: List<String>,
    val trackingStartUrls: List<String>,
    val trackingCompleteUrls: List<String>,
    val trackingFirstQuartileUrls: List<String>,
    val trackingMidpointUrls: List<String>,
    val trackingThirdQuartile: List<String>,
    val imageAdTrackingEventUrls: List<String>,
    val soundUrl: String?,
    val imageAdUrl: String?,
    val imageClickUrl: String?,
    val imageClickTrackingUrl: String?,
    val errorUrls: List<String>
)
