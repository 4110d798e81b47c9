/*
 * Holds a conversion result: an optional station key and URL.
 */
package de.garmemex.hitradioffh.main

data class DeeplinkingRewriterApiResponse (

    val stationKey: String? = null,
    val url: String? = null
)
