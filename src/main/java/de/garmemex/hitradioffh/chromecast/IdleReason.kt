/*
 * Four idle reason constants; declaration order fixes each ordinal.
 */
package de.garmemex.hitradioffh.chromecast

enum class IdleReason {
    IDLE_REASON_FINISHED,
    IDLE_REASON_ERROR,
    IDLE_REASON_INTERRUPTED,
    IDLE_REASON_UNKNOWN
}
