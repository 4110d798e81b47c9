/*
 * Tracks which songs the user has bookmarked and toggles them. The bookmark list comes from the
 * latest login response, with a local overlay of added and removed keys applied on top so the UI
 * reflects a tap at once. onBookmark checks the current state with isBookmarked and records the
 * key in the matching overlay. It then broadcasts the change locally and posts to the bookmark
 * endpoint in a background coroutine. After that it refreshes the login data and clears the
 * overlays. The overlays and the login StateFlow are read from the caller's thread and written
 * from that coroutine.
 */
package de.garmemex.hitradioffh.bookmarks

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import androidx.lifecycle.asFlow
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import com.github.kittinunf.result.Result
import de.garmemex.hitradioffh.R
import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.login.repository.LoginRepository
import java.net.URLEncoder
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import timber.log.Timber

class BookmarkApiImpl(
    val context: Context,
    val loginApi: LoginApi,
    val loginRepository: LoginRepository
) : BookmarkApi {

    private val bookmarkScope = CoroutineScope(Dispatchers.Default)
    /**
     * Collected eagerly from construction, so value holds the latest login response. It is null
     * until the repository emits.
     */
    private val loginResponse: StateFlow<LoginResponse?> = loginRepository.liveData.asFlow()
        .stateIn(bookmarkScope, SharingStarted.Eagerly, null)
    /**
     * Keys of the form songId-songMasterId toggled on locally since the last successful sync.
     * removedBookmarks holds keys toggled off. Both override the server list until cleared.
     */
    private val additionalBookmarks: MutableList<String> = CopyOnWriteArrayList()
    private val removedBookmarks: MutableList<String> = CopyOnWriteArrayList()

    override fun isBookmarked(songId: String, songMasterId: String): Boolean {
        val bookmarks = loginResponse.value?.settings?.bookmarks
        Timber.d("isBookmarked: $bookmarks")
        if (bookmarks.isNullOrBlank() && additionalBookmarks.isEmpty()) return false
        // Example: server "a-1,b-2", added [c-3], removed [a-1] gives [b-2, c-3]. minus drops
        // every occurrence of a removed key, including duplicates.
        val allBookmarks: List<String>? =
            bookmarks.orEmpty().split(",").plus(additionalBookmarks).minus(removedBookmarks)
        if (allBookmarks.isNullOrEmpty()) return false
        val bookmarkKey = "$songId-$songMasterId"
        Timber.d("isBookmarked: ${bookmarkKey in allBookmarks}")
        return bookmarkKey in allBookmarks
    }

    override fun onBookmark(songId: String, songMasterId: String, isAuto: Boolean) {
        if (songId.isBlank()) return
        if (songMasterId.isBlank()) return

        val isBookmarked = isBookmarked(songId, songMasterId)

        val bookmarkKey = "$songId-$songMasterId"
        // Each branch adds the key to one overlay and removes it from the other, so a second tap
        // before syncing reverses the first.
        val action = if (isBookmarked) {
            removedBookmarks.add(bookmarkKey)
            additionalBookmarks.remove(bookmarkKey)
            BookmarkApi.ACTION_REMOVE_BOOKMARK
        } else {
            additionalBookmarks.add(bookmarkKey)
            removedBookmarks.remove(bookmarkKey)
            BookmarkApi.ACTION_ADD_BOOKMARK
        }

        // Notify local listeners about the bookmark change
        val broadcastIntent = Intent(BookmarkApi.EVENT_BOOKMARK)
        broadcastIntent.putExtra(BookmarkApi.EVENT_BOOKMARK_ACTION, action)
        broadcastIntent.putExtra(BookmarkApi.EVENT_BOOKMARKED_IN_AUTO, isAuto)
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent)

        // The overlays are cleared only if the post and the repository update both finish without
        // throwing. On failure the exception is logged and the overlays keep overriding the server
        // list.
        bookmarkScope.launch {
            try {
                bookmark(songId, songMasterId, isAuto)
                loginRepository.update()
                additionalBookmarks.clear()
                removedBookmarks.clear()
            } catch (t: Throwable) {
                Timber.e(t)
            }
        }
    }

    private suspend fun bookmark(songId: String, songMasterId: String, isAuto: Boolean) {
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        val encodedVersion = URLEncoder.encode("9.3.1", "UTF-8")
        val parameters = listOfNotNull(
            "bookmark" to "$songId-$songMasterId",
            if (isAuto) "context" to "androidauto" else null,
        )

        // The triple is request, response and result. Only the response status and the result are
        // used.
        val (_, firstResponse, firstResult) = sendBookmark(
            urlWithToken(sharedPrefs, encodedVersion),
            parameters
        )

        // Any status other than 401 is decided by the result alone. A failure rethrows the
        // FuelError, which ends up in onBookmark's catch.
        if (firstResponse.statusCode != 401) {
            checkBookmarkResult(firstResult)
            return
        }

        // On 401 refresh the token and retry; if that fails, retry without a token
        return try {
            loginApi.refreshOAuthToken()
            val (_, _, secondResult) = sendBookmark(
                urlWithToken(sharedPrefs, encodedVersion),
                parameters
            )
            checkBookmarkResult(secondResult)
        } catch (t: Throwable) {
            Timber.e(t)
            // Reached if the token refresh or the retried post throws. This last attempt omits
            // access_token entirely.
            val (_, _, thirdResult) = sendBookmark(
                context.getString(R.string.URL_BOOKMARKS) + "?version=" + encodedVersion,
                parameters
            )
            checkBookmarkResult(thirdResult)
        }
    }

    /**
     * The token is read from the default preferences and URL-encoded. If none is stored, the
     * access_token parameter is left out and only the version query remains.
     */
    private fun urlWithToken(sharedPrefs: SharedPreferences, encodedVersion: String): String {
        val oauthToken = sharedPrefs.getString("access_token", null)
        val encodedToken = oauthToken?.let { URLEncoder.encode(oauthToken, "UTF-8") }
        return context.getString(R.string.URL_BOOKMARKS) +
                "?version=$encodedVersion" +
                (encodedToken?.let { "&access_token=$it" } ?: "")
    }

    private suspend fun sendBookmark(url: String, parameters: List<Pair<String, String>>) =
        withContext(Dispatchers.IO) {
            // The parameters are passed to Fuel with the POST. The call is moved to the IO
            // dispatcher, and the body is decoded as UTF-8.
            Fuel.post(url, parameters).awaitResponseResult(StringDeserializer(Charsets.UTF_8))
        }

    /**
     * Turns a failed result into an exception so callers handle every failure through try/catch.
     */
    private fun checkBookmarkResult(result: Result<String, FuelError>) {
        when (result) {
            is Result.Success -> Timber.d("bookmark: Success")
            is Result.Failure -> throw result.error
        }
    }
}
