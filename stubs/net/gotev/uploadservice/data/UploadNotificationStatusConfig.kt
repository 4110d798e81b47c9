// Stand-in for android-upload-service 4's net.gotev.uploadservice.data.UploadNotificationStatusConfig, as its
// callers use it (misc/CustomUploadNotificationConfigs.kt).
package net.gotev.uploadservice.data

data class UploadNotificationStatusConfig(val title: String, val message: String)
