package de.garmemex.hitradioffh

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CompletableFuture

/** Runs the main looper, giving work on other threads real time, until [done] answers. */
fun <T : Any> awaitOnMainLooper(seconds: Int = 20, done: () -> T?): T {
    // Counted in Long milliseconds; the default is 20 s.
    val end = System.currentTimeMillis() + seconds * 1000L
    while (System.currentTimeMillis() < end) {
        // Advances the looper clock by 100 ms per round, so delayed tasks come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        done()?.let { return it }
        // Real time for the other threads to progress.
        Thread.sleep(20)
    }
    throw AssertionError("nothing happened within $seconds s")
}

private var javaBridge: Handler? = null

/** Calls the page's `Android` bridge as a WebView does, on its own looper thread "JavaBridge", and returns once
 *  the call has, running the main looper's tasks only while the call waits for them */
fun onJavaBridge(call: () -> Unit) {
    val returned = CompletableFuture<Unit>()
    val task = Runnable { runCatching(call).fold(returned::complete, returned::completeExceptionally) }
    // post returns false once the looper has quit, and the handler is null on the first call;
    // either way a new thread is started.
    if (javaBridge?.post(task) != true) {
        // A daemon thread, so it does not keep the JVM alive.
        javaBridge = Handler(HandlerThread("JavaBridge").apply { isDaemon = true; start() }.looper).also { it.post(task) }
    }
    val main = shadowOf(Looper.getMainLooper())
    // At most 2000 rounds; when the main looper stays idle that is at least 2000 × 5 ms = 10 s.
    repeat(2000) {
        // get rethrows a failure of the call, wrapped in an ExecutionException.
        if (returned.isDone) return returned.get()
        if (!main.isIdle) main.runOneTask() else Thread.sleep(5)
    }
    throw AssertionError("the bridge call did not return")
}
