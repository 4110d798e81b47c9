/*
 * Holds one shared Klaxon instance that the cast message classes use for JSON.
 */
package de.garmemex.hitradioffh.chromecast

import com.beust.klaxon.Klaxon

internal val klaxon = Klaxon()
