package de.garmemex.hitradioffh

import android.net.Uri
import de.garmemex.hitradioffh.data.FfhApiServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ArtworkCacheTest {
    private val context get() = RuntimeEnvironment.getApplication()

    private fun uri(path: String) = Uri.parse(FfhApiServer.BASE + path)

    @Test
    fun artworkIsCachedServedAndDeletedWhenOld() {
        val imageUri = uri("/img/ffh.png")
        val mappedUri = AlbumArtContentProvider.mapUri(imageUri, context)
        checkForCache(mappedUri, context, imageUri)

        Robolectric.setupContentProvider(AlbumArtContentProvider::class.java, context.packageName)
        val served = context.contentResolver.openInputStream(mappedUri)!!.use { it.readBytes() }
        assertArrayEquals(java.net.URL(imageUri.toString()).readBytes(), served)

        val cached = File(context.cacheDir, mappedUri.path!!)
        AlbumArtContentProvider.deleteOldFilesFirst(14L, context.cacheDir)
        assertTrue(cached.exists())
        cached.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15))
        AlbumArtContentProvider.deleteOldFilesFirst(14L, context.cacheDir)
        assertFalse(cached.exists())
    }

    @Test
    fun failedDownloadLeavesNoCacheFile() {
        val imageUri = uri("/missing.png")
        val mappedUri = AlbumArtContentProvider.mapUri(imageUri, context)
        checkForCache(mappedUri, context, imageUri)
        assertFalse(File(context.cacheDir, mappedUri.path!!).exists())
    }

    companion object {
        @BeforeClass @JvmStatic
        fun startServer() = FfhApiServer.start()

        @AfterClass @JvmStatic
        fun stopServer() = FfhApiServer.stop()
    }
}
