package de.garmemex.hitradioffh.audio

import android.graphics.Bitmap

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * Updates the notification with the loaded bitmap, as long as the callback
 * still belongs to the current notification.
 */
internal class CustomPlayerNotificationManagerBitmapCallbackOnBitmapClosure(
    private val callback: CustomPlayerNotificationManager.BitmapCallback,
    private val bitmap: Bitmap
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val manager = callback.notificationManager
        if (callback.notificationTag == manager.currentNotificationTag && manager.shouldUpdateWithBitmap) {
            Timber.d("onBitmap: calling startOrUpdateNotification(bitmap)")
            manager.startOrUpdateNotification(bitmap)
        }
    }
}
