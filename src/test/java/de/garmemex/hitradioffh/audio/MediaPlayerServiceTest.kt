package de.garmemex.hitradioffh.audio

import android.content.Intent
import android.os.Looper
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.audio.repository.MediaQueueRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class MediaPlayerServiceTest {

    private fun sleepTimer(minutes: Int) = Intent()
        .putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_SLEEP_TIMER_MINUTES)
        .putExtra(MediaPlayerService.EXTRAS_KEY_SLEEP_TIMER_MINUTES, minutes)

    @Test
    fun sleepTimerCountsDownAndZeroCancelsIt() {
        val controller = Robolectric.buildService(MediaPlayerService::class.java, sleepTimer(1)).create().startCommand(0, 1)
        val queue = GlobalContext.get().koin.get<MediaQueueRepository>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertTrue(queue.sleepTimerSeconds in 50..59)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals(-1, queue.sleepTimerSeconds)

        controller.withIntent(sleepTimer(1)).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        controller.withIntent(sleepTimer(0)).startCommand(0, 3)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertEquals(-1, queue.sleepTimerSeconds)
        controller.destroy()
    }
}
