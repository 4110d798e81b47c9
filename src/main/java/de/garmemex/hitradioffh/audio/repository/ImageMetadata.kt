/*
 * Groups image lists for three aspect ratios with a cover URL and the cover's start and end
 * colors. Every field is optional and defaults to null.
 */
package de.garmemex.hitradioffh.audio.repository

import de.garmemex.hitradioffh.audio.api.playlistEvent.Image

data class ImageMetadata(
    val nineToSixteen: List<Image>? = null,
    val sixteenToNine: List<Image>? = null,
    val fourToThree: List<Image>? = null,
    val coverUrl: String? = null,
    val coverStartColor: String? = null,
    val coverEndColor: String? = null
)
