/*
 * Background WorkManager job that refreshes the station list through the repository held in Koin,
 * then starts the media player service with a load-stations action so it picks up the new list.
 * Either step throwing is logged and ends the run as a failure.
 */
package de.garmemex.hitradioffh.audio.repository

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.garmemex.hitradioffh.audio.MediaPlayerService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.koin.core.KoinComponent
import timber.log.Timber

class UpdateStationsWorker(appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams), KoinComponent {
    /**
     * Runs doWork on the IO dispatcher.
     */
    override val coroutineContext: CoroutineDispatcher = Dispatchers.IO

    override suspend fun doWork(): Result = coroutineScope {
        // Resolved lazily from Koin's root scope, so a lookup error surfaces at first use inside
        // the try and becomes a failure result.
        val stationRepository: StationRepository by lazy {
            getKoin().rootScope.get<StationRepository>()
        }
        try {
            Timber.d("Before updateStations")
            stationRepository.updateStations()
        } catch (t: Throwable) {
            Timber.e(t)
            // Returning here skips the service start, so the player is only told to reload after a
            // successful update.
            return@coroutineScope Result.failure()
        }

        return@coroutineScope try {
            Timber.d("After updateStations")
            val intent = Intent(applicationContext, MediaPlayerService::class.java)
            // Tells the player service that the station list has changed
            intent.putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_LOAD_STATIONS)
            // If starting the service throws, the run reports failure even though the stations
            // were already updated.
            applicationContext.startService(intent)
            Result.success()
        } catch (t: Throwable) {
            Timber.e(t)
            Result.failure()
        }
    }
}
