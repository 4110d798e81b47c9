package de.garmemex.hitradioffh.alarmclock

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.databinding.ActivityAlarmclockentryDetailBinding

/**
 * An activity representing a single ClockEntry detail screen.
 */
class AlarmClockEntryDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAlarmclockentryDetailBinding

    private var alarmManager: AlarmManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAlarmclockentryDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.detailToolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false) // Remove back arrow
        supportActionBar?.setHomeButtonEnabled(false) // Remove up button

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = AlarmClockEntryDetailFragment()
            val args = Bundle()
            args.putLong(
                AlarmClockEntryDetailFragment.ARG_ITEM_ID,
                intent.getLongExtra(AlarmClockEntryDetailFragment.ARG_ITEM_ID, -1L)
            )
            fragment.setArguments(args)
            supportFragmentManager.beginTransaction()
                .add(R.id.alarmclockentry_detail_container, fragment)
                .commit()
        }

        // Fetched on every onCreate, including recreation, because onActivityResult needs it to
        // check the permission.
        alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // Returns to the list screen and consumes the click, so super is not called.
                navigateUpTo(Intent(this, AlarmClockEntryListActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Permission is read again from AlarmManager instead of trusting resultCode, so the
        // snackbar shows only when exact alarms can now be scheduled. Nothing is shown if it is
        // still refused.
        if (requestCode == AlarmClockEntryDetailFragment.REQUEST_CODE_ALARM_PERMISSION) {
            if (AlarmUtils.canScheduleAlarm(alarmManager)) {
                Snackbar.make(
                    findViewById(R.id.alarmclockentry_detail_container),
                    getString(R.string.alarm_permission_success_for_save),
                    Snackbar.LENGTH_SHORT
                ).show()

            }
        }
        // Runs for every request code, including the permission one, so default result handling
        // still happens.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
