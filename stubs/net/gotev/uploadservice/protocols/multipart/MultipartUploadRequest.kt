// Stand-in for android-upload-service 4's net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest, as
// its callers use it (player/WebViewJavaScriptApi.kt): a multipart/form-data POST of the parameters and files to the
// server URL through UploadServiceConfig.httpStack (OkHttp), on a background thread, retried up to maxRetries times,
// with the notification config's progress, then success or error notification.
package net.gotev.uploadservice.protocols.multipart

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.data.UploadNotificationConfig
import net.gotev.uploadservice.data.UploadNotificationStatusConfig
import net.gotev.uploadservice.placeholders.Placeholder
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.UUID

/**
 * Posts the parameters and files as one multipart form through the shared OkHttp client on a plain
 * thread, trying once plus maxRetries more times in a row with no wait, unlike the library, which
 * waits between retries. The upload-rate marker always becomes "0 kbit/s" and the progress marker
 * only ever reads 0 % and then 100 %, where the library reports the measured rate and progress.
 */
class MultipartUploadRequest(private val context: Context, private val serverUrl: String) {
    private val parameters = ArrayList<Pair<String, String>>()
    private val files = ArrayList<Triple<String, String, String>>()
    private var notificationConfig: ((Context, String) -> UploadNotificationConfig)? = null
    private var maxRetries = 3

    fun addParameter(name: String, value: String) = apply { parameters.add(name to value) }

    fun addFileToUpload(filePath: String, parameterName: String, fileName: String) =
        apply { files.add(Triple(filePath, parameterName, fileName)) }

    fun setNotificationConfig(config: (context: Context, uploadId: String) -> UploadNotificationConfig) =
        apply { notificationConfig = config }

    fun setMaxRetries(maxRetries: Int) = apply { this.maxRetries = maxRetries }

    fun startUpload(): String {
        val uploadId = UUID.randomUUID().toString()
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            parameters.forEach { (name, value) -> addFormDataPart(name, value) }
            files.forEach { (path, name, fileName) ->
                addFormDataPart(name, fileName, RequestBody.create(MediaType.parse("application/octet-stream"), File(path)))
            }
        }.build()
        val request = Request.Builder().url(serverUrl).post(body).build()
        val config = notificationConfig?.invoke(context, uploadId)
        val started = System.currentTimeMillis()
        config?.let { notify(it, uploadId, it.progress, 0, true) }
        Thread {
            var done = false
            for (attempt in 0..maxRetries) {
                done = try {
                    UploadServiceConfig.httpStack.client.newCall(request).execute().use { it.isSuccessful }
                } catch (e: Exception) {
                    false
                }
                if (done) break
            }
            val seconds = (System.currentTimeMillis() - started) / 1000
            config?.let { notify(it, uploadId, if (done) it.success else it.error, seconds, false) }
        }.start()
        return uploadId
    }

    private fun notify(config: UploadNotificationConfig, uploadId: String, status: UploadNotificationStatusConfig, seconds: Long, ongoing: Boolean) {
        val uploaded = if (ongoing) 0 else files.size
        val message = status.message
            .replace(Placeholder.UploadedFiles.value, uploaded.toString())
            .replace(Placeholder.TotalFiles.value, files.size.toString())
            .replace(Placeholder.UploadRate.value, "0 kbit/s")
            .replace(Placeholder.Progress.value, "${100 * uploaded / maxOf(files.size, 1)} %")
            .replace(Placeholder.ElapsedTime.value, "$seconds s")
        val notification = NotificationCompat.Builder(context, config.notificationChannelId)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_upload else android.R.drawable.stat_sys_upload_done)
            .setContentTitle(status.title)
            .setContentText(message)
            .setOngoing(ongoing)
            .setProgress(if (ongoing) 100 else 0, 0, ongoing)
            .build()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(uploadId.hashCode(), notification)
    }
}
