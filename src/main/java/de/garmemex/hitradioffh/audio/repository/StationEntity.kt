/*
 * Defines the Room row for one station in stations_table, keyed by an id the caller supplies.
 */
package de.garmemex.hitradioffh.audio.repository

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stations_table")
class StationEntity(
    @PrimaryKey(autoGenerate = false) val id: Int,
    val key: String,
    val name: String,
    val url: String,
    val lqstream: String,
    val hqstream: String,
    val logo: String,
    val color: List<String>,
    val vast: String,
    val launch: String,
    val sharetext: String
)
