// Stand-in for android-upload-service 4's net.gotev.uploadservice.data.UploadNotificationConfig, as its callers
// use it (misc/CustomUploadNotificationConfigs.kt).
package net.gotev.uploadservice.data

data class UploadNotificationConfig(
    val notificationChannelId: String,
    val isRingToneEnabled: Boolean,
    val progress: UploadNotificationStatusConfig,
    val success: UploadNotificationStatusConfig,
    val error: UploadNotificationStatusConfig,
    val cancelled: UploadNotificationStatusConfig
)
