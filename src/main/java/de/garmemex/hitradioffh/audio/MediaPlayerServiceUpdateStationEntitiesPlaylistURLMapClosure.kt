/*
 * Gson type token for reading JSON as a String-to-String map.
 */
package de.garmemex.hitradioffh.audio

import com.google.gson.reflect.TypeToken

class MediaPlayerServiceUpdateStationEntitiesPlaylistURLMapClosure internal constructor() : TypeToken<Map<String, String>>()
