package de.garmemex.hitradioffh.utils

/** [value], or [defaultValue] when it is null or empty */
fun ifNullOrEmpty(value: String?, defaultValue: String): String {
    return if (value.isNullOrEmpty()) defaultValue else value
}

@JvmName("ifNullOrEmptyExtension")
fun String?.ifNullOrEmpty(defaultValue: String): String = ifNullOrEmpty(this, defaultValue)
