/*
 * Runs a Python script as a local HTTPS server for the test classes. start launches it and waits
 * until a request succeeds, stop ends it, and get reads a path relative to BASE.
 */
package de.garmemex.hitradioffh.data

import java.io.File
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Starts the FFH backend stand-in (stubs/ffh-api) on its fixed port for a test class. */
object FfhApiServer {
    const val BASE = "https://localhost:48443"
    private var process: Process? = null

    fun start() {
        val script = File("stubs/ffh-api/ffh_api.py").absoluteFile
        // Output is merged and discarded, so the process never blocks on a full pipe.
        process = ProcessBuilder("python3", script.path).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // Polls up to 100 times, 100 ms apart, about ten seconds; any exception counts as not
        // ready yet.
        repeat(100) {
            if (runCatching { get("/_received/none") }.isSuccess) return
            Thread.sleep(100)
        }
        error("FFH stand-in did not start")
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        process = null
    }

    fun get(path: String): String =
        (URL(BASE + path).openConnection() as HttpsURLConnection).inputStream.use { it.readBytes().decodeToString() }
}
