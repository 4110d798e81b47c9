/*
 * Runs as background work that refreshes the stored login and, only when that refresh reports a
 * logout, rebuilds the app's other data. With no stored user it ends at once. If the login update
 * returns normally it also ends there. After a LogoutException it clears the login, then updates
 * menu, app config and stations in order. It then queues a cover update, asks MediaPlayerService
 * to load stations, and queues an upload of any saved push token.
 */
package de.garmemex.hitradioffh.menu.repository

import android.content.Context
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.login.repository.LoginRepository
import de.garmemex.hitradioffh.misc.LogoutException
import de.garmemex.hitradioffh.misc.UpdateStationCoversWorker
import de.garmemex.hitradioffh.push.UploadRegistrationTokenWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.koin.core.KoinComponent
import org.koin.core.inject
import timber.log.Timber

class RefreshWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    /**
     * The repository calls run on the IO dispatcher, so their blocking work stays off the caller's
     * thread.
     */
    override suspend fun doWork(): Result = coroutineScope {
        withContext(Dispatchers.IO) {
            val menuRepository: MenuRepository by inject()
            val loginRepository: LoginRepository by inject()
            val appConfigRepository: AppConfigRepository by inject()
            val stationRepository: StationRepository by inject()

            // A null from get() means no stored user, and the worker reports success without
            // retrying.
            val hasUser = loginRepository.get() != null

            if (!hasUser) {
                Timber.d("RefreshWorker: user not logged in")
                return@withContext Result.success()
            }

            Timber.d("RefreshWorker: user is logged in")
            try {
                try {
                    Timber.d("Before updateLogin")
                    // When update() returns without throwing, the worker succeeds here and skips
                    // every refresh step below.
                    loginRepository.update()
                    Timber.d("Still logged in")
                    return@withContext Result.success()
                } catch (e: LogoutException) {
                    Timber.d("Logout, refreshing other configs")
                    // After logout the code falls through to the refresh steps.
                    loginRepository.logout()
                }

                Timber.d("After updateLogin")
                Timber.d("Before updateMenu")
                // Menu, config and stations update in this order; a throw from any one skips the
                // later steps and lands in the outer catch.
                menuRepository.updateMenu(applicationContext)
                Timber.d("After updateMenu/before updateAppConfig")
                appConfigRepository.updateAppConfig()
                Timber.d("After updateAppConfig/Before updateStations")
                stationRepository.updateStations()

                Timber.d("After updateStations")

                Timber.d("Starting UpdateStationCoversWorker")

                // Covers are queued only after updateStations() has returned.
                val workManager = WorkManager.getInstance(applicationContext)
                workManager.enqueue(
                    OneTimeWorkRequest.from(
                        UpdateStationCoversWorker::class.java
                    )
                )

                val intent = Intent(applicationContext, MediaPlayerService::class.java)
                intent.putExtra(
                    MediaPlayerService.EXTRAS_KEY_ACTION,
                    MediaPlayerService.ACTION_LOAD_STATIONS
                )
                applicationContext.startService(intent)

                val settings = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                // Without a saved "fcm_token", no token upload is queued.
                val token = settings.getString("fcm_token", null)

                if (token != null) {
                    val workRequest = OneTimeWorkRequest.Builder(UploadRegistrationTokenWorker::class.java)
                        .setInputData(
                            Data.Builder().putString(UploadRegistrationTokenWorker.ARG_NEW_TOKEN, token).build()
                        )
                        .build()
                    workManager.enqueue(workRequest)
                    Timber.d("After enqueuing upload push token worker")
                }

                Result.success()
            } catch (e: Throwable) {
                Timber.e(e)
                Result.failure()
            }
        }
    }
}
