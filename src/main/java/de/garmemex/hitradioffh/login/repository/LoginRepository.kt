/*
 * Declares the operations that refresh, read, observe and clear login data as LoginResponse
 * values, and log out.
 */
package de.garmemex.hitradioffh.login.repository

import androidx.lifecycle.LiveData

import de.garmemex.hitradioffh.login.api.LoginResponse
import de.garmemex.hitradioffh.misc.LogoutException

import java.io.UnsupportedEncodingException

import org.json.JSONException

interface LoginRepository {
    @Throws(LogoutException::class, UnsupportedEncodingException::class, JSONException::class)
    suspend fun update()
    suspend fun get(): LoginResponse?
    suspend fun delete()
    val liveData: LiveData<LoginResponse?>
    suspend fun logout()
}
