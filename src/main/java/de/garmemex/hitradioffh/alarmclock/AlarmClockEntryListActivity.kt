/*
 * Shows the user's alarm clocks as a list, lets them create one by picking a time, switch each one
 * on or off, and open one in the detail screen. The activity observes the list view model's
 * viewState to choose between the loading, empty and list views, and passes alarm clocks and
 * stations to the nested adapter, which diffs them in. Creating or switching on an alarm first
 * asks AlarmUtils whether alarms can be scheduled; if not, a permission dialog is shown and its
 * button clicks come back through this activity's onClick. Results from the detail screen and the
 * settings screen return through onActivityResult and are reported with a snackbar.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryDetailViewModel.DetailEvent
import de.garmemex.hitradioffh.alarmclock.AlarmClockEntryListViewModel.State
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.databinding.ActivityAlarmclockentryListBinding
import de.garmemex.hitradioffh.misc.ListPaddingDecoration

import java.util.Calendar

import org.koin.androidx.viewmodel.ext.android.viewModel

import timber.log.Timber

/**
 * The activity passes itself both as the TimePickerDialog listener, so a picked time reaches
 * onTimeSet, and as the permission dialog's button listener, so clicks reach onClick.
 */
class AlarmClockEntryListActivity : AppCompatActivity(), TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {
    private lateinit var binding: ActivityAlarmclockentryListBinding

    private var twoPane: Boolean = false

    /**
     * Set once in onCreate and read by the adapter through parentActivity for its own permission
     * check; it may be null because the cast is to a nullable type.
     */
    private var alarmManager: AlarmManager? = null

    /**
     * AlarmClockEntryListActivity ViewModel
     */
    val viewModel by viewModel<AlarmClockEntryListViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAlarmclockentryListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager?

        setSupportActionBar(binding.toolbar)
        binding.toolbar.title = title

        // Without scheduling permission the button only shows the explanation dialog and returns,
        // so no time picker opens until the permission has been granted.
        binding.fab.setOnClickListener {
            if (!AlarmUtils.canScheduleAlarm(alarmManager)) {
                /** Show dialog that explains why this permission is needed */
                val requestPermissionAlertDialogMessage = getString(R.string.alarm_permission_dialog_message)
                AlarmUtils.showAlarmPermissionAlertDialog(this@AlarmClockEntryListActivity, requestPermissionAlertDialogMessage, this)
                return@setOnClickListener
            }

            // Get Current Time via Calendar
            val calendar = Calendar.getInstance()
            // The picker starts at the current time in 24-hour form (the final true argument); for
            // example, at 07:45 it opens on hour 7 and minute 45.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val minute = calendar.get(Calendar.MINUTE)

            // Create a new instance of TimePickerDialog and show it
            TimePickerDialog(this@AlarmClockEntryListActivity, R.style.DialogTheme, this, hour, minute, true).apply {
                /** Style TimePickerDialog buttons without all caps */
                setOnShowListener {
                    // The dialog's buttons exist only once it is shown, so their text and casing
                    // are changed in the show listener rather than before show().
                    getButton(TimePickerDialog.BUTTON_POSITIVE).apply {
                        isAllCaps = false
                        text = getString(R.string.button_okay)
                    }
                    getButton(TimePickerDialog.BUTTON_NEGATIVE).apply {
                        isAllCaps = false
                        text = getString(R.string.button_cancel)
                    }
                }
            }.show()
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = binding.alarmclockentryListInclude.alarmclockentryList
        setupRecyclerView(recyclerView)

        // The loading view stays visible until the first state arrives from the view model.
        showLoadingDisplay()

        // CONTENT with at least one alarm shows the list, CONTENT with a null or empty list shows
        // the empty view, and any other state shows loading. The first branch requires stations to
        // be non-null whenever alarms are present.
        viewModel.viewState.observe(this) { state ->
            if (state.state == State.CONTENT && state.alarmClocks?.isNotEmpty() == true) {
                binding.alarmclockentryListInclude.alarmclockentryList.visibility = View.VISIBLE
                binding.emptyView.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
                (binding.alarmclockentryListInclude.alarmclockentryList.adapter as AlarmClockAdapter).setItems(state.alarmClocks, state.stations!!)
            } else if (state.state == State.CONTENT && state.alarmClocks.isNullOrEmpty()) {
                binding.alarmclockentryListInclude.alarmclockentryList.visibility = View.GONE
                binding.emptyView.visibility = View.VISIBLE
                binding.loadingView.visibility = View.GONE
            } else {
                showLoadingDisplay()
            }
        }

        // Nothing is opened when contentIfNotHandled yields null. Otherwise the id travels to the
        // detail screen, and its result comes back under REQUEST_CODE_DETAIL.
        viewModel.navigateToDetails.observe(this) { event ->
            event.contentIfNotHandled?.let { alarmClockId ->
                /**
                 * AlarmClock shall be edited -> open AlarmClockEntryDetailActivity
                 */
                val intent = Intent(this, AlarmClockEntryDetailActivity::class.java)

                /** Pass the AlarmClockEntity id as argument */
                intent.putExtra(AlarmClockEntryDetailFragment.ARG_ITEM_ID, alarmClockId)

                /** Result from DetailActivity is sent back with this request code */
                startActivityForResult(intent, REQUEST_CODE_DETAIL)
            }
        }
    }

    /**
     * Hides the list and the empty view so that only the loading view shows.
     */
    private fun showLoadingDisplay() {
        binding.alarmclockentryListInclude.alarmclockentryList.visibility = View.GONE
        binding.emptyView.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
    }

    /**
     * DialogInterface.OnClickListener to handle Alarm Permission
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Timber.d("Alarm - Permission Dialog Click :: $which")
        // The positive button opens the system screen for exact-alarm permission only on Android
        // 12 (API S) and later; on older versions it does nothing here. The result returns under
        // REQUEST_CODE_ALARM_PERMISSION.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    startActivityForResult(Intent(
                            Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                            Uri.parse("package:$packageName")
                    ), REQUEST_CODE_ALARM_PERMISSION)
                }
            }
            DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
        }
    }

    /**
     * Up navigation is consumed and returns true; every other item is left to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
        return true
    }

    override fun onPostResume() {
        super.onPostResume()
    }

    /**
     * Detail results count only with RESULT_OK, and the event type is compared with each enum
     * constant's toString(). A missing or other type shows no snackbar. The permission result
     * ignores resultCode and checks the permission again, and it shows a message only when the
     * permission is now granted.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Timber.d("onActivityResult :: $requestCode")
        if (requestCode == REQUEST_CODE_DETAIL && resultCode == Activity.RESULT_OK) {
            val eventType = data?.extras?.getString(AlarmClockEntryDetailFragment.EXTRAS_EVENT_RESULT_TYPE)
            if (eventType == DetailEvent.SAVED_SUCESSFULLY.toString()) {
                Snackbar.make(findViewById(R.id.rootView), R.string.alarm_clock_saved, Snackbar.LENGTH_LONG).show()
            } else if (eventType == DetailEvent.DELETED_SUCESSFULLY.toString()) {
                Snackbar.make(findViewById(R.id.rootView), R.string.alarm_clock_deleted, Snackbar.LENGTH_LONG).show()
            }
        } else if (requestCode == REQUEST_CODE_ALARM_PERMISSION) {
            if (AlarmUtils.canScheduleAlarm(alarmManager)) {

                val successMessage = getString(R.string.alarm_permission_success)
                Snackbar.make(findViewById(R.id.rootView), successMessage, Snackbar.LENGTH_SHORT).show()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The adapter starts with empty lists and receives real data only through setItems from the
     * viewState observer. The same margin dimension is passed for both padding arguments.
     */
    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.adapter = AlarmClockAdapter(this, emptyList(), emptyList())
        recyclerView.addItemDecoration(
                ListPaddingDecoration(
                        this,
                        resources.getDimensionPixelSize(R.dimen.alarm_clock_divider_margin),
                        resources.getDimensionPixelSize(R.dimen.alarm_clock_divider_margin)
                )
        )
    }

    /**
     * TimePickerDialog Callback that handles time picker event.
     * Creates new AlarmClock based on selected Hour and Minute.
     *
     * @param view TimePicker view
     * @param hour Hour of the selected time
     * @param minute Minute of the selected time
     */
    override fun onTimeSet(view: TimePicker?, hour: Int, minute: Int) {
        // hour is 0–23. The new alarm is not added to the list here; it appears when the view
        // model emits a new viewState.
        Timber.d("onTimeSet: $hour:$minute")

        viewModel.onCreateAlarmClock(hour, minute)
    }

    /**
     * Holds the current alarm clocks and stations. setItems replaces the two lists together, and
     * the station list is used to resolve channel names.
     */
    class AlarmClockAdapter(
            private val parentActivity: AlarmClockEntryListActivity,
            private var alarmClocks: List<AlarmClockEntity> = emptyList(),
            private var stations: List<StationEntity> = emptyList()
    ) :
            RecyclerView.Adapter<AlarmClockAdapter.ViewHolder>() {

        private val onClickListener: View.OnClickListener

        init {
            // One listener is shared by all rows. It reads the bound entity from the row's tag and
            // starts the detail screen through the row's context, so the result reaches the
            // hosting activity's onActivityResult.
            onClickListener = View.OnClickListener { v ->
                val item = v.tag as AlarmClockEntity
                val intent = Intent(v.context, AlarmClockEntryDetailActivity::class.java).apply {
                    putExtra(AlarmClockEntryDetailFragment.ARG_ITEM_ID, item.id)
                }
                (v.context as Activity).startActivityForResult(intent, REQUEST_CODE_DETAIL)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
                ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.alarmclockentry_list_content, parent, false)
            return ViewHolder(view)
        }

        /**
         * Returns the name of the station whose key matches. An unknown key falls back to the
         * first station, so for stations [a, b] and key "z" it returns a's name. With an empty
         * station list, stations[0] throws.
         */
        fun getChannelName(stationKey: String): String {
            val station = stations.firstOrNull {
                it.key == stationKey
            }
            if (station == null) {
                // Fall back to the first station
                return stations[0].name
            }
            return stations.firstOrNull {
                it.key == stationKey
            }!!.name
        }

        /**
         * A null view is skipped. Otherwise the day gets the highlight colour when its index is in
         * selectedDays and the disabled colour when it is not.
         */
        fun setDayColor(day: TextView?, selectedDays: List<Int>, dayOfWeek: Int) {
            if (day != null) {
                val colorHigh = parentActivity.getColor(R.color.set_high)
                val colorDisabled = parentActivity.getColor(R.color.set_disabled)
                day.setTextColor(
                        if (selectedDays.contains(dayOfWeek)) colorHigh
                        else colorDisabled)
            }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Reset the checked change listener
            // because the same ViewHolder is reused for another entity
            val item = alarmClocks[position]
            holder.alarmClockTime.text = item.wakeUpTime
            holder.channelName?.text = getChannelName(item.stationKey)
            // Removing the old listener before setting isChecked stops the programmatic change
            // from firing a listener that still holds a previously bound item and calling
            // onSwitchActive for the wrong id.
            holder.onOffSwitch.setOnCheckedChangeListener(null)
            holder.onOffSwitch.isChecked = item.isActive

            // Switching on without permission shows the dialog and sets the switch back to off.
            // That fires this listener again with isActive false, which reaches the else branch
            // and calls onSwitchActive(item.id, false).
            holder.onOffSwitch.setOnCheckedChangeListener { _, isActive ->
                if (isActive && !AlarmUtils.canScheduleAlarm(parentActivity.alarmManager)) {
                    Timber.w("No Permission to schedule Exact Alarm, show dialog and ask permission")
                    /**
                     * Show dialog to ask user to enable Permission
                     */
                    val requestPermissionAlertDialogMessage = parentActivity.getString(R.string.alarm_permission_dialog_message)
                    AlarmUtils.showAlarmPermissionAlertDialog(parentActivity, requestPermissionAlertDialogMessage, parentActivity)
                    holder.onOffSwitch.isChecked = false
                } else {
                    parentActivity.viewModel.onSwitchActive(item.id, isActive)
                }
            }
            // Indices run from 0 for Monday to 6 for Sunday; for example, selectedDays [0, 4]
            // highlights only Monday and Friday.
            setDayColor(holder.daysMonday, item.selectedDays, 0)
            setDayColor(holder.daysTuesday, item.selectedDays, 1)
            setDayColor(holder.daysWednesday, item.selectedDays, 2)
            setDayColor(holder.daysThursday, item.selectedDays, 3)
            setDayColor(holder.daysFriday, item.selectedDays, 4)
            setDayColor(holder.daysSaturday, item.selectedDays, 5)
            setDayColor(holder.daysSunday, item.selectedDays, 6)

            // The tag carries the bound entity for the shared onClickListener, so it must be reset
            // on every bind.
            with(holder.itemView) {
                tag = item
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount(): Int = alarmClocks.size

        /**
         * The day and channel views are nullable, so they may be absent from the layout. The time
         * view and the switch are typed non-null, so the layout must contain them.
         */
        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val channelName: TextView? = view.findViewById(R.id.channel_name)
            val daysMonday: TextView? = view.findViewById(R.id.days_monday)
            val daysTuesday: TextView? = view.findViewById(R.id.days_tuesday)
            val daysWednesday: TextView? = view.findViewById(R.id.days_wednesday)
            val daysThursday: TextView? = view.findViewById(R.id.days_thursday)
            val daysFriday: TextView? = view.findViewById(R.id.days_friday)
            val daysSaturday: TextView? = view.findViewById(R.id.days_saturday)
            val daysSunday: TextView? = view.findViewById(R.id.days_sunday)
            val alarmClockTime: TextView = view.findViewById(R.id.alarm_clock_time)
            val onOffSwitch: Switch = view.findViewById(R.id.on_off_switch)
        }

        /**
         * The diff is computed against the old list before the fields are replaced, then
         * dispatched. Rows match by id and count as changed when == differs. For example, old ids
         * [1, 2] and new ids [2, 3] give a removal of 1, an insertion of 3 and a content check on
         * 2.
         */
        fun setItems(newList: List<AlarmClockEntity>, newStationList: List<StationEntity>) {
            val oldList = alarmClocks
            val diff = object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = oldList.size

                override fun getNewListSize(): Int = newList.size

                override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldList[oldItemPosition].id == newList[newItemPosition].id

                override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                        oldList[oldItemPosition] == newList[newItemPosition]
            }
            val diffResult = DiffUtil.calculateDiff(diff)
            alarmClocks = newList
            stations = newStationList
            diffResult.dispatchUpdatesTo(this)
        }
    }

    companion object {
        /**
         * Not private, because the adapter's click listener also starts the detail screen with
         * this code.
         */
        val REQUEST_CODE_DETAIL = 0x0001

        /**
         * Kept distinct from REQUEST_CODE_DETAIL so that onActivityResult can tell a settings
         * return from a detail return.
         */
        private const val REQUEST_CODE_ALARM_PERMISSION = 0x0002
    }
}
