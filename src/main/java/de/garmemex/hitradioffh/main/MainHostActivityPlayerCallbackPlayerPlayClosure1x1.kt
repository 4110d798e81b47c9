/*
 * Suspend closure that asks the activity's player fragment to play the captured station key.
 */
package de.garmemex.hitradioffh.main

import kotlinx.coroutines.CoroutineScope

internal class MainHostActivityPlayerCallbackPlayerPlayClosure1x1(
    private val activity: MainHostActivity,
    private val stationKey: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope)
    {
        // Does nothing while playerFragment is null.
        activity.playerFragment?.playStation(stationKey)
    }
}
