// Stand-in for android-upload-service 4's net.gotev.uploadservice.placeholders.Placeholder, as its callers use it
// (misc/CustomUploadNotificationConfigs.kt): the markers a notification message carries.
package net.gotev.uploadservice.placeholders

enum class Placeholder(val value: String) {
    ElapsedTime("[[ELAPSED_TIME]]"),
    UploadRate("[[UPLOAD_RATE]]"),
    Progress("[[PROGRESS]]"),
    UploadedFiles("[[UPLOADED_FILES]]"),
    TotalFiles("[[TOTAL_FILES]]");

    override fun toString() = value
}
