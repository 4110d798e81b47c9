/*
 * Immutable media item record; as a data class, its equality and copy() cover all eleven
 * constructor fields.
 */
package de.garmemex.hitradioffh.audio.repository

data class Video(
    val audioId: String,
    val isPlaying: Boolean,
    val artist: String,
    val title: String,
    val sound: String,
    val durationInSeconds: Double,
    val image: String,
    val sharetext: String,
    val landingpage: String,
    val startColor: String,
    val endColor: String
)
