package de.garmemex.hitradioffh.tracking

import com.sun.net.httpserver.HttpServer
import de.garmemex.hitradioffh.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.matomo.sdk.Matomo
import org.matomo.sdk.TrackerBuilder
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackingHelperTest {
    @Test
    fun webradioStartReachesTheTrackerWithItsDimensions() {
        val requests = LinkedBlockingQueue<String>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/matomo.php") { exchange ->
            requests.add(exchange.requestURI.rawQuery)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            App.appContext = RuntimeEnvironment.getApplication()
            val tracker = TrackerBuilder.createDefault("http://localhost:${server.address.port}/matomo.php", 7)
                .build(Matomo.getInstance(App.appContext))

            trackWebradioStart(tracker, "FFH Leider Geil")

            val query = requests.poll(10, TimeUnit.SECONDS)!!.split("&")
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            assertEquals("7", query["idsite"])
            assertEquals(EVENT_WEBRADIO, query["e_c"])
            assertEquals(ACTION_START, query["e_a"])
            assertEquals("FFH Leider Geil", query["e_n"])
            assertEquals("loggedout", query["dimension1"])
            assertEquals(APP, query["dimension2"])
        } finally {
            server.stop(0)
        }
    }
}
