/*
 * Three labels for the automatic mode: default, traffic or news.
 */
package de.garmemex.hitradioffh.audio.repository

enum class AutoModeLabel {
    DEFAULT,
    TRAFFIC,
    NEWS
}
