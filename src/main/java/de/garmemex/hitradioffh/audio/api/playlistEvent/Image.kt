package de.garmemex.hitradioffh.audio.api.playlistEvent

data class Image(
    val src: String,
    val copyright: String?,
)
