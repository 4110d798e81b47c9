/*
 * Describes the current playlist entry: a required type string plus optional track details.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

data class Current(
    val type: String,
    val dminfos: Dminfos? = null,
)
