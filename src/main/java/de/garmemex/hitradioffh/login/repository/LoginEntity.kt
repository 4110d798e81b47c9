/*
 * A Room row that stores a login response as JSON text, keyed by id 0 by default.
 */
package de.garmemex.hitradioffh.login.repository

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "loginresponse")
class LoginEntity(@PrimaryKey val id: Int = 0, val json: String)
