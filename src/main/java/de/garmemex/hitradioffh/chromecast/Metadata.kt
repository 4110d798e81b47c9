/*
 * Cast media metadata whose fields are all nullable and default to null.
 */
package de.garmemex.hitradioffh.chromecast

data class Metadata(
    val metadataType: Int? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val images: List<Image>? = null
) {
    data class Image(val url: String?)
}
