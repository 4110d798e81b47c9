/*
 * Backs the alarm clock detail screen. setupAlarmClock merges one alarm clock and the station list
 * into a single ViewState. Save and delete run as viewModelScope coroutines and post a DetailEvent
 * once the repository call returns. Delete acts on the alarm clock currently held in the
 * ViewState, so setupAlarmClock must have run and delivered it first.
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

class AlarmClockEntryDetailViewModel(
    private val alarmClockRepository: AlarmClockRepository,
    private val stationRepository: StationRepository
) : ViewModel() {

    private val _viewState = MediatorLiveData<ViewState>()
    val viewState: LiveData<ViewState> get() = _viewState

    private val _detailEvent = MutableLiveData<Event<DetailEvent>>()
    val detailEvent: LiveData<Event<DetailEvent>> get() = _detailEvent

    fun setupAlarmClock(id: Long) {
        val alarmClock = alarmClockRepository.getAsLiveData(id)
        val stations = stationRepository.getAllStations()
        // Each source rebuilds the whole ViewState from its own new value and the other source's
        // latest value, which is null until that source has emitted. For example, stations
        // arriving first give ViewState(null, stations).
        _viewState.addSource(alarmClock) { _viewState.value = ViewState(it, stations.value) }
        _viewState.addSource(stations) { _viewState.value = ViewState(alarmClock.value, it) }
    }

    fun onSaveAlarmClock(alarmClock: AlarmClockEntity) {
        viewModelScope.launch {
            alarmClockRepository.save(alarmClock)
            // The event is posted only after save returns; if save throws, no event is sent.
            _detailEvent.value = Event(DetailEvent.SAVED_SUCESSFULLY)
        }
    }

    fun onDeleteAlarmClock() {
        // Returns without launching anything when no alarm clock has been loaded into the
        // ViewState yet.
        val alarmClock = _viewState.value?.alarmClock ?: return
        viewModelScope.launch {
            alarmClockRepository.delete(alarmClock)
            _detailEvent.value = Event(DetailEvent.DELETED_SUCESSFULLY)
        }
    }

    enum class DetailEvent {
        SAVED_SUCESSFULLY,
        DELETED_SUCESSFULLY
    }

    data class ViewState(
        val alarmClock: AlarmClockEntity? = null,
        val stations: List<StationEntity>? = null
    )
}
