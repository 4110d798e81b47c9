// Stand-in for android-upload-service 4's net.gotev.uploadservice.data.UploadNotificationStatusConfig, written from
// its callers (misc/CustomUploadNotificationConfigs.kt).
package net.gotev.uploadservice.data

data class UploadNotificationStatusConfig(val title: String, val message: String)
