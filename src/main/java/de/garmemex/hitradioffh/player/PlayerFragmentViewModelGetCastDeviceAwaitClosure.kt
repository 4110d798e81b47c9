/*
 * Suspending closure that fetches the current cast device from the view model's chromeCastManager
 * and stores it in an AtomicReference shared with the caller.
 */
package de.garmemex.hitradioffh.player

import com.google.android.gms.cast.CastDevice

import kotlinx.coroutines.CoroutineScope

import java.util.concurrent.atomic.AtomicReference

internal class PlayerFragmentViewModelGetCastDeviceAwaitClosure(
    private val castDevice: AtomicReference<CastDevice?>,
    private val model: PlayerFragmentViewModel,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result is stored as is and replaces any earlier device.
        castDevice.set(model.chromeCastManager.getCastDevice())
    }
}
