/*
 * Models one tab entry read from JSON by Gson, with its link, icon, badge flag, ad flag and
 * displayed title.
 */
package de.garmemex.hitradioffh.menu.api

import com.google.gson.annotations.SerializedName

data class TabItem (
    val tabKey: String,
    val url: String,
    val icon: String,
    val badge: Boolean,
    @SerializedName("title") val tabTitle: String, // rename from title to tabTitle
    val enableAds: Boolean
)
