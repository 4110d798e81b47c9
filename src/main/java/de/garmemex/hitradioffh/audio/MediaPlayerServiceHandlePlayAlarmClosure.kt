/*
 * Starts alarm playback when the service's coroutine scope runs this closure. It reads an alarm
 * id, a station key and an optional volume in percent from the extras, and returns early if the id
 * or the key is missing. It then picks a queue position: the alarm station first, then the first
 * known station, then 0. With that choice it reschedules the alarm, sets the music stream volume
 * and moves the queue. Finally it publishes the queue and prepares and plays the player.
 */
package de.garmemex.hitradioffh.audio

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import timber.log.Timber

internal class MediaPlayerServiceHandlePlayAlarmClosure(
    private val extras: Bundle?,
    private val service: MediaPlayerService
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(serviceScope: CoroutineScope) {
        Timber.d("PlayAlarm :: check and start Alarm")
        val alarmId = extras?.getInt("alarmId", -1)
        // The id is null when there are no extras and -1 when the key is absent, and either case
        // skips the alarm.
        if (alarmId == -1 || alarmId == null) {
            return
        }
        val stationKeyAlarmClock = extras?.getString("stationKey") ?: return
        Timber.d("PlayAlarm :: alarmId = $alarmId, station = $stationKeyAlarmClock")

        // The fallback key comes from the repository's station keys if any are loaded, otherwise
        // from the first station in the database, read off the main thread.
        val firstStationKey = serviceScope.async(Dispatchers.IO) {
            if (service.mediaQueueRepository.stationKeys.isNotEmpty()) {
                service.mediaQueueRepository.stationKeys[0]
            } else {
                service.stationDao.getAllStationsSuspend()[0].key
            }
        }.await()
        if (firstStationKey.isBlank()) return
        Timber.d("PlayAlarm :: alarmStationKey = $stationKeyAlarmClock")
        Timber.d("PlayAlarm :: firstStationKey = $firstStationKey")
        val alarmStationPosition =
            service.mediaQueueRepository.getQueuePositionForStationKey(stationKeyAlarmClock)
        // For example, if the alarm station is not in the queue but the first station sits at
        // position 3, playback starts at 3; if neither is found it starts at 0.
        val queuePosition = alarmStationPosition
            ?: service.mediaQueueRepository.getQueuePositionForStationKey(firstStationKey)
            ?: 0
        Timber.d("PlayAlarm :: Queue Position = $queuePosition")

        Timber.d("PlayAlarm :: rescheduleAlarmClockById")
        // The alarm is rescheduled with the station that will really play, so an alarm station
        // missing from the queue is replaced by the first station.
        val stationKey = if (alarmStationPosition != null) stationKeyAlarmClock else firstStationKey
        service.alarmClockRepo.rescheduleAlarmClockById(alarmId.toLong(), stationKey)

        val volume = extras?.getInt("volumeInPercent", -1)
        if (volume != null && volume != -1) {
            Timber.d(
                "PlayAlarm :: set volume to ${if (volume != 0) volume.toFloat() / 100 else 0F}"
            )
            val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val streamType = AudioManager.STREAM_MUSIC
            val maxVolume = audioManager.getStreamMaxVolume(streamType)
            // With a maximum of 15 and 50 percent this gives 7.5, which toInt truncates to 7;
            // flags 0 passes no flags such as showing the volume UI.
            val desiredVolume = maxVolume.toFloat() * volume / 100
            audioManager.setStreamVolume(
                streamType,
                desiredVolume.toInt(),
                0
            )
        }

        Timber.d("PlayAlarm :: play stream at = $queuePosition")

        service.shouldPlayAlarm = true

        // This must be set before updateMediaDescription, which reads the position back.
        service.mediaQueueRepository.currentQueuePosition = queuePosition
        val station = service.mediaQueueRepository.currentStationAsLiveData.value
        Timber.d("CustomPlayer - handlePlayerSkipToMediaItem: set PREFS_LAST_STATION_KEY to ${station?.key}")
        service.setLastPlayedStationKeyInPrefs(stationKey)

        service.mediaQueueRepository.updateMediaDescription(service.mediaQueueRepository.currentQueuePosition, null)

        service.publishQueue()
        Timber.d("PlayAlarm: prepare")
        service.player?.prepare()
        Timber.d("PlayAlarm: play")
        service.player?.play()
    }
}
