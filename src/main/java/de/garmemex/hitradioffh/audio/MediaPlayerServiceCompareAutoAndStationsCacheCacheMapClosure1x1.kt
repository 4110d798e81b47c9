/*
 * Subclasses Gson's TypeToken so the generic Map<String, String> type is kept at runtime for
 * deserialization.
 */
package de.garmemex.hitradioffh.audio

import com.google.gson.reflect.TypeToken

class MediaPlayerServiceCompareAutoAndStationsCacheCacheMapClosure1x1 internal constructor() :
    TypeToken<Map<String, String>>()
