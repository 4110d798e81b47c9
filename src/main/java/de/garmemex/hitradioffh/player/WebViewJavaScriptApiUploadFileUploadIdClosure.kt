/*
 * Function object that returns the upload notification config shared through an AtomicReference.
 * It ignores both the context and the upload id, and the reference's owner must set a value before
 * any call.
 */
package de.garmemex.hitradioffh.player

import android.content.Context

import java.util.concurrent.atomic.AtomicReference

import net.gotev.uploadservice.data.UploadNotificationConfig

internal class WebViewJavaScriptApiUploadFileUploadIdClosure(
    private val uploadNotificationConfig: AtomicReference<UploadNotificationConfig?>
) : (Context, String) -> UploadNotificationConfig {

    // Return the value of uploadNotificationConfig, failing like an uninitialized lateinit property if unset.
    override fun invoke(applicationContext: Context, uploadId: String): UploadNotificationConfig {
        // Reading the reference once means the null check and the return see the same value even
        // if another thread changes it.
        val config = uploadNotificationConfig.get()
        if (config == null) {
            throw UninitializedPropertyAccessException("lateinit property uploadNotificationConfig has not been initialized")
        } else {
            return config
        }
    }
}
