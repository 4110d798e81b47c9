/*
 * Runs a logout as background work, then refreshes data that depends on login state. It fetches
 * four repositories from Koin's root scope and, on the IO dispatcher, calls logout and then
 * updates the menu, app config and stations in that order. Last, it tells the media player service
 * to load stations, with a flag marking a login change. Any throwable is logged and makes the work
 * fail, which skips every later step and the service start.
 */
package de.garmemex.hitradioffh.menu.repository

import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import de.garmemex.hitradioffh.audio.MediaPlayerService
import de.garmemex.hitradioffh.audio.repository.StationRepository
import de.garmemex.hitradioffh.config.AppConfigRepository
import de.garmemex.hitradioffh.login.repository.LoginRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

import org.koin.core.KoinComponent

import timber.log.Timber

class LogoutWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    override suspend fun doWork(): Result = coroutineScope {
        withContext(Dispatchers.IO) {
            val rootScope = getKoin().rootScope
            // Lazy delegates put off each lookup until its step first runs, so if an earlier step
            // throws, the repositories after it are never resolved.
            val menuRepository by lazy {
                rootScope.get<MenuRepository>()
            }
            val loginRepository by lazy { rootScope.get<LoginRepository>() }
            val appConfigRepository by lazy {
                rootScope.get<AppConfigRepository>()
            }
            val stationRepository by lazy {
                rootScope.get<StationRepository>()
            }

            try {
                Timber.d("Before logout")
                loginRepository.logout()

                Timber.d("After logout")
                Timber.d("Before updateMenu")
                menuRepository.updateMenu(applicationContext)
                Timber.d("After updateMenu/before updateAppConfig")
                appConfigRepository.updateAppConfig()
                Timber.d("After updateAppConfig/Before updateStations")
                stationRepository.updateStations()
                Timber.d("After updateStations")

                val intent = Intent(applicationContext, MediaPlayerService::class.java)
                intent.putExtra(
                    MediaPlayerService.EXTRAS_KEY_ACTION,
                    MediaPlayerService.ACTION_LOAD_STATIONS
                )
                intent.putExtra("loginStatusChanged", true)
                applicationContext.startService(intent)

                Result.success()
            } catch (t: Throwable) {
                Timber.e(t)
                // Unlike retry, failure tells WorkManager not to run this work again.
                Result.failure()
            }
        }
    }
}
