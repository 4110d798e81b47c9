/*
 * Tests fetchAdsWizzAd against a local JDK HttpServer that answers each request path from the
 * documents map. A server is created on a free port before each test and stopped after it, so a
 * test only fills documents and fetches url(path). One test checks each field read from a full
 * inline VAST ad. The other covers a document holding only an error URL, an empty VAST and a path
 * with no document.
 */
package de.garmemex.hitradioffh.misc

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AdsWizzUtilsTest {
    /**
     * Recreated in startServer for every test, so it is set before any test body runs.
     */
    private lateinit var server: HttpServer
    /**
     * Maps a request path to its response body; a path absent here is answered with 404.
     */
    private val documents = mutableMapOf<String, String>()

    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, and backlog 0 asks for the default.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = documents[exchange.requestURI.path]
            // For an unknown path the body is empty and the status below is 404.
            val bytes = (body ?: "").toByteArray()
            exchange.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong().coerceAtLeast(1))
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Reads the bound port back, since with port 0 it is only known once the server exists.
     */
    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    @Test
    fun prerollAdIsParsedFromVast() = runBlocking {
        documents["/vast"] = """<?xml version="1.0" encoding="UTF-8"?>
            <VAST version="2.0"><Ad id="1"><InLine>
              <AdTitle>Spring Sale</AdTitle>
              <Impression>https://ads.test/impression</Impression>
              <Creatives>
                <Creative>
                  <Linear><Duration>00:01:05</Duration>
                  <TrackingEvents>
                    <Tracking event="start">https://ads.test/start</Tracking>
                    <Tracking event="firstQuartile">https://ads.test/q1</Tracking>
                    <Tracking event="midpoint">https://ads.test/mid</Tracking>
                    <Tracking event="thirdQuartile">https://ads.test/q3</Tracking>
                    <Tracking event="complete">https://ads.test/complete</Tracking>
                  </TrackingEvents>
                  <MediaFiles><MediaFile>https://ads.test/spot.mp3</MediaFile></MediaFiles>
                </Linear></Creative>
                <Creative>
                  <CompanionAds><Companion>
                  <StaticResource>https://ads.test/banner.png</StaticResource>
                  <CompanionClickThrough>https://shop.test/</CompanionClickThrough>
                  <CompanionClickTracking>https://ads.test/click</CompanionClickTracking>
                  <TrackingEvents><Tracking event="creativeView">https://ads.test/view</Tracking></TrackingEvents>
                </Companion></CompanionAds></Creative>
              </Creatives>
            </InLine></Ad></VAST>"""

        // The double bang fails the test at once if the full inline document yields no ad.
        val ad = fetchAdsWizzAd(url("/vast"))!!

        assertEquals("Spring Sale", ad.title)
        // The linear Duration 00:01:05 gives 0 × 3600 + 1 × 60 + 5 = 65 seconds.
        assertEquals(65, ad.durationInSeconds)
        assertEquals("https://ads.test/spot.mp3", ad.soundUrl)
        // Each list holds one URL because the document has one tag of each kind.
        assertEquals(listOf("https://ads.test/impression"), ad.impressionUrls)
        assertEquals(listOf("https://ads.test/start"), ad.trackingStartUrls)
        assertEquals(listOf("https://ads.test/q1"), ad.trackingFirstQuartileUrls)
        assertEquals(listOf("https://ads.test/mid"), ad.trackingMidpointUrls)
        assertEquals(listOf("https://ads.test/q3"), ad.trackingThirdQuartile)
        assertEquals(listOf("https://ads.test/complete"), ad.trackingCompleteUrls)
        // The companion's StaticResource becomes the image and its CompanionClickThrough the click
        // target.
        assertEquals("https://ads.test/banner.png", ad.imageAdUrl)
        assertEquals("https://shop.test/", ad.imageClickUrl)
        assertEquals(listOf("https://ads.test/view"), ad.imageAdTrackingEventUrls)
    }

    @Test
    fun emptyVastKeepsOnlyItsErrorUrls() = runBlocking {
        documents["/empty"] = """<VAST version="2.0"><Error>https://ads.test/error?code=303</Error></VAST>"""
        documents["/nothing"] = """<VAST version="2.0"></VAST>"""

        // A VAST with only an Error element still yields an ad, just with no duration and no
        // sound.
        val ad = fetchAdsWizzAd(url("/empty"))!!

        assertEquals(0, ad.durationInSeconds)
        assertNull(ad.soundUrl)
        assertEquals(listOf("https://ads.test/error?code=303"), ad.errorUrls)
        // An empty VAST element gives null, and so does a path the server answers with 404.
        assertNull(fetchAdsWizzAd(url("/nothing")))
        assertNull(fetchAdsWizzAd(url("/missing")))
    }
}
