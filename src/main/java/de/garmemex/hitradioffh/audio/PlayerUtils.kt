/*
 * Declares the singleton object PlayerUtils, which has no members or state.
 */
package de.garmemex.hitradioffh.audio

object PlayerUtils
