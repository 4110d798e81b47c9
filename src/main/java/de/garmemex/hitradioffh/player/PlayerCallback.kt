/*
 * Declares the player operations. Queries for state, channels, title info and the playlist each
 * carry a promise id. The commands play a station or a queue element, edit the queue by index,
 * scrub, skip, clear it, or replace it with a list of podcasts.
 */
package de.garmemex.hitradioffh.player

import de.garmemex.hitradioffh.audio.repository.AutoModeLabel
import de.garmemex.hitradioffh.audio.repository.Podcast

import java.io.UnsupportedEncodingException

interface PlayerCallback {
    fun getState(promiseId: String)
    fun stop()
    fun getChannelList(promiseId: String)
    fun getTitleInfo(promiseId: String)
    fun playerGetPlaylist(promiseId: String)
    @Throws(UnsupportedEncodingException::class)
    fun playerUpdate(podcast: Podcast, index: Int)
    fun playStation(stationKey: String)
    @Throws(UnsupportedEncodingException::class)
    fun playerAppend(podcast: Podcast, index: Int)
    fun playerPlay()
    /**
     * The element index selects the queue entry, and playbackPosition gives where to start within
     * it as a Double.
     */
    fun playerPlayElement(index: Int, playbackPosition: Double)
    @Throws(UnsupportedEncodingException::class)
    fun playerDelete(index: Int)
    /**
     * The label list may contain nulls, and cleanUpIndex is passed through as given.
     */
    fun playerDeleteWithType(podcastTypes: List<AutoModeLabel?>, cleanUpIndex: Int)
    @Throws(UnsupportedEncodingException::class)
    fun playerScrub(direction: String, time: Double)
    fun skipForward()
    fun skipBackward()
    @Throws(UnsupportedEncodingException::class)
    fun playerClear()
    @Throws(UnsupportedEncodingException::class)
    fun playerMove(fromIndex: Int, toIndex: Int)
    fun playerPlaylist(podcasts: List<Podcast>)
}
