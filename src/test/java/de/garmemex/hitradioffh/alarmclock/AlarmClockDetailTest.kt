/*
 * Tests the alarm detail screen in the app as HostApp starts it, using Koin's AlarmClockRepository
 * and StationDao. Saving before any station exists leaves the screen open. Two stations and an
 * inactive alarm are then stored, and the alarm is opened, edited and saved. The test checks the
 * stored entity and the one AlarmManager alarm aimed at OnAlarmReceiver. Reopening and deleting
 * must remove both, and waitUntil runs the main looper between checks for up to five seconds.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.ActivityManager
import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.ToggleButton
import androidx.appcompat.app.AppCompatActivity
import org.robolectric.RuntimeEnvironment
import de.garmemex.hitradioffh.HostApp
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.player.PlayerFragment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager

/** The alarm detail screen, in the app as App starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class AlarmClockDetailTest : KoinComponent {
    private val app: HostApp = RuntimeEnvironment.getApplication() as HostApp
    /**
     * Looked up again on every read.
     */
    private val alarmManager get() = app.getSystemService(AlarmManager::class.java)

    @Test
    fun detailEditsSavesAndDeletes() {
        // Exact alarms are allowed so that saving can schedule one, and the background restriction
        // makes the screen show the energy-saver warning checked below.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        val repo = get<AlarmClockRepository>()
        // before the stations are there, save has no station to take and does nothing
        val early = Robolectric.buildActivity(AlarmClockEntryDetailActivity::class.java).setup().get()
        early.findViewById<TextView>(R.id.toolbar_save).performClick()
        // Still not finishing proves the save did nothing.
        assertFalse(early.isFinishing)
        // The block's last expression, the Long returned by repo.save, becomes the id.
        val id = runBlocking {
            get<StationDao>().saveAll(listOf(station(1, "ffh", "HIT RADIO FFH"), station(2, "80er", "FFH 80er")))
            repo.save(AlarmClockEntity(stationKey = "ffh", selectedDays = listOf(0), wakeUpTime = "06:30", isActive = false))
        }

        var activity = open(id)
        assertNotNull(activity.supportFragmentManager.findFragmentByTag(PlayerFragment.TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT))
        (activity.supportFragmentManager.fragments.first { it is AlarmClockEntryDetailFragment } as AlarmClockEntryDetailFragment)
            .onTimeSet(null, 7, 5)
        // The switch turns the alarm from inactive to active.
        activity.findViewById<View>(R.id.on_off_switch).performClick()
        // Friday is day 4, so together with the stored day 0 the days become [0, 4].
        activity.findViewById<ToggleButton>(R.id.toggle_friday).isChecked = true
        // Position 1 is expected to select "80er", the second station saved.
        activity.findViewById<Spinner>(R.id.spinner_channel_name).setSelection(1)
        activity.findViewById<SeekBar>(R.id.seekbar_volume).progress = 80
        activity.findViewById<TextView>(R.id.toolbar_save).performClick()
        // The activity finishes only after the save completes, so the test waits for it.
        waitUntil { activity.isFinishing }
        // The whole entity is compared: id, station, days, time, active flag and volume 80.
        assertEquals(AlarmClockEntity(id, "80er", listOf(0, 4), "07:05", true, 80), runBlocking { repo.get(id) })
        assertNotNull(alarmManager.nextAlarmClock)
        // single() fails unless exactly one alarm is scheduled.
        val operation = shadowOf(alarmManager).scheduledAlarms.single().operation
        assertEquals(OnAlarmReceiver::class.java.name, shadowOf(operation).savedIntent.component!!.className)

        activity = open(id)
        activity.findViewById<View>(R.id.button_delete).performClick()
        waitUntil { activity.isFinishing }
        assertNull(runBlocking { repo.get(id) })
        // Deleting must also cancel the scheduled alarm.
        assertTrue(shadowOf(alarmManager).scheduledAlarms.isEmpty())
    }

    private fun open(id: Long): AppCompatActivity {
        val intent = Intent(app, AlarmClockEntryDetailActivity::class.java).putExtra("item_id", id)
        val activity = Robolectric.buildActivity(AlarmClockEntryDetailActivity::class.java, intent).setup().get()
        // The content view becomes visible only once the alarm has loaded.
        waitUntil { activity.findViewById<View>(R.id.content_view).visibility == View.VISIBLE }
        return activity
    }

    private fun station(id: Int, key: String, name: String) =
        StationEntity(id, key, name, "", "", "", "", listOf("#000000"), "", "", "")

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Runs all due main-looper tasks, then sleeps so work on other threads can progress; after
        // five seconds check throws IllegalStateException.
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
