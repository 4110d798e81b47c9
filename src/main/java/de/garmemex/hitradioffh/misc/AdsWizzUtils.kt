/*
 * Downloads a VAST XML document over HTTP and turns its first Ad into one AdsWizzAd value holding
 * the audio media URL, the duration in seconds, the tracking URL lists and the companion banner
 * data. The network call runs on the IO dispatcher, and the body is parsed with the standard DOM
 * parser. Local accumulators are filled while walking the Creative elements: Linear creatives
 * supply the duration, quartile tracking and media file, and CompanionAds creatives supply the
 * image, click-through and click tracking. A response with no Ad gives either an Error-only
 * AdsWizzAd or null, and a request failure or any thrown exception gives null.
 */
package de.garmemex.hitradioffh.misc

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import org.xml.sax.InputSource
import timber.log.Timber
import java.io.StringReader
import javax.xml.parsers.DocumentBuilder
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.text.Charsets

/**
 * Must be called from a coroutine. The function never throws to the caller, because every failure
 * path ends in a null return.
 */
suspend fun fetchAdsWizzAd(vastUrl: String): AdsWizzAd? {
    try {
        Timber.d("fetchAdswizzAd: $vastUrl")
        // Fuel decodes the body as a UTF-8 string into a Result, so a transport or HTTP error
        // shows up as Result.Failure rather than as an exception.
        val (request: Request, response: Response, result: Result<String, FuelError>) = withContext(Dispatchers.IO) {
            Fuel
                .get(vastUrl)
                .awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

        // The lists start empty and the URLs start null, so an ad that lacks a section still
        // yields empty lists instead of nulls. The duration stays 0 unless exactly one Duration
        // element is found.
        var mediaUrl: String? = null
        var companionUrl: String? = null
        var companionImageUrl: String? = null
        var companionTrackingUrl: String? = null
        var audioAdDuration: Int = 0
        val audioEvtStart: ArrayList<String> = arrayListOf()
        val audioEvtComplete: ArrayList<String> = arrayListOf()
        val audioEvtFirstquartile: ArrayList<String> = arrayListOf()
        val audioEvtMidpoint: ArrayList<String> = arrayListOf()
        val audioEvtThirdquartile: ArrayList<String> = arrayListOf()
        val audioImpressions: ArrayList<String> = arrayListOf()
        val companionEvtImpressions: ArrayList<String> = arrayListOf()
        val errorEvtAll: ArrayList<String> = arrayListOf()

        when (result) {
            is Result.Success -> {
                Timber.d("fetchAdswizzAd :: Result.Success")

                val factory: DocumentBuilderFactory = DocumentBuilderFactory.newInstance();
                // Keep the remote VAST document from pulling in external entities where the parser supports it
                runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                val builder: DocumentBuilder = factory.newDocumentBuilder();
                // Malformed XML makes parse throw, and the outer catch turns that into a null
                // result.
                val document: Document = builder.parse(InputSource(StringReader(result.get())));

                // getElementsByTagName searches at every depth, so Error elements nested anywhere
                // are counted. They are only collected in the branch below, where no Ad exists.
                val ads = document.getElementsByTagName("Ad");
                val errorElements = document.getElementsByTagName("Error")

                if (ads.length == 0) {
                    if (errorElements.length > 0){
                        for (i in 0..errorElements.length-1){
                            errorEvtAll.add(errorElements.item(i).textContent!!)
                        }
                        Timber.d("fetchAdswizzAd :: return Ad Object with Error URLs")
                        // The placeholder title, zero duration and empty lists still let the
                        // caller fire the Error URLs when the server returned no ad.
                        return AdsWizzAd(
                            "Empty Ad",
                            0,
                            audioImpressions,
                            audioEvtStart,
                            audioEvtComplete,
                            audioEvtFirstquartile,
                            audioEvtMidpoint,
                            audioEvtThirdquartile,
                            companionEvtImpressions,
                            null,
                            null,
                            null,
                            null,
                            errorEvtAll,
                        )
                    }
                    return null;
                }

                // Only the first Ad is read, and any further Ad elements are ignored.
                val ad: Element = ads.item(0) as Element

                val adTitleElements = ad.getElementsByTagName("AdTitle")
                val adTitle = if (adTitleElements.length > 0) adTitleElements.item(0).textContent else null

                val impressions = ad.getElementsByTagName("Impression")
                for (i in 0..impressions.length - 1) {
                    audioImpressions.add(impressions.item(i).textContent!!)
                }

                val creatives = ad.getElementsByTagName("Creative")
                for (i in 0..creatives.length - 1) {
                    val creative: Node = creatives.item(i)
                    // The first element child decides the creative kind, and whitespace text nodes
                    // are skipped. If that child is neither Linear nor CompanionAds, the creative
                    // adds nothing.
                    val creativeChild: Node? = generateSequence(creative.firstChild) { it.nextSibling }.firstOrNull { it.nodeType == Node.ELEMENT_NODE }

                    if (creativeChild?.nodeName == "Linear") {
                        val linear = creativeChild as Element

                        val durationElements = linear.getElementsByTagName("Duration")
                        // When there are zero or several Duration elements, the value from an
                        // earlier creative, or 0, is kept.
                        if (durationElements.length == 1) {
                            // Duration is given as HH:MM:SS
                            val durationString = durationElements.item(0).textContent
                            val durationSegments: List<Int> =
                                durationString.split(":").map { it.substringBefore('.').toIntOrNull() ?: 0 }
                            audioAdDuration = durationSegments[2] + 60 * durationSegments[1] + 3600 * durationSegments[0]
                        }

                        val trackingEventsNodes = linear.getElementsByTagName("TrackingEvents")
                        // Only the first TrackingEvents block is read. item(0) is null when there
                        // is none, so trackingNodes becomes null and the loop range becomes 0..-1,
                        // which is empty.
                        val trackingEventsNode = trackingEventsNodes.item(0) as Element?
                        val trackingNodes = trackingEventsNode?.getElementsByTagName("Tracking")

                        for (i in 0..(trackingNodes?.length ?: 0) - 1) {
                            val node: Node = trackingNodes!!.item(i)
                            val event: String? = node.attributes.getNamedItem("event")?.textContent
                            val url: String? = node.textContent
                            // A Tracking element with any other event name, or with no event
                            // attribute, is skipped.
                            when (event) {
                                "start" -> audioEvtStart.add(url!!)
                                "complete" -> audioEvtComplete.add(url!!)
                                "firstQuartile" -> audioEvtFirstquartile.add(url!!)
                                "midpoint" -> audioEvtMidpoint.add(url!!)
                                "thirdQuartile" -> audioEvtThirdquartile.add(url!!)
                            }
                        }

                        // MediaFile is searched in the whole Creative, not only inside Linear. The
                        // first match wins, and a later Linear creative overwrites mediaUrl.
                        val creativeElement: Element = creative as Element
                        val mediaFiles: NodeList = creativeElement.getElementsByTagName("MediaFile")

                        if (mediaFiles.length > 0) {
                            mediaUrl = mediaFiles.item(0).textContent
                        }
                    } else if (creativeChild?.nodeName == "CompanionAds") {
                        // Companion
                        val companionAds = creativeChild as Element
                        // Only the first StaticResource is used, and a later CompanionAds creative
                        // replaces the value.
                        val imageElements = companionAds.getElementsByTagName("StaticResource")
                        if (imageElements.length > 0) {
                            val companionImageElement: Node = imageElements.item(0)
                            companionImageUrl = companionImageElement.textContent
                        }

                        val companionLinkElements = companionAds.getElementsByTagName("CompanionClickThrough")
                        if (companionLinkElements.length > 0) {
                            val companionLinkElement: Node = companionLinkElements.item(0)
                            companionUrl = companionLinkElement.textContent
                        }

                        val companionClickTrackingElements = companionAds.getElementsByTagName("CompanionClickTracking")
                        if (companionClickTrackingElements.length > 0) {
                            val companionClickTrackingElement: Node = companionClickTrackingElements.item(0)
                            companionTrackingUrl = companionClickTrackingElement.textContent
                        }

                        // Every Tracking element under CompanionAds is collected, whatever its
                        // event attribute, so the list holds all companion tracking URLs.
                        val companionTrackingEvents = companionAds.getElementsByTagName("Tracking")
                        for (i in 0..companionTrackingEvents.length - 1) {
                            companionEvtImpressions.add(companionTrackingEvents.item(i).textContent!!)
                        }
                    }
                }

                Timber.d("fetchAdswizzAd :: return Ad Object")
                // errorEvtAll is always empty here, since Error URLs are only gathered when no Ad
                // exists. The arguments are positional and follow the same order as the Error-only
                // return above.
                return AdsWizzAd(
                    adTitle,
                    audioAdDuration,
                    audioImpressions,
                    audioEvtStart,
                    audioEvtComplete,
                    audioEvtFirstquartile,
                    audioEvtMidpoint,
                    audioEvtThirdquartile,
                    companionEvtImpressions,
                    mediaUrl,
                    companionImageUrl,
                    companionUrl,
                    companionTrackingUrl,
                    errorEvtAll
                );

            }
            is Result.Failure -> {
                // A failed request returns null without logging, unlike thrown exceptions.
                return null
            }
        }

    } catch (ex: Throwable) {
        // Catching Throwable also covers failed casts and the non-null assertions above, so a
        // malformed ad never reaches the caller as an exception.
        Timber.e(ex, "fetchAdswizzAd")
        return null
    }
}
