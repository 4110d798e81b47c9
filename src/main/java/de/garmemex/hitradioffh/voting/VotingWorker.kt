/*
 * Sends one song vote as a background WorkManager job. doWork reads the station, action, song id
 * and cookie from the input data. It builds the vote URL from a resource base plus an access token
 * taken from the default shared preferences, then posts the fields as form parameters. A 401 reply
 * triggers a token refresh through LoginApiImpl, and the post is repeated with the re-read token.
 * If that path throws, the vote goes out once more without a token. Network failures go through
 * retryOrFailure, which picks between retry and final failure from the run attempt count.
 */
package de.garmemex.hitradioffh.voting

import android.content.Context
import android.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.coroutines.awaitStringResponseResult
import com.github.kittinunf.result.Result as FuelResult
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginApiImpl
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import timber.log.Timber

class VotingWorker(val appContext: Context, workerParams: WorkerParameters) : Worker(appContext, workerParams) {

    /**
     * These keys are shared with whoever enqueues the work. The first five name input data, and
     * KEY_FAILURE_DATA names the output data of a final failure.
     */
    companion object {
        const val KEY_SONG_STATION = "de.garmemex.hitradioffh.KEY_SONG_STATION"
        const val KEY_VOTING_ACTION = "de.garmemex.hitradioffh.KEY_VOTING_ACTION"
        const val KEY_SONG_ID = "de.garmemex.hitradioffh.KEY_SONG_ID"
        const val KEY_RTFFH_COOKIE = "de.garmemex.hitradioffh.KEY_RTFFH_COOKIE"
        const val KEY_IS_AUTO = "de.garmemex.hitradioffh.KEY_IS_AUTO"
        const val KEY_FAILURE_DATA = "de.garmemex.hitradioffh.KEY_FAILURE_DATA"

        /**
         * This is compared with runAttemptCount in retryOrFailure. Counts 0 through 3 give a retry
         * and 4 gives failure, so the job runs at most five times.
         */
        private const val RETRY_LIMIT = 3
    }

    override fun doWork(): Result {
        // runBlocking keeps the synchronous Worker contract: doWork does not return until the
        // suspending Fuel calls have finished on this worker thread.
        return runBlocking {
            val context = applicationContext
            val loginApi = LoginApiImpl(context)

            val stationKey = inputData.getString(KEY_SONG_STATION)
            val votingAction = inputData.getString(KEY_VOTING_ACTION)
            val songId = inputData.getString(KEY_SONG_ID)
            val rtffhCookie = inputData.getString(KEY_RTFFH_COOKIE)
            val isAuto = inputData.getBoolean(KEY_IS_AUTO, false)

            // If any of the four strings is missing, the job fails permanently with no output data
            // instead of retrying. A missing KEY_IS_AUTO just defaults to false.
            if (stationKey == null || votingAction == null || songId == null || rtffhCookie == null) {
                return@runBlocking Result.failure()
            }

            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            val accessToken: String? = preferences.getString("access_token", null)
            // The token is URL-encoded because it goes into the query string. With no stored
            // token, the access_token parameter is left out entirely.
            val accessTokenEncoded = if (accessToken != null) URLEncoder.encode(accessToken, "UTF-8") else null
            val accessTokenParam = if (accessTokenEncoded != null) "&access_token=$accessTokenEncoded" else ""
            val appVersionEncoded = URLEncoder.encode("9.3.1", "UTF-8")
            val url = "${context.getString(R.string.URL_VOTE)}?version=$appVersionEncoded$accessTokenParam"

            // listOfNotNull drops the context pair when isAuto is false, so only Android Auto
            // votes carry context=androidauto.
            val parameters = listOfNotNull(
                "station" to stationKey,
                "action" to votingAction,
                "songId" to songId,
                "rtffhCookie" to rtffhCookie,
                if (isAuto) "context" to "androidauto" else null,
            )

            val (_, response, result) = Fuel.post(url, parameters)
                .awaitStringResponseResult()

            // 401 means the device needs to re-authenticate.
            if (response.statusCode != 401) {
                // Any status other than 401 is settled here from Fuel's result alone, and
                // return@runBlocking skips the refresh path below.
                return@runBlocking when (result) {
                    is FuelResult.Success -> {
                        Timber.d("vote: Success")
                        Result.success()
                    }
                    is FuelResult.Failure -> {
                        Timber.e("vote: Failure - ${result.error}")
                        retryOrFailure(result.error)
                    }
                }
            }

            try {
                loginApi.refreshOAuthToken()

                // The token is read again after the refresh. If the key is still absent, the new
                // URL carries no token.
                val newAccessToken: String? = preferences.getString("access_token", null)
                val newAccessTokenEncoded = if (newAccessToken != null) URLEncoder.encode(newAccessToken, "UTF-8") else null
                val newAccessTokenParam = if (newAccessTokenEncoded != null) "&access_token=$newAccessTokenEncoded" else ""
                val newUrl = "${context.getString(R.string.URL_VOTE)}?version=$appVersionEncoded$newAccessTokenParam"

                val (_, _, newResult) = Fuel.post(newUrl, parameters)
                    .awaitStringResponseResult()

                // This when is the last expression of the try, so its Result becomes the value of
                // the try and of runBlocking.
                when (newResult) {
                    is FuelResult.Success -> {
                        Timber.d("vote: Success")
                        Result.success()
                    }
                    is FuelResult.Failure -> {
                        Timber.e("vote: Failure - ${newResult.error}")
                        retryOrFailure(newResult.error)
                    }
                }
            } catch(throwable: Throwable) {
                // Token refresh or retry failed: vote once more without an access token
                Timber.e(throwable)

                // This URL is built from the base and the version only, so the attempt goes out
                // unauthenticated.
                val urlNoToken = "${context.getString(R.string.URL_VOTE)}?version=$appVersionEncoded"

                val (_, _, noTokenResult) = Fuel.post(urlNoToken, parameters)
                    .awaitStringResponseResult()

                when (noTokenResult) {
                    is FuelResult.Success -> {
                        Timber.d("vote: Success")
                        Result.success()
                    }
                    is FuelResult.Failure -> {
                        Timber.e("vote: Failure - ${noTokenResult.error}")
                        retryOrFailure(noTokenResult.error)
                    }
                }
            }
        }
    }

    /**
     * failureData is stored as its toString form, or as null when it is absent, because work data
     * only holds primitives and strings.
     */
    private fun retryOrFailure(failureData: Any?): Result {
        return if (runAttemptCount > RETRY_LIMIT) {
            Result.failure(workDataOf(KEY_FAILURE_DATA to failureData?.toString()))
        } else {
            Result.retry()
        }
    }
}
