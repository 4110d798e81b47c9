/*
 * Lists the connection and availability states that chromeCastState reports.
 */
package de.garmemex.hitradioffh.chromecast

enum class ChromeCastState {
    CONNECTED, DISCONNECTED, AVAILABLE, NOT_AVAILABLE, RESUMED
}
