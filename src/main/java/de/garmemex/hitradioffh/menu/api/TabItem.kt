package de.garmemex.hitradioffh.menu.api

import com.squareup.moshi.Json

data class TabItem (
    val tabKey: String,
    val url: String,
    val icon: String,
    val badge: Boolean,
    @Json(name="title") val tabTitle: String, // rename from title to tabTitle
    val enableAds: Boolean
)
