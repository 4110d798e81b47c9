/*
 * Declares one top-level constant, false, compiled into a class named PlaylistEventApiKt.
 */
@file:JvmName("PlaylistEventApiKt")

package de.garmemex.hitradioffh.audio.api.playlistEvent

const val SHOULD_SHOW_EVERY_SECOND_AS_COVERONLY = false
