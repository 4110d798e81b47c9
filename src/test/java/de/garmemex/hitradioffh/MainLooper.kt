package de.garmemex.hitradioffh

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Runs the main looper, giving work on other threads real time, until [done] answers. */
fun <T : Any> awaitOnMainLooper(seconds: Int = 20, done: () -> T?): T {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("nothing happened within $seconds s")
}
