/*
 * Builds Media3 MediaItem and MediaMetadata objects for a media browser and car UI from stations,
 * podcasts and auto content items, and reads playback settings from the default shared
 * preferences. Browsable folders get content-style hints. Playable entries get titles, artwork and
 * an extras bundle holding their stream URLs, with "http:" rewritten to "https:". Artwork is
 * resolved the same way throughout: the mapped URI is used when a file at its path exists under
 * the cache directory, otherwise the raw URI. getPlaybackUrlFromMediaItem later reads the hq/lq
 * extras that the builders write, so those key strings must stay identical on both sides.
 */
package de.garmemex.hitradioffh.audio

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.session.MediaConstants
import androidx.preference.PreferenceManager
import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.audio.repository.Podcast
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.auto.AutoContentItem
import de.garmemex.hitradioffh.utils.ifNullOrEmpty
import java.io.File
import org.apache.commons.lang3.StringUtils
import timber.log.Timber

/**
 * Stateless singleton; every function works only on its arguments, the app cache directory and the
 * default shared preferences, so calls can come in any order.
 */
object MediaUtils {

    /**
     * Root node of the browse tree; it uses the fixed id "media_browser_stations_id", and a style
     * of "unknown" matches neither "grid" nor "list", so both hints are written as 0.
     */
    fun getMediaBrowserRootItem(context: Context): MediaItem {
        return buildBrowsableMediaItem(
            context,
            "media_browser_stations_id",
            "FFH Radio Stations",
            "unknown"
        )
    }

    /**
     * Only mediaId and title are required; with every optional argument left null, the item has no
     * subtitle, an empty artwork URI and zero style hints, but it is still marked browsable and
     * not playable.
     */
    fun buildBrowsableMediaItem(
        context: Context,
        mediaId: String,
        title: String,
        style: String? = null,
        subtitle: String? = null,
        imageUri: String? = null,
        localIcon: String? = null
    ): MediaItem {
        val metadataBuilder = MediaMetadata.Builder()
        // Folder items are browsable and never playable, so a controller shows children for them
        // instead of starting playback.
        metadataBuilder.setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED)
            .setTitle(title)
            .setDisplayTitle(title)
            .setIsBrowsable(true)
            .setIsPlayable(false)

        // set subtitles/descriptions if provided
        if (!subtitle.isNullOrEmpty()) {
            // Subtitle and description are set together, and only when the text is non-empty, so
            // an empty string leaves both unset rather than blank.
            metadataBuilder.setSubtitle(subtitle).setDescription(subtitle)
        }

        // local drawable icon first, then cached or remote artwork
        val imgUri = when {
            !localIcon.isNullOrBlank() -> Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.packageName)
                .appendPath("drawable")
                .appendPath(localIcon)
                .build()
            // Only reached when localIcon is null or blank.
            imageUri != null -> {
                // The mapped URI is used only if a file for its path already exists in the cache;
                // otherwise the original remote string is parsed again and used as is.
                val mappedUri = AlbumArtContentProvider.mapUri(Uri.parse(imageUri), context)
                if (cachedImageExists(context, mappedUri)) mappedUri else Uri.parse(imageUri)
            }

            else -> Uri.EMPTY
        }
        // Uri.EMPTY is passed when no icon or image is given, so artwork is always non-null for
        // folder items.
        metadataBuilder.setArtworkUri(imgUri)

        // set extras bundle for auto
        val extrasBundle = Bundle()
        // Style matching is exact and case-sensitive; "Grid" or any other value falls to the
        // zero-hint branch.
        if (style == "grid") {
            extrasBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
            )
            extrasBundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_GRID_ITEM
            )
        } else if (style == "list") {
            extrasBundle.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
            )
            extrasBundle.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                MediaConstants.EXTRAS_VALUE_CONTENT_STYLE_LIST_ITEM
            )
        } else {
            // no style hint
            extrasBundle.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 0)
            // Zero is written explicitly for both hints rather than leaving the keys out, so a
            // reader always finds a value under these keys.
            extrasBundle.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 0)
        }
        metadataBuilder.setExtras(extrasBundle)

        // return the item
        return MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(metadataBuilder.build())
            .build()
    }

    /**
     * Builds a media metadata holder for a podcast, including source audio data, play/browse flags,
     * display metadata, and optional durations.
     */
    fun buildMediaMetadataFromPodcast(
        podcast: Podcast,
        playbackDuration: Long
    ): MediaMetadata {
        // Text fields are written twice, once as metadata builder fields and once under legacy
        // metadata key strings in the extras, so consumers reading either source see the same
        // values.
        val extras = Bundle()
        extras.putString("android.media.metadata.TITLE", podcast.title)
        extras.putString("android.media.metadata.DISPLAY_TITLE", podcast.title)
        extras.putString("android.media.metadata.ARTIST", podcast.artist)
        extras.putString("android.media.metadata.DISPLAY_SUBTITLE", podcast.artist)
        extras.putString("android.media.metadata.MEDIA_ID", podcast.audioId)
        // The is_podcast flag marks the item as an episode for code that reads the extras; the
        // station builder never sets it.
        extras.putBoolean("de.boostix.app.android.radio.harmonyfm.is_podcast", true)
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.landing_page",
            podcast.landingpage
        )
        extras.putString("de.boostix.app.android.radio.harmonyfm.sharetext", podcast.sharetext)

        // image uri field
        var imageUri: Uri? = null
        // The parsed image URI goes both into the extras as a Parcelable and into the artwork
        // field; if parsing throws, imageUri stays null and only a debug line is logged.
        try {
            imageUri = Uri.parse(podcast.image)
            extras.putParcelable(
                "android.media.metadata.DISPLAY_ICON_URI",
                imageUri
            )
        } catch (e: Exception) {
            // may throw exception
            Timber.d("Invalid podcast image uri: ${podcast.image}")
        }

        // set metadata duration as fallback (if not spezified)
        var durationDefaultMS = playbackDuration
        // The caller's playback duration wins when it is positive; otherwise the podcast's own
        // seconds are used, e.g. playbackDuration 0 and durationInSeconds 12.5 give 12500 ms. If
        // both are non-positive, the non-positive playbackDuration is passed through unchanged.
        if (durationDefaultMS <= 0 && podcast.durationInSeconds > 0.0) {
            durationDefaultMS = (podcast.durationInSeconds * 1000.0).toLong()
        }

        // build media metadata object
        return MediaMetadata.Builder()
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setTitle(podcast.title)
            .setDisplayTitle(podcast.title)
            .setSubtitle(podcast.artist)
            .setDescription(podcast.artist)
            .setArtist(podcast.artist)
            .setArtworkUri(imageUri)
            .setDurationMs(durationDefaultMS)
            .setExtras(extras)
            .build()
    }

    /**
     * Builds a MediaItem for a Podcast, Episode or similiar from given object
     */
    fun buildPodcastMediaItem(podcast: Podcast): MediaItem {
        // force https
        val mediaUri = podcast.sound.replace("http:", "https:").toUri()

        // try parsing meta data art uri
        var imageUri: Uri? = null
        // Unlike buildMediaMetadataFromPodcast, this uses toUri(), and it also sets the stream URI
        // on the item so it can be played directly.
        val extras = Bundle()
        try {
            imageUri = podcast.image.toUri()
            extras.putParcelable(
                "android.media.metadata.DISPLAY_ICON_URI",
                imageUri
            )
        } catch (e: Exception) {
            // may throw exception
            Timber.d("Invalid podcast image uri: ${podcast.image}")
        }

        // other info
        extras.putString("android.media.metadata.MEDIA_ID", podcast.audioId)
        extras.putBoolean("de.boostix.app.android.radio.harmonyfm.is_podcast", true)
        extras.putString("de.boostix.app.android.radio.harmonyfm.landing_page", podcast.landingpage)
        extras.putString("de.boostix.app.android.radio.harmonyfm.sharetext", podcast.sharetext)
        // The low- and high-quality keys get the same https URL, so getPlaybackUrlFromMediaItem
        // resolves to this stream whatever the quality preference is.
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.lq_stream_url",
            podcast.sound.replace("http:", "https:")
        )
        extras.putString(
            "de.boostix.app.android.radio.harmonyfm.hq_stream_url",
            podcast.sound.replace("http:", "https:")
        )

        // text
        extras.putString("android.media.metadata.TITLE", podcast.title)
        extras.putString("android.media.metadata.DISPLAY_TITLE", podcast.title)
        extras.putString("android.media.metadata.ARTIST", podcast.artist)
        extras.putString("android.media.metadata.DISPLAY_SUBTITLE", podcast.artist)


        // build a media item
        val metadata = MediaMetadata.Builder()
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setTitle(podcast.title)
            .setDisplayTitle(podcast.title)
            .setSubtitle(podcast.artist)
            .setDescription(podcast.artist)
            .setArtist(podcast.artist)
            .setArtworkUri(imageUri)
            .setExtras(extras)
            .build()
        return MediaItem.Builder()
            .setMediaId(podcast.audioId)
            .setUri(mediaUri)
            .setMediaMetadata(metadata)
            .build()
    }

    // build media metadata for an auto content item
    fun buildMediaMetadataFromAutoContentItem(
        context: Context,
        autoContentItem: AutoContentItem,
        playbackDuration: Long
    ): MediaMetadata {
        // An item with an empty key cannot be addressed by id, so MediaMetadata.EMPTY is returned
        // before any other field is read.
        if (autoContentItem.key.isEmpty()) {
            return MediaMetadata.EMPTY
        }

        // extras
        val extras = Bundle()
        // A single space is the fallback text, so the title and subtitle are never empty strings,
        // which keeps a UI row from collapsing.
        val title = ifNullOrEmpty(autoContentItem.shortLabelOrLabel(), " ")
        val subtitle = ifNullOrEmpty(autoContentItem.sublabel, " ")
        extras.putString("android.media.metadata.TITLE", title)
        extras.putString("android.media.metadata.DISPLAY_TITLE", title)

        // incl. subtitles for auto
        if (autoContentItem.sublabel != null && autoContentItem.sublabel!!.isNotEmpty()) {
            // These artist and description extras are written only for a real non-empty sublabel;
            // the builder fields below still get the single-space fallback.
            extras.putString("android.media.metadata.ARTIST", subtitle)
            extras.putString("android.media.metadata.DISPLAY_SUBTITLE", subtitle)
            extras.putString("android.media.metadata.DISPLAY_DESCRIPTION", subtitle)
            extras.putString("android.media.metadata.ALBUM_ARTIST", subtitle)
        }

        // set metadata duration as fallback (if not spezified)
        var durationDefaultMS = playbackDuration
        // Same duration rule as for podcasts: e.g. playbackDuration -1 and duration 90.0 give
        // 90000 ms, which is stored in both the extras and the builder.
        if (durationDefaultMS <= 0 && autoContentItem.duration > 0.0) durationDefaultMS =
            (autoContentItem.duration * 1000.0).toLong()
        extras.putLong("android.media.metadata.DURATION", durationDefaultMS)

        // media item id for auto
        extras.putString("android.media.metadata.MEDIA_ID", autoContentItem.key)

        // art url
        var imageUri = Uri.EMPTY
        // A null image leaves the artwork as Uri.EMPTY and writes no icon keys at all.
        if (autoContentItem.image != null) {
            imageUri = AlbumArtContentProvider.mapUri(autoContentItem.image!!.toUri(), context)
            // Cache check as in buildBrowsableMediaItem: the mapped URI is kept only when its file
            // already exists.
            if (!cachedImageExists(context, imageUri)) {
                imageUri = autoContentItem.image!!.toUri()
            }
            // The same URI string is stored under three icon/art keys so readers of any of them
            // get the same image.
            extras.putString("android.media.metadata.DISPLAY_ICON_URI", imageUri.toString())
            extras.putString("android.media.metadata.ALBUM_ART_URI", imageUri.toString())
            extras.putString("android.media.metadata.ART_URI", imageUri.toString())
        }

        // build the metadata
        return MediaMetadata.Builder()
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setTitle(title)
            .setDisplayTitle(title)
            .setSubtitle(subtitle)
            .setDescription(subtitle)
            .setArtist(subtitle)
            .setArtworkUri(imageUri)
            .setDurationMs(durationDefaultMS)
            .setExtras(extras)
            .build()
    }

    /**
     * Build a [MediaItem] for any [AutoContentItem] (both tracks and folders)
     */
    fun buildMediaItemForAuto(
        context: Context,
        contentItem: AutoContentItem,
        parentId: String,
        groupName: String? = null
    ): MediaItem {
        // build bundle
        Timber.d("buildMediaItemForAuto :: parent = $parentId")
        // These plain keys ("source", "parent", "type", "uri") sit beside the namespaced stream
        // keys and record where the item came from and its parent node.
        val extras = Bundle()
        extras.putString("source", "auto")
        extras.putString("parent", parentId)
        extras.putString("type", contentItem.type)

        // same https stream for uri, lq and hq
        val streamUrl = contentItem.audio?.replace("http:", "https:")
        // streamUrl is null when the item has no audio; the same null then becomes the item's URI
        // and both quality extras, so getPlaybackUrlFromMediaItem returns null for it.
        extras.putString("uri", streamUrl)
        extras.putString("de.boostix.app.android.radio.harmonyfm.lq_stream_url", streamUrl)
        extras.putString("de.boostix.app.android.radio.harmonyfm.hq_stream_url", streamUrl)

        // group title hint
        if (groupName != null && groupName.isNotEmpty()) {
            // Items sharing one group title hint can be shown under a common header; a null or
            // empty groupName adds no key.
            extras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", groupName)
        }

        // add image
        var imageUri = Uri.EMPTY
        // Both null and empty image strings skip the lookup and keep Uri.EMPTY.
        if (!contentItem.image.isNullOrEmpty()) {
            try {
                imageUri = AlbumArtContentProvider.mapUri(contentItem.image!!.toUri(), context)
                if (!cachedImageExists(context, imageUri)) {
                    imageUri = contentItem.image!!.toUri()
                }
            } catch (e: Exception) {
                // Any failure while mapping or checking the cache resets the artwork to empty
                // instead of aborting the item.
                e.printStackTrace()
                imageUri = Uri.EMPTY
            }
        }

        // build a media item
        val metadata = MediaMetadata.Builder()
            .setIsPlayable(contentItem.type == "item")
            .setIsBrowsable(contentItem.type == "subview")
            .setMediaType(MediaMetadata.MEDIA_TYPE_PODCAST_EPISODE)
            .setTitle(contentItem.shortLabelOrLabel())
            .setDisplayTitle(contentItem.shortLabelOrLabel())
            .setSubtitle(contentItem.sublabel ?: "")
            .setDescription(contentItem.sublabel ?: "")
            .setArtworkUri(imageUri)
            .setExtras(extras)
            .build()

        // item
        return MediaItem.Builder()
            .setMediaId(contentItem.key)
            .setMediaMetadata(metadata)
            .setUri(streamUrl)
            .build()
    }

    /**
     * Each station becomes one playable radio-station item. The map supplies an optional playlist
     * URL per station key, and stations missing from it get an empty string.
     */
    fun convertStationsToMediaItems(
        stations: List<StationEntity>,
        stationPlaylistMap: Map<String, String>
    ): List<MediaItem> {
        Timber.d("convertStationsToMediaItems :: " + stations.size)
        // An empty input returns a new empty list straight away, without entering the loop.
        if (stations.isEmpty()) {
            return ArrayList()
        } else {
            val mediaItems: MutableList<MediaItem> = ArrayList()
            for (station in stations) {
                // The try wraps each station, so one failing station is dropped and logged while
                // the rest are still converted; the output can therefore be shorter than the
                // input.
                try {
                    // build media item from current station
                    // defaults to high quality
                    val stationUri = station.hqstream.replace("http:", "https:")

                    // build media item
                    val extras = Bundle()

                    // uri
                    val name = ifNullOrEmpty(station.name, " ")
                    var logoUri = Uri.EMPTY
                    // A logo that fails to parse keeps Uri.EMPTY, so the station is still added,
                    // just without artwork.
                    try {
                        logoUri = station.logo.toUri()
                    } catch (e: Exception) {
                        // keep empty uri
                    }

                    extras.putString("android.media.metadata.MEDIA_ID", station.key)
                    // A single space for artist and subtitle keeps those fields non-empty for
                    // stations, which have no artist.
                    extras.putString("android.media.metadata.ARTIST", " ")
                    extras.putString("android.media.metadata.DISPLAY_SUBTITLE", " ")
                    extras.putString("android.media.metadata.TITLE", name)
                    extras.putString("android.media.metadata.DISPLAY_TITLE", name)
                    extras.putString("android.media.metadata.COMPILATION", name)
                    extras.putString("android.media.metadata.ALBUM", name)
                    extras.putString("de.boostix.app.android.radio.harmonyfm.launch_url", station.launch)
                    // Lookup by station key; a key absent from stationPlaylistMap gives "", and a
                    // key mapped to a value stores that value.
                    extras.putString(
                        "de.boostix.app.android.radio.harmonyfm.playlist_url",
                        if (stationPlaylistMap.containsKey(station.key)
                        ) stationPlaylistMap[station.key] else ""
                    )
                    extras.putString("de.boostix.app.android.radio.harmonyfm.logo_url", station.logo)
                    // getOrNull avoids an index exception for short colour lists: with one colour,
                    // start_color is set and end_color is null; with none, both are null.
                    extras.putString("de.boostix.app.android.radio.harmonyfm.start_color", station.color.getOrNull(0))
                    extras.putString("de.boostix.app.android.radio.harmonyfm.end_color", station.color.getOrNull(1))
                    extras.putString("de.boostix.app.android.radio.harmonyfm.sharetext", station.sharetext)
                    // The low- and high-quality streams are stored separately here, unlike
                    // podcasts and auto items, so the quality preference really changes the URL
                    // for stations.
                    extras.putString("de.boostix.app.android.radio.harmonyfm.lq_stream_url", station.lqstream.replace("http:", "https:"))
                    extras.putString("de.boostix.app.android.radio.harmonyfm.hq_stream_url", station.hqstream.replace("http:", "https:"))
                    // The item's own URI is always the https high-quality stream, whatever the
                    // preference; only getPlaybackUrlFromMediaItem takes the setting into account.
                    extras.putString("uri", stationUri)

                    // build metadata holder
                    val holder = MediaMetadata.Builder()
                        .setIsPlayable(true)
                        .setIsBrowsable(false)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .setTitle(name)
                        .setDisplayTitle(name)
                        .setSubtitle(" ")
                        .setDescription(" ")
                        .setArtworkUri(logoUri)
                        .setExtras(extras)
                        .build()

                    // build media item
                    val item = MediaItem.Builder()
                        .setMediaId(station.key)
                        .setMediaMetadata(holder)
                        .setUri(stationUri)
                        .build()
                    // Added only after every step for this station succeeded, so a partly built
                    // item never enters the list.
                    mediaItems.add(item)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // try with next
                }
            }
            return mediaItems
        }
    }

    /**
     * Check whether the image of this uri is already cached at 'cacheDir/path'
     *
     * @param context    Valid Android context
     * @param image      [Uri] of the artwork content
     * @return [Boolean] true|false depending whether the album art is already cached
     */
    private fun cachedImageExists(context: Context, image: Uri): Boolean {
        // A URI without a path, such as Uri.EMPTY, counts as not cached, and this also guards the
        // !! on the next line.
        if (image.path.isNullOrEmpty()) return false
        // The URI path is resolved under cacheDir, e.g. path "/img/a.png" checks
        // <cacheDir>/img/a.png; the scheme and authority are ignored.
        return File(context.cacheDir, image.path!!).exists()
    }

    // search playable items, e.g. for auto
    fun searchMediaItem(query: String, mediaItems: List<MediaItem>): List<MediaItem> {
        val result: MutableList<MediaItem> = mutableListOf()
        // A blank query or empty list returns an empty result rather than matching everything.
        if (query.isBlank() || mediaItems.isEmpty()) return result
        mediaItems.forEach { item ->
            val metadata = item.mediaMetadata
            // The four fields are joined with spaces; a null field becomes the text "null" in this
            // string.
            val searchableText = "${metadata.title} ${metadata.subtitle} ${metadata.artist} ${metadata.description}"

            // only playable items
            if (metadata.isPlayable == true
                && StringUtils.containsIgnoreCase(searchableText, query)
            ) result.add(item)
        }
        return result
    }

    // picks the hq or lq stream uri from the extras, depending on the quality preference
    fun getPlaybackUrlFromMediaItem(context: Context, mediaItem: MediaItem): Uri? {
        val metadata = mediaItem.mediaMetadata
        // Null extras do not stop here, because null == true is false; the safe calls below then
        // give null for both URLs and the method returns null.
        if (metadata.extras?.isEmpty == true) return null

        // switch between extras for uris and switch between lq and hq version
        val highQualityStreamEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("highQualityStreamEnabled", true)
        val hqUri = metadata.extras?.getString("de.boostix.app.android.radio.harmonyfm.hq_stream_url")
        val lqUri = metadata.extras?.getString("de.boostix.app.android.radio.harmonyfm.lq_stream_url")

        // select uri based on whether it is null or not
        return if (highQualityStreamEnabled) {
            if (!hqUri.isNullOrBlank()) hqUri.toUri()
            else if (!lqUri.isNullOrBlank()) lqUri.toUri()
            else null
        } else {
            // With high quality off, only the lq URL is considered; a blank lq returns null
            // without trying hq.
            if (!lqUri.isNullOrBlank()) lqUri.toUri()
            else null
        }
    }

    /**
     * Get current rtffh cookie from shared preferences
     *
     * @return the stored cookie or an empty string if none
     */
    fun getRtffhCookie(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("rtffh_cookie", "") ?: ""

    /**
     * Stored listener id, or "" when the key is missing or null, with the same fallback as the
     * cookie getter.
     */
    fun getListenerId(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("listener_id", "") ?: ""

    /**
     * Reads the value stored under "IABTCF_TCString" in the default preferences, or "" if absent.
     */
    fun getIabTCFString(context: Context): String =
        PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", "") ?: ""
}
