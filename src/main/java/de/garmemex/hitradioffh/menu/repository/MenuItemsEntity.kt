/*
 * Room table that holds the whole menu as one JSON string per id.
 */
package de.garmemex.hitradioffh.menu.repository

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "menu_items")
class MenuItemsEntity(@PrimaryKey val id: Int = 0, val json: String)
