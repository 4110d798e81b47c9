/*
 * Runs as a WorkManager job that reads a new token and an optional old push registration token
 * from its input data, then passes them to PushApi.sendRegistration on the IO dispatcher. If there
 * is no new token, the call is skipped and the work still succeeds. If the call throws anything,
 * the error is logged and the work reports failure.
 */
package de.garmemex.hitradioffh.push

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import org.koin.core.KoinComponent
import timber.log.Timber

class UploadRegistrationTokenWorker(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams), KoinComponent {

    companion object {
        const val ARG_OLD_TOKEN = "oldtoken"
        const val ARG_NEW_TOKEN = "token"
    }

    override val coroutineContext: CoroutineDispatcher = Dispatchers.IO

    override suspend fun doWork(): ListenableWorker.Result = coroutineScope {
        // This is a lazy delegate, so the Koin lookup runs at first use inside the try block, and
        // a resolution error also ends in failure.
        val pushApi by getKoin().inject<PushApi>()
        try {
            val token = inputData.getString(ARG_NEW_TOKEN)
            val oldToken = inputData.getString(ARG_OLD_TOKEN)
            Timber.d("Before sendRegistration: token = $token")
            token?.let {
                pushApi.sendRegistration(token, oldToken)
            }
        } catch (e: Throwable) {
            Timber.e(e)
            return@coroutineScope Result.failure()
        }

        return@coroutineScope try {
            Timber.d("After sendRegistration")
            Result.success()
        } catch (e: Throwable) {
            Timber.e(e)
            Result.failure()
        }
    }
}
