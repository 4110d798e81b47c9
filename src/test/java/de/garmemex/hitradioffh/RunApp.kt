package de.garmemex.hitradioffh

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import de.garmemex.hitradioffh.audio.repository.StationRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Starts the app the way Android starts it, with Robolectric as its host (HostApp): the manifest's
 * launcher activity. Prints what the screens show until the next screen opens.
 *
 *     mvn -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class RunApp {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")

        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val launcher = app.packageManager.queryIntentActivities(main, 0).first().activityInfo.name
        val activity = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity::class.java), main).setup().get()
        println("screen: ${activity.javaClass.simpleName}")

        GlobalContext.get().koin.get<StationRepository>().getAllStations().observeForever { stations ->
            if (!stations.isNullOrEmpty()) println("stations loaded: ${stations.joinToString { it.name }}")
        }

        var shown: CharSequence? = null
        val end = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            val next = shadowOf(activity).nextStartedActivity
            if (next != null) {
                println("next screen: ${next.component?.shortClassName}")
                return
            }
            val text = activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text
            if (text != null && text != shown) println("message: $text")
            shown = text
            Thread.sleep(50)
        }
        println("no next screen within a minute")
    }
}
