/*
 * Reports whether a cast operation failed or succeeded, without any payload.
 */
package de.garmemex.hitradioffh.chromecast

sealed class CastResult {
    object CastError : CastResult()
    object CastSuccess : CastResult()
}
