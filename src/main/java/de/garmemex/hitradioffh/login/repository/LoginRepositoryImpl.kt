/*
 * Caches the login response in a Room table as a Klaxon JSON string and parses it back into a
 * LoginResponse on read. update() fetches from the API and stores the response only when its
 * status is "loggedin". get() and liveData parse the stored row, and logout() clears the token
 * preferences before deleting that row.
 */
package de.garmemex.hitradioffh.login.repository

import android.content.Context
import android.preference.PreferenceManager

import androidx.lifecycle.LiveData
import androidx.lifecycle.map
import androidx.room.withTransaction

import com.beust.klaxon.Klaxon

import de.garmemex.hitradioffh.login.api.LoginApi
import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.misc.LogoutException
import de.garmemex.hitradioffh.misc.repository.AppDatabase

import java.io.UnsupportedEncodingException

import org.json.JSONException

import timber.log.Timber

class LoginRepositoryImpl(
    val db: AppDatabase,
    val context: Context,
    val dao: LoginDao,
    val api: LoginApi
) : LoginRepository {

    @Throws(LogoutException::class, UnsupportedEncodingException::class, JSONException::class)
    override suspend fun update() {
        // A null response leaves the stored login unchanged.
        val loginResponse = api.fetchLogin()
        Timber.d("status: ${loginResponse?.status}")
        loginResponse?.also { response ->
            if (response.status == "loggedin") {
                db.withTransaction {
                    dao.save(LoginEntity(json = Klaxon().toJsonString(response)))
                }
            }
        }
    }

    override suspend fun get(): LoginResponse? {
        // Yields null when no row exists or its json is null.
        return dao.get()?.json?.let {
            Klaxon().parse<LoginResponse>(it)
        }
    }

    override suspend fun delete() {
        db.withTransaction {
            dao.delete()
        }
        Timber.d("LoginRepository: delete() successful")
    }

    override val liveData: LiveData<LoginResponse?>
        get() = dao.getLiveData().map {
            it?.json?.let { json ->
                Klaxon().parse<LoginResponse>(json)
            }
        }

    // loggt ab und löscht Entity aus der Datenbank
    override suspend fun logout() {
        Timber.d("logout(): delete all tokens")
        PreferenceManager.getDefaultSharedPreferences(context).edit().apply {
            remove("access_token")
            remove("refresh_token")
            remove("token_expires_in")
            // commit() writes synchronously, so the tokens are removed before delete() runs.
            commit()
        }

        delete()
    }
}
