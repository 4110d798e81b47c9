/*
 * Remote app configuration as Gson parses it: interstitial settings and the infonline section.
 */
package de.garmemex.hitradioffh.config

data class AppConfig(
    val interstitials: Interstitials,
    val infonline: Infonline,
)
