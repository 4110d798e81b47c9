/*
 * Robolectric tests for the alarm clock, which save entries through the Koin-provided
 * AlarmClockRepository and read the shadow AlarmManager to see which alarms are scheduled. setUp
 * seeds two stations, allows exact alarms and blocks until the app's own
 * RescheduleAlarmClocksWorker runs have finished, so later schedules belong to the tests alone.
 * The first test drives AlarmClockEntryListActivity through its list, switch, floating button,
 * time picker and detail result. The second calls the worker directly and then sends the
 * exact-alarm permission broadcast. Most asynchronous checks go through waitUntil, which pumps the
 * main looper while Room and worker threads progress.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.work.WorkerParameters
import androidx.work.impl.utils.SynchronousExecutor
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.audio.repository.StationEntity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import de.garmemex.hitradioffh.HostApp
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.KoinComponent
import org.koin.core.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.util.UUID

/** The alarm list and the rescheduling. */
@RunWith(RobolectricTestRunner::class)
@Config(application = HostApp::class)
class AlarmClockTest : KoinComponent {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each read wraps the current AlarmManager service in its shadow and
     * scheduledAlarms is read fresh after every save or cancel.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Resolved from Koin on each access through the KoinComponent get extension, not held in a
     * field.
     */
    private val repo get() = get<AlarmClockRepository>()

    @Before
    fun setUp() {
        // The library's zone data must be initialised before any code uses its time classes, so
        // this runs before anything is saved.
        com.jakewharton.threetenabp.AndroidThreeTen.init(app)
        // Seeds station keys "ffh" and "80er"; every alarm saved here uses "80er", so the list row
        // shows that station's name.
        runBlocking { get<StationDao>().saveAll(listOf(station(1, "ffh", "HIT RADIO FFH"), station(2, "80er", "FFH 80er"))) }
        // Exact alarms are allowed by default; the first test withdraws the permission only for
        // its dialog step and then restores it.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // App's own rescheduling at its start has run (it would race the tests' alarms)
        waitUntil { androidx.work.WorkManager.getInstance(app).getWorkInfosByTag(RescheduleAlarmClocksWorker::class.java.name).get()
            .let { it.isNotEmpty() && it.all { work -> work.state.isFinished } } }
    }

    @Test
    fun listShowsSwitchesAndCreatesAlarms() {
        // save returns the new row id; an active alarm on all seven days gives exactly one
        // scheduled alarm.
        val id = save("06:30", isActive = true)
        assertEquals(1, alarms.scheduledAlarms.size)
        // saved again without a day, the active alarm no longer rings
        val alarm = runBlocking { repo.get(id) }!!
        runBlocking { repo.save(alarm.copy(selectedDays = emptyList())) }
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Restores all days so the list has an active alarm for the switch to turn off.
        runBlocking { repo.save(alarm) }
        val activity = Robolectric.buildActivity(AlarmClockEntryListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.alarmclockentry_list_include)
        // The list fills from Room off the main thread, so the row appears only after the looper
        // has been pumped.
        waitUntil { list.childCount == 1 }
        assertEquals("06:30", list.getChildAt(0).findViewById<TextView>(R.id.alarm_clock_time).text)
        assertEquals("FFH 80er", list.getChildAt(0).findViewById<TextView>(R.id.channel_name).text)

        // the switch turns it off and cancels its alarm
        list.getChildAt(0).findViewById<Switch>(R.id.on_off_switch).performClick()
        // The switch's update reaches the repository asynchronously, so the test waits before
        // reading the row back.
        waitUntil { alarms.scheduledAlarms.isEmpty() }
        assertFalse(runBlocking { repo.get(id) }!!.isActive)

        // without the exact-alarm permission the button asks for it
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        // With exact alarms refused, the floating button opens an alert dialog whose positive
        // button leads to the system's permission settings.
        activity.findViewById<View>(R.id.fab).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the click's posted work, so the settings activity has been started before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)

        // with it: a time, the new alarm, its detail
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        activity.findViewById<View>(R.id.fab).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 7 and 15 are stored as the zero-padded "07:15" that is checked below.
            updateTime(7, 15)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // The new alarm is saved before the detail activity starts, so the test waits for that
        // start instead of reading it at once.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(AlarmClockEntryDetailActivity::class.java.name, detail.component!!.className)
        // The detail intent carries the new row's id as "item_id"; the default 0 would find no row
        // and fail the !!.
        assertEquals("07:15", runBlocking { repo.get(detail.getLongExtra("item_id", 0)) }!!.wakeUpTime)

        // the detail's result shows in the list
        shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, Intent().putExtra("event_result_type", "SAVED_SUCESSFULLY"))
        // Idling delivers the result, and hasText then searches the whole decor view for the
        // alarm_clock_saved text.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(hasText(activity.window.decorView, app.getString(R.string.alarm_clock_saved)))
    }

    @Test
    fun workerAndPermissionReceiverPutTheAlarmsBack() {
        // One active and one inactive alarm; only the active one is scheduled by save.
        val active = save("06:30", isActive = true)
        val cancelled = save("07:45", isActive = false)
        // Cancels every scheduled alarm so that whatever the worker schedules is counted from
        // zero.
        alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation) }

        // Hand-built parameters with synchronous executors and progress and foreground updaters
        // whose futures are never set, so doWork runs on this thread without WorkManager.
        val params = WorkerParameters(UUID.randomUUID(), androidx.work.Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0,
            SynchronousExecutor(), WorkManagerTaskExecutor(SynchronousExecutor()), androidx.work.WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>() }, { _, _, _ -> androidx.work.impl.utils.futures.SettableFuture.create<Void>() })
        runBlocking { RescheduleAlarmClocksWorker(app, params).doWork() }
        // Each PendingIntent's saved intent carries "alarmId"; the expected list holds only the
        // active row's id, so the inactive alarm stays unscheduled.
        assertEquals(listOf(active.toInt()), alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getIntExtra("alarmId", 0) })

        // an alarm the app switched off for want of the permission comes back when it is granted
        AlarmUtils.saveAppCancelledAlarms(app, "$cancelled|")
        app.sendBroadcast(Intent(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED))
        // The broadcast is handled asynchronously; two scheduled alarms mean the restored alarm
        // has joined the active one.
        waitUntil { alarms.scheduledAlarms.size == 2 }
        assertTrue(runBlocking { repo.get(cancelled) }!!.isActive)
        assertFalse(AlarmUtils.hasAppCancelledAlarms(app))

        // The JSON export writes the wake-up time as an object, so "07:45" becomes hour 7 and
        // minute 45.
        assertTrue(runBlocking { repo.getAlarmClocksAsJSON() }.contains("\"wakeupTime\":{\"hour\":7,\"minute\":45}"))
    }

    /**
     * Every alarm saved here rings on days 0 to 6 at 70 percent on station "80er"; the Long
     * returned is the row id.
     */
    private fun save(time: String, isActive: Boolean): Long = runBlocking {
        repo.save(AlarmClockEntity(stationKey = "80er", selectedDays = listOf(0, 1, 2, 3, 4, 5, 6), wakeUpTime = time, isActive = isActive, volumeInPercent = 70))
    }

    /**
     * Only id, key, name and one colour are set; the other string fields are empty.
     */
    private fun station(id: Int, key: String, name: String) =
        StationEntity(id, key, name, "", "", "", "", listOf("#000000"), "", "", "")

    /**
     * Depth-first search of the view tree that is true at the first TextView whose text equals
     * text exactly.
     */
    private fun hasText(view: View, text: String): Boolean =
        (view is TextView && view.text.toString() == text) ||
            (view is ViewGroup && (0 until view.childCount).any { hasText(view.getChildAt(it), text) })

    /** Room and the view models answer on other threads and through the main looper. */
    private fun waitUntil(condition: () -> Boolean) {
        // Five-second deadline; check throws IllegalStateException with "timed out" if it passes
        // while the condition is still false.
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs the main looper's queued tasks, then sleeps 10 ms so that other
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
