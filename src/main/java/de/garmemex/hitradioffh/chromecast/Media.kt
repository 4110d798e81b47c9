/*
 * Immutable media value; only duration defaults to null, so callers must pass every other
 * argument, nullable ones included.
 */
package de.garmemex.hitradioffh.chromecast

data class Media(
    val contentURL: String?,
    val contentID: String?,
    val metadata: Metadata,
    val streamType: String,
    val contentType: String,
    val duration: Any? = null,
    val mediaCategory: String,
    val tracks: List<Any>,
    val breakClips: List<Any>,
    val breaks: List<Any>,
    val customData: CustomData?
)
