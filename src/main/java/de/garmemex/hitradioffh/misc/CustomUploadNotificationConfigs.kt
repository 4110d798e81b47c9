/*
 * Builds the notification settings that the upload service shows while audio, image or video
 * uploads run. Each public function reads its own title from string resources and passes it to the
 * shared private builder. The builder uses that one title for all four states (progress, success,
 * error, cancelled), so the three kinds differ only in the title.
 * UploadServiceConfig.defaultNotificationChannel must be set before any of them is called, or the
 * `!!` throws a NullPointerException.
 */
package de.garmemex.hitradioffh.misc

import android.content.Context
import de.garmemex.hitradioffh.R
import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.placeholders.Placeholder

fun getUploadNotificationConfigForAudioUpload(context: Context): UploadNotificationConfig{
    val uploadNotificationTitle = context.getString(R.string.UPLOAD_NOTIFICATION_AUDIO_TITLE)
    return createUploadNotificationConfig(context, uploadNotificationTitle)
}

fun getUploadNotificationConfigForImageUpload(context: Context): UploadNotificationConfig{
    val uploadNotificationTitle = context.getString(R.string.UPLOAD_NOTIFICATION_IMAGE_TITLE)
    return createUploadNotificationConfig(context, uploadNotificationTitle)
}

fun getUploadNotificationConfigForVideoUpload(context: Context): UploadNotificationConfig{
    val uploadNotificationTitle = context.getString(R.string.UPLOAD_NOTIFICATION_VIDEO_TITLE)
    return createUploadNotificationConfig(context, uploadNotificationTitle)
}

private fun createUploadNotificationConfig(context: Context, title: String): UploadNotificationConfig {
    // The library replaces the Placeholder tokens when it shows the notification, so the progress
    // text updates with file counts, upload rate and percentage. The success text appends the
    // elapsed time to its prefix, while the error and cancelled texts are fixed strings.
    return UploadNotificationConfig(
        notificationChannelId = UploadServiceConfig.defaultNotificationChannel!!,
        isRingToneEnabled = false,
        progress = UploadNotificationStatusConfig(
            title = title,
            message = "Lade " + Placeholder.UploadedFiles + " von " + Placeholder.TotalFiles + " Aufnahmen mit " + Placeholder.UploadRate + "  hoch - " + Placeholder.Progress
        ),
        success = UploadNotificationStatusConfig(
            title = title,
            message = context.getString(R.string.UPLOAD_NOTIFICATION_SUCESS_PREFIX) + " " + Placeholder.ElapsedTime
        ),
        error = UploadNotificationStatusConfig(
            title = title,
            message = context.getString(R.string.UPLOAD_NOTIFICATION_ERRORD)
        ),
        cancelled = UploadNotificationStatusConfig(
            title = title,
            message = context.getString(R.string.UPLOAD_NOTIFICATION_CANCELLED)
        )
    )
}
