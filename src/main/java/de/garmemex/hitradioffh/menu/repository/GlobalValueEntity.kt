/*
 * Keeps one url per menuKey in the Room table GlobalValues, since menuKey is the primary key.
 */
package de.garmemex.hitradioffh.menu.repository

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "GlobalValues")
class GlobalValueEntity constructor(
    @PrimaryKey
    val menuKey: String,
    val url: String
)
