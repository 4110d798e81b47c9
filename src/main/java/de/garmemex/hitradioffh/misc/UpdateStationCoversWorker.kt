/*
 * Runs in the background over every station from StationDao, passing each logo's URI, together
 * with its mapping from AlbumArtContentProvider, to checkForCache.
 */
package de.garmemex.hitradioffh.misc

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import de.garmemex.hitradioffh.AlbumArtContentProvider
import de.garmemex.hitradioffh.audio.repository.StationDao
import de.garmemex.hitradioffh.checkForCache
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.koin.core.KoinComponent
import timber.log.Timber

/** Caches the station logos for [AlbumArtContentProvider] */
class UpdateStationCoversWorker(appContext: Context, workerParams: WorkerParameters)
    : CoroutineWorker(appContext, workerParams), KoinComponent {
    /**
     * Runs doWork on the IO dispatcher.
     */
    override val coroutineContext: CoroutineDispatcher = Dispatchers.IO

    override suspend fun doWork(): Result = coroutineScope {
        // Resolved lazily from Koin on first use, which happens inside the try below, so a failed
        // lookup also ends as Result.failure.
        val stationDao: StationDao by lazy {
            getKoin().rootScope.get<StationDao>()
        }
        return@coroutineScope try {
            stationDao.getAllStationsSuspend().forEach { station ->
                val logoUri = Uri.parse(station.logo)
                checkForCache(AlbumArtContentProvider.mapUri(logoUri, applicationContext), applicationContext, logoUri)
            }
            Result.success()
        } catch (t: Throwable) {
            Timber.e(t)
            Result.failure()
        }
    }
}
