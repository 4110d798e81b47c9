/*
 * Edits one stored alarm clock entry, chosen by the Long id in the fragment arguments.
 * onCreateView asks the view model to load that entry and keeps a loading view up until viewState
 * holds both the entry and a non-empty station list. It then fills the switch, time text, volume
 * bar, weekday toggles and station spinner. The toolbar's Save reads those widgets back into an
 * AlarmClockEntity for the view model, and a save or delete event returns RESULT_OK and finishes
 * the activity. If an active alarm cannot be scheduled, a permission dialog opens, and this
 * fragment, as its click listener, sends the user to the exact-alarm settings.
 */
package de.garmemex.hitradioffh.alarmclock

import android.app.Activity
import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.TimePicker
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import de.garmemex.hitradioffh.App
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.databinding.AlarmclockentryDetailBinding
import de.garmemex.hitradioffh.misc.EnergySaverWarningDialogFragment
import de.garmemex.hitradioffh.player.PlayerFragment
import de.garmemex.hitradioffh.tracking.trackAlarmSet
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber

class AlarmClockEntryDetailFragment : Fragment(), TimePickerDialog.OnTimeSetListener, DialogInterface.OnClickListener {
    val viewModel: AlarmClockEntryDetailViewModel by viewModel()
    /**
     * Cached from the latest view state. Spinner positions index straight into this list, so it
     * must stay in the same order as the adapter built from it.
     */
    var stations: List<StationEntity> = emptyList()
    private var alarmManager: AlarmManager? = null

    companion object {
        const val ARG_ITEM_ID = "item_id"
        const val REQUEST_CODE_ALARM_PERMISSION = 101
        const val EXTRAS_EVENT_RESULT_TYPE = "event_result_type"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This throws only when arguments exist but lack the key. Null arguments pass here and
        // fail later when the id is read in onCreateView.
        if (arguments?.containsKey(ARG_ITEM_ID) == false) {
            throw IllegalStateException("AlarmClockEntryDetailFragment: Missing ARG_ITEM_ID")
        }
        alarmManager = requireContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = AlarmclockentryDetailBinding.inflate(inflater, container, false)
        binding.buttonDelete.setOnClickListener { }
        binding.alarmClockTime.setOnClickListener {
            // Expects the "HH:mm" text written by renderAlarmClock or onTimeSet. For example,
            // "07:30" opens the picker at 7 and 30 in 24-hour mode.
            val timeAsText = binding.alarmClockTime.text.split(":")
            val timePickerDialog = TimePickerDialog(context, R.style.DialogTheme, this, timeAsText[0].toInt(), timeAsText[1].toInt(), true)
            // The buttons are relabelled in the show listener because AlertDialog buttons exist
            // only once the dialog is shown.
            timePickerDialog.setOnShowListener{
                timePickerDialog.getButton(TimePickerDialog.BUTTON_POSITIVE).apply {
                    isAllCaps = false
                    text = getString(R.string.button_okay)
                }
                timePickerDialog.getButton(TimePickerDialog.BUTTON_NEGATIVE).apply {
                    isAllCaps = false
                    text = getString(R.string.button_cancel)
                }
            }
            timePickerDialog.show()
        }

        val clockId = arguments?.getLong(ARG_ITEM_ID) ?: throw IllegalStateException("AlarmClockEntryDetailFragment: missing ARG_ITEM_ID")
        // The volume range is 0 to 100, which is stored as volumeInPercent on save.
        binding.seekbarVolume.max = 100

        binding.buttonDelete.setOnClickListener {
            viewModel.onDeleteAlarmClock()
        }

        // The screen starts in the loading state, and only the viewState observer below reveals
        // the content.
        binding.errorView.visibility = View.GONE
        binding.loadingView.visibility = View.VISIBLE
        binding.contentView.visibility = View.GONE
        viewModel.setupAlarmClock(clockId)

        if (EnergySaverWarningDialogFragment.hasEnergySaverWarning(requireActivity())) {
            val dialogFragment = EnergySaverWarningDialogFragment()
            dialogFragment.show(requireFragmentManager(), PlayerFragment.TAG_ENERGY_SAVER_WARNING_DIALOG_FRAGMENT)
        }
        viewModel.viewState.observe(viewLifecycleOwner) {
            // Partial states leave the loading view showing. Each full emission rebuilds the
            // spinner adapter and overwrites any unsaved widget edits.
            if (it.alarmClock != null && !it.stations.isNullOrEmpty()) {
                this.stations = it.stations
                setupChannelNameSpinner(binding.spinnerChannelName, it.alarmClock.stationKey, it.stations)
                renderAlarmClock(binding, it.alarmClock)
                binding.errorView.visibility = View.GONE
                binding.loadingView.visibility = View.GONE
                binding.contentView.visibility = View.VISIBLE
            }
        }

        viewModel.detailEvent.observe(viewLifecycleOwner) { event ->
            val content = event.contentIfNotHandled
            when (content) {
                AlarmClockEntryDetailViewModel.DetailEvent.SAVED_SUCESSFULLY,
                AlarmClockEntryDetailViewModel.DetailEvent.DELETED_SUCESSFULLY -> {
                    val intent = Intent()
                    // The extra carries the enum name, such as "DELETED_SUCESSFULLY", so the
                    // caller can tell a save from a delete.
                    intent.putExtra(EXTRAS_EVENT_RESULT_TYPE, content.toString())
                    activity?.setResult(Activity.RESULT_OK, intent)
                    activity?.finish()
                }
                else -> {
                }
            }
        }

        // The Save and Cancel views live in the activity layout. If either is missing, no listener
        // is attached and tapping it does nothing.
        activity?.findViewById<TextView>(R.id.toolbar_save)?.setOnClickListener {
            Timber.d("Save tapped")
            saveAlarmClock()
        }
        activity?.findViewById<TextView>(R.id.toolbar_cancel)?.setOnClickListener {
            Timber.d("Cancel tapped")
            activity?.finish()
        }

        return binding.root
    }

    override fun onTimeSet(timePicker: TimePicker?, hour: Int, minute: Int) {
        Timber.d("onTimeSet: $hour:$minute")
        view?.findViewById<TextView>(R.id.alarm_clock_time)?.let {
            // Zero-padding turns hour 7, minute 5 into "07:05", which keeps the format that the
            // click handler splits on ":".
            it.text = String.format("%02d:%02d", hour, minute)
        }
    }

    private fun saveAlarmClock() {
        val isActive = view?.findViewById<Switch>(R.id.on_off_switch)?.isChecked ?: false

        // Permission is checked only for an active alarm, so inactive ones save without it. After
        // returning, nothing is saved, and the user must tap Save again once permission is
        // granted.
        if (isActive && !AlarmUtils.canScheduleAlarm(alarmManager)) { //The precondition is that the user toggled on
            val alertMessage = getString(R.string.alarm_permission_dialog_message)
            AlarmUtils.showAlarmPermissionAlertDialog(requireContext(), alertMessage, this)
            return
        }
        // Falls back to id 0 when the arguments are missing.
        val id = arguments?.getLong(ARG_ITEM_ID, 0L) ?: 0L
        val wakeUpTime = view?.findViewById<TextView>(R.id.alarm_clock_time)?.text.toString()
        val volumeInPercent = view?.findViewById<SeekBar>(R.id.seekbar_volume)?.progress ?: 0
        val toggleIds = listOf(
            R.id.toggle_monday,
            R.id.toggle_tuesday,
            R.id.toggle_wednesday,
            R.id.toggle_thursday,
            R.id.toggle_friday,
            R.id.toggle_saturday,
            R.id.toggle_sunday
        )
        val selectedDays = mutableListOf<Int>()
        // Index 0 is Monday and 6 is Sunday, the same order renderAlarmClock uses. For example,
        // Monday and Friday checked give [0, 4].
        toggleIds.forEachIndexed { index, toggleId ->
            if (view?.findViewById<ToggleButton>(toggleId)?.isChecked == true) {
                selectedDays.add(index)
            }
        }
        // ArrayAdapter reports the position as the item id, so this value is the index into
        // stations.
        val spinnerSelection = view?.findViewById<Spinner>(R.id.spinner_channel_name)?.selectedItemId ?: 0L
        // An empty station list or an out-of-range selection ends the save here without any
        // message.
        val stationKey = stations.getOrNull(spinnerSelection.toInt())?.key ?: return

        val alarmClock = AlarmClockEntity(id, stationKey, selectedDays, wakeUpTime, isActive, volumeInPercent)

        // The application must be an App instance for the tracker lookup, or the cast throws.
        trackAlarmSet((activity?.application as App).tracker, wakeUpTime, stations[spinnerSelection.toInt()].name)
        viewModel.onSaveAlarmClock(alarmClock)
    }

    fun setupChannelNameSpinner(spinner: Spinner, stationKey: String, stations: List<StationEntity>) {
        // Each name is shown with a leading space. The list order equals stations, so a spinner
        // position maps back to its StationEntity.
        val adapter = ArrayAdapter(requireContext(), R.layout.alarmclock_spinner_item, stations.map{" ${it.name}"})
        adapter.setDropDownViewResource(R.layout.alarmclock_spinner_dropdown_item)
        spinner.adapter = adapter
        val selectedIndex = stations.map{ it.key }.indexOf(stationKey)
        // An unknown stationKey selects the first station, which is then saved if the user does
        // not change it.
        spinner.setSelection(if (selectedIndex == -1) 0 else selectedIndex)
    }

    fun setDayToggle(toggleButton: ToggleButton, selectedDays: List<Int>, index: Int) {
        // The toggle is checked only while the fragment has an activity and the index is in
        // selectedDays. Otherwise it is unchecked.
        toggleButton.isChecked = activity?.let {
            if (selectedDays.contains(index)) {
                true
            } else {
                false
            }
        } ?: false
    }

    fun renderAlarmClock(binding: AlarmclockentryDetailBinding, alarmClock: AlarmClockEntity) {
        binding.onOffSwitch.isChecked = alarmClock.isActive
        binding.alarmClockTime.text = alarmClock.wakeUpTime
        binding.seekbarVolume.progress = alarmClock.volumeInPercent
        setDayToggle(binding.toggleMonday, alarmClock.selectedDays, 0)
        setDayToggle(binding.toggleTuesday, alarmClock.selectedDays, 1)
        setDayToggle(binding.toggleWednesday, alarmClock.selectedDays, 2)
        setDayToggle(binding.toggleThursday, alarmClock.selectedDays, 3)
        setDayToggle(binding.toggleFriday, alarmClock.selectedDays, 4)
        setDayToggle(binding.toggleSaturday, alarmClock.selectedDays, 5)
        setDayToggle(binding.toggleSunday, alarmClock.selectedDays, 6)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Receives clicks from the permission dialog shown in saveAlarmClock.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {
        Timber.d("Alarm - Permission Dialog Click :: $which")
        when(which){
            DialogInterface.BUTTON_NEGATIVE -> dialog?.dismiss()
            DialogInterface.BUTTON_POSITIVE -> {
                // Below Android 12 the positive button does nothing, because the exact-alarm
                // settings action exists only from S. The request is started on the activity, so
                // its result goes to the activity, not to this fragment.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + requireActivity().packageName))
                    requireActivity().startActivityForResult(intent, REQUEST_CODE_ALARM_PERMISSION)
                }
            }
        }
    }
}
