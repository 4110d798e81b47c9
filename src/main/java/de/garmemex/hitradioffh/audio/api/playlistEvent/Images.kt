/*
 * Groups image lists by aspect ratio, with Gson mapping the JSON keys "4:3", "16:9" and "9:16"
 * through @SerializedName.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

import com.google.gson.annotations.SerializedName

data class Images(
    @SerializedName("4:3")
    val fourToThree: List<Image>?,

    @SerializedName("16:9")
    val sixteenToNine: List<Image>?,

    @SerializedName("9:16")
    val nineToSixteen: List<Image>?,
)
