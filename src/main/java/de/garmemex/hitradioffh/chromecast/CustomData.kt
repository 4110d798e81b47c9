/*
 * Holds seventeen non-null String fields as one immutable value, with year and updated kept as
 * text; data-class equality and copy cover every field.
 */
package de.garmemex.hitradioffh.chromecast

data class CustomData(
    val id: String,
    val type: String,
    val station: String,
    val musicmaster: String,
    val artist: String,
    val title: String,
    val masterSong: String,
    val cover: String,
    val coverColor: String,
    val asin: String,
    val itunes: String,
    val updated: String,
    val hook: String,
    val hookUpdated: String,
    val language: String,
    val sound: String,
    val year: String
)
