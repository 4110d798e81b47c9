package de.garmemex.hitradioffh.utils

// a space-separated list as stored in the prefs (e.g. autoModeStations)
fun String.toList(): List<String> = split(" ").filter { it.isNotBlank() }
