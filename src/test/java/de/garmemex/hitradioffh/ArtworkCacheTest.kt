package de.garmemex.hitradioffh

import android.net.Uri
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ArtworkCacheTest {
    private lateinit var server: HttpServer
    private val image = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val found = exchange.requestURI.path == "/logos/ffh.png"
            exchange.sendResponseHeaders(if (found) 200 else 404, if (found) image.size.toLong() else -1)
            exchange.responseBody.use { if (found) it.write(image) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun uri(path: String) = Uri.parse("http://127.0.0.1:${server.address.port}$path")

    @Test
    fun artworkIsCachedServedAndDeletedWhenOld() {
        val imageUri = uri("/logos/ffh.png")
        val mappedUri = AlbumArtContentProvider.mapUri(imageUri, context)
        checkForCache(mappedUri, context, imageUri)

        Robolectric.setupContentProvider(AlbumArtContentProvider::class.java, context.packageName)
        val served = context.contentResolver.openInputStream(mappedUri)!!.use { it.readBytes() }
        assertArrayEquals(image, served)

        val cached = File(context.cacheDir, mappedUri.path!!)
        AlbumArtContentProvider.deleteOldFilesFirst(14L, context.cacheDir)
        assertTrue(cached.exists())
        cached.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15))
        AlbumArtContentProvider.deleteOldFilesFirst(14L, context.cacheDir)
        assertFalse(cached.exists())
    }

    @Test
    fun failedDownloadLeavesNoCacheFile() {
        val imageUri = uri("/logos/missing.png")
        val mappedUri = AlbumArtContentProvider.mapUri(imageUri, context)
        checkForCache(mappedUri, context, imageUri)
        assertFalse(File(context.cacheDir, mappedUri.path!!).exists())
    }
}
