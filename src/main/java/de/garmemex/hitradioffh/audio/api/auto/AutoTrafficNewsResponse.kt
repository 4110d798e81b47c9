/*
 * Holds one traffic news entry as returned by AutoTrafficNewsApi, carrying labels, image and audio
 * strings, playback timing and sharing fields.
 */
package de.garmemex.hitradioffh.audio.api.auto

/**
 * Data class equality, hashCode and copy cover all thirteen properties, and none has a default, so
 * every field must be supplied.
 */
data class AutoTrafficNewsResponse(val key: String,
                                   val label: String,
                                   val sublabel: String,
                                   val image: String,
                                   val audio: String,
                                   val duration: Double,
                                   val subscribeKey: String,
                                   val color: List<String>,
                                   val completionStatus: String,
                                   val currentPlaybackPosition: Double,
                                   val sharetext: String,
                                   val landingpage: String,
                                   val audioType: String
)
