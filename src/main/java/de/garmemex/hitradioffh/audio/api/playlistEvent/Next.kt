/*
 * Describes the upcoming playlist entry; unlike Current, its type is optional as well.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

data class Next(
    val type: String? = null,
    val dminfos: Dminfos? = null,
)
