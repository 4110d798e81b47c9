/*
 * Tests the Cast manager against shadowed Cast framework classes. A session is connected and a
 * station is sent to the receiver. The notification's skip action is routed through the app's
 * intent receiver, and receiver messages are turned into the manager's LiveData values. The queue
 * the manager reads from Koin is a dynamic proxy that answers every call with whether the method
 * is isPodcastMode, so only that call yields true. Suspending manager calls are started on the
 * main scope and awaited by running the main looper through onMain.
 */
package de.garmemex.hitradioffh.chromecast

import android.content.Intent
import android.os.Looper
import com.beust.klaxon.json
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.shadows.ShadowCastContext
import com.google.android.gms.cast.framework.shadows.ShadowCastSession
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import de.garmemex.hitradioffh.chromecast.impl.ChromeCastManagerImpl
import de.garmemex.hitradioffh.chromecast.notification.FFHCastNotificationActionProvider
import de.garmemex.hitradioffh.chromecast.notification.FFHMediaIntentReceiver
import de.garmemex.hitradioffh.awaitOnMainLooper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChromeCastManagerImplTest {
    /**
     * The custom namespace every receiver message in this test is sent on.
     */
    private val namespace = "urn:x-cast:de.radioteleffh.chromecast.function"

    @After
    fun tearDown() = stopKoin()

    /** The manager does its work on the main thread, as the app's coroutines call it. */
    private fun <T : Any> onMain(block: suspend () -> T): T {
        // MainScope dispatches to the main looper, so the block starts only once that looper runs.
        val result = MainScope().async { block() }
        // The lambda gives null until the Deferred is complete. Only then is await called in
        // runBlocking, so it returns at once and never blocks the main thread.
        return awaitOnMainLooper { result.takeIf { it.isCompleted }?.let { runBlocking { it.await() } } }
    }

    @Test
    fun castHandOff() {
        // the queue is in podcast mode: time updates pass once the receiver has settled
        val queue = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MediaQueueRepository::class.java)) { _, method, _ ->
            method.name == "isPodcastMode"
        } as MediaQueueRepository
        // Koin holds only the proxy, so any queue lookup the manager makes gets it.
        stopKoin()
        startKoin { modules(module { single { queue } }) }
        val manager = ChromeCastManagerImpl(CastContext.getSharedInstance(RuntimeEnvironment.getApplication()))
        val liveData = listOf(manager.chromeCastState, manager.playerState, manager.metadataFromCast, manager.finishedStreamFromCast,
            manager.musicVote, manager.castBookmark)
        // An observer keeps each LiveData active. Derived LiveData produce values only while
        // something observes them.
        liveData.forEach { it.observeForever { } }
        val timeUpdate = manager.timeUpdate.also { it.observeForever { } }

        // connectDevice opens a shadow session. Its ShadowCastSession records the messages sent to
        // the receiver and injects messages from it.
        val session = ShadowCastContext.connectDevice("Wohnzimmer")
        val receiver = Shadow.extract<ShadowCastSession>(session)
        val client = session.remoteMediaClient!!
        // The data object of this playStation message is expected to end up as the loaded media's
        // customData.
        val result = onMain { manager.updateChromeCastMedia(json { obj("function" to "playStation", "data" to obj("station" to "ffh")) }) }

        assertEquals(CastResult.CastSuccess, result)
        assertEquals(ChromeCastState.CONNECTED, manager.chromeCastState.value)
        assertEquals(PlayerState.PLAYING, manager.playerState.value?.state)
        assertEquals("ffh", client.mediaInfo!!.customData!!.getJSONObject("data").getString("station"))

        // the Cast notification's skip goes through the app's receiver to the device; the media keeps its title
        val app = RuntimeEnvironment.getApplication()
        // The cast options must route notification intents to the app's receiver. The skip intent
        // is then delivered to that receiver directly.
        assertEquals(FFHMediaIntentReceiver::class.java.name, CastOptionsProvider().getCastOptions(app).castMediaOptions?.mediaIntentReceiverClassName)
        val title = client.currentItem!!.media!!.metadata!!.getString(MediaMetadata.KEY_TITLE)
        FFHMediaIntentReceiver().onReceive(app, Intent(FFHCastNotificationActionProvider.FFH_CUSTOM_ACTION_SKIP_NEXT))
        // Skipping must not replace the current media. A playerSkip message is expected as the
        // last one sent to the receiver.
        assertEquals(title, client.currentItem!!.media!!.metadata!!.getString(MediaMetadata.KEY_TITLE))
        assertTrue(receiver.sentMessages.last().contains("playerSkip"))

        // One media JSON shared by the information, vote and bookmark messages.
        val media = """{"contentURL":"https://stream.example/ffh.mp3","contentID":"ffh","metadata":{"title":"FFH","subtitle":"Hit Radio FFH","images":[{"url":"https://static.example/ffh.jpg"}]},"streamType":"LIVE","contentType":"audio/mpeg","mediaCategory":"AUDIO","tracks":[],"breakClips":[],"breaks":[],"customData":null}"""
        receiver.receiveMessage(namespace, """{"type":"MEDIA_INFORMATION_CHANGED","media":$media}""")
        receiver.receiveMessage(namespace, """{"type":"music_vote","action":"like","media":$media}""")
        receiver.receiveMessage(namespace, """{"type":"bookmark","media":$media}""")
        receiver.receiveMessage(namespace, """{"type":"MEDIA_FINISHED","currentMediaTime":12.5,"endedReason":"END_OF_STREAM"}""")
        receiver.receiveMessage(namespace, """{"type":"TIME_UPDATE","currentMediaTime":3.0}""")
        // Advances looper time by 1500 ms so delayed tasks run. The update at 4.0 that follows is
        // the one expected to reach timeUpdate.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        receiver.receiveMessage(namespace, """{"type":"TIME_UPDATE","currentMediaTime":4.0}""")
        shadowOf(Looper.getMainLooper()).idle()

        // Each message type feeds its own LiveData: media changes go to metadataFromCast, votes to
        // musicVote, bookmarks to castBookmark and finishes to finishedStreamFromCast.
        assertEquals("https://static.example/ffh.jpg", manager.metadataFromCast.value?.media?.metadata?.images?.get(0)?.url)
        assertEquals("like", manager.musicVote.value?.action)
        assertEquals("FFH", manager.castBookmark.value?.media?.metadata?.title)
        assertEquals("END_OF_STREAM", manager.finishedStreamFromCast.value?.endedReason)
        assertEquals(4.0, timeUpdate.value!!, 0.0)

        // Stopping the stream is expected to return the player state to IDLE.
        onMain { manager.stopChromeCastStream() }
        assertEquals(PlayerState.IDLE, manager.playerState.value?.state)
    }
}
