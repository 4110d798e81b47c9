/*
 * Declares a single request for alarm clocks, keyed by a promise id string.
 */
package de.garmemex.hitradioffh.player

interface AlarmClockCallback {
    fun getAlarmClocks(promiseId: String)
}
