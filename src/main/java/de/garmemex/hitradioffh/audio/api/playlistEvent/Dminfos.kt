/*
 * Carries track metadata for one playlist entry; only artist and title lack defaults, so
 * constructor calls must pass them, though they may be null.
 */
package de.garmemex.hitradioffh.audio.api.playlistEvent

data class Dminfos(
    val id: String? = null,
    val masterid: String? = null,
    val landingpage: String? = null,
    val artist: String?,
    val title: String?,
    val cover: String? = null,
    val sharetext: String? = null,
    val color: List<String>? = null,
    val hook: String? = null,
    val amazon: String? = null,
    val itunes: String? = null,
    val googleplay: String? = null,
    val images: Images? = null,
)
