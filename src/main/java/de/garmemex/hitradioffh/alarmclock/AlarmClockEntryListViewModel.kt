/*
 * Backs the alarm clock list. It observes all alarm clocks and all stations and combines them into
 * a ViewState that stays LOADING until both have emitted. Creating and toggling entries run as
 * viewModelScope coroutines against the repository, and creation posts the new id as a navigation
 * event.
 */
package de.garmemex.hitradioffh.alarmclock

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.garmemex.hitradioffh.audio.repository.StationEntity
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.misc.Event

import kotlinx.coroutines.launch

class AlarmClockEntryListViewModel(
    private val alarmClockRepository: AlarmClockRepository,
    private val stationRepository: StationRepository
) : ViewModel() {

    private val alarmClocks = alarmClockRepository.getAllAsLiveData()
    private val stations = stationRepository.getAllStations()

    /**
     * Starts as LOADING before either source emits; every emission from either list recomputes the
     * state from both current values.
     */
    private val _viewState = MediatorLiveData<ViewState>().apply {
        value = ViewState(State.LOADING)
        addSource(alarmClocks) { value = createViewState() }
        addSource(stations) { value = createViewState() }
    }
    val viewState: LiveData<ViewState> get() = _viewState

    private val _navigateToDetails = MutableLiveData<Event<Long>>()
    val navigateToDetails: LiveData<Event<Long>> get() = _navigateToDetails

    /**
     * CONTENT needs both lists non-null but accepts empty ones. Zero alarm clocks with loaded
     * stations is CONTENT, while loaded alarm clocks with stations still pending stay LOADING.
     */
    private fun createViewState(): ViewState {
        val alarmClockList = alarmClocks.value
        val stationList = stations.value
        return if (alarmClockList != null && stationList != null) {
            ViewState(State.CONTENT, alarmClockList, stationList)
        } else {
            ViewState(State.LOADING, alarmClockList, stationList)
        }
    }

    /**
     * Creates a new active alarm clock for every day at [hour]:[minute] with the first station,
     * then opens its details.
     */
    fun onCreateAlarmClock(hour: Int, minute: Int) {
        viewModelScope.launch {
            // Uses the first loaded station's key, or an empty key when stations are not loaded or
            // the list is empty.
            val stationKey = stations.value?.firstOrNull()?.key ?: ""
            // wakeUpTime is zero-padded, so hour 7 and minute 5 give 07:05.
            val alarmClock = AlarmClockEntity(
                stationKey = stationKey,
                selectedDays = listOf(0, 1, 2, 3, 4, 5, 6),
                wakeUpTime = String.format("%02d:%02d", hour, minute),
                isActive = true
            )
            // save returns the new row id, which the details event carries; if saving throws,
            // nothing is posted.
            val id = alarmClockRepository.save(alarmClock)
            _navigateToDetails.value = Event(id)
        }
    }

    fun onSwitchActive(id: Long, isActive: Boolean) {
        viewModelScope.launch {
            // Reloads the stored entry and saves a copy with only isActive changed; an unknown id
            // does nothing.
            alarmClockRepository.get(id)?.let { alarmClock ->
                alarmClockRepository.save(alarmClock.copy(isActive = isActive))
            }
        }
    }

    enum class State {
        LOADING,
        CONTENT
    }

    data class ViewState(
        val state: State,
        val alarmClocks: List<AlarmClockEntity>? = null,
        val stations: List<StationEntity>? = null
    )
}
