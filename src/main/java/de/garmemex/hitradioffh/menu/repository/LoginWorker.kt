/*
 * Runs as a background WorkManager job that refreshes login, menu, app config and stations in that
 * fixed order. After those refreshes it enqueues follow-up jobs and asks MediaPlayerService to
 * reload its stations. The push token is read from default shared preferences before the work
 * switches to the IO dispatcher. Any throwable from a step skips every step after it. A
 * LogoutException enqueues LogoutWorker and still reports success, while any other error reports
 * failure.
 */
package de.garmemex.hitradioffh.menu.repository

import android.content.Context
import android.content.Intent

import androidx.preference.PreferenceManager
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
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

import timber.log.Timber

class LoginWorker constructor(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    override suspend fun doWork(): Result = coroutineScope {
        // Read once per run; a null token means no upload job is enqueued later.
        val fcmToken = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .getString("fcm_token", null)

        withContext(Dispatchers.IO) {
            // inject dependencies
            val loginRepository: LoginRepository by lazy { getKoin().rootScope.get() }
            // Each lazy delegate resolves from the Koin root scope only on first use, so a
            // repository after a step that throws is never fetched.
            val menuRepository: MenuRepository by lazy { getKoin().rootScope.get() }
            val stationRepository: StationRepository by lazy { getKoin().rootScope.get() }
            val appConfigRepository: AppConfigRepository by lazy { getKoin().rootScope.get() }
            // inject dependencies END


            try {
                Timber.d("Before updateLogin")
                // Login goes first, so the later refreshes see the updated login state.
                loginRepository.update()
                Timber.d("After updateLogin")

                Timber.d("Before updateMenu")
                menuRepository.updateMenu(applicationContext)
                Timber.d("After updateMenu/before updateAppConfig")

                appConfigRepository.updateAppConfig()
                Timber.d("After updateAppConfig/Before updateStations")

                stationRepository.updateStations()
                Timber.d("After updateStations")

                Timber.d("Starting UpdateStationCoversWorker")
                // No unique work name is given, so every successful run adds a new request.
                WorkManager.getInstance(applicationContext).enqueue(
                    OneTimeWorkRequest.from(UpdateStationCoversWorker::class.java)
                )

                // The token is passed to the upload job under ARG_NEW_TOKEN.
                if (fcmToken != null) {
                    WorkManager.getInstance(applicationContext)
                        .enqueue(
                            OneTimeWorkRequestBuilder<UploadRegistrationTokenWorker>()
                                .setInputData(Data.Builder().putString(UploadRegistrationTokenWorker.ARG_NEW_TOKEN, fcmToken).build()).build()
                        )
                    Timber.d("After enqueueing upload push token worker")
                }

                // we updated the login -> let the service know
                val intent = Intent(applicationContext, MediaPlayerService::class.java)
                intent.putExtra(MediaPlayerService.EXTRAS_KEY_ACTION, MediaPlayerService.ACTION_LOAD_STATIONS)
                // Sent together with ACTION_LOAD_STATIONS in the same intent.
                intent.putExtra("loginStatusChanged", true)
                try {
                    applicationContext.startService(intent)
                } catch (e: IllegalStateException) {
                    // a background app may not start the service; the update itself is done
                    Timber.w(e, "LoginWorker startService")
                }

                // Success is returned even if startService threw IllegalStateException above.
                Result.success()
            } catch (e: Throwable) {
                Timber.e(e, "LoginWorker catch")

                // Because the catch takes Throwable, this check picks out the one error case
                // reported as success.
                if (e is LogoutException) {
                    // trigger our LogoutWorker explicitly
                    WorkManager.getInstance(applicationContext).enqueue(
                        OneTimeWorkRequest.from(LogoutWorker::class.java)
                    )
                    Result.success()
                } else {
                    // Returning failure rather than retry means WorkManager will not rerun this
                    // request.
                    Result.failure()
                }
            }
        }
    }
}
