// Stand-in for android-upload-service 4's net.gotev.uploadservice.protocols.multipart.MultipartUploadRequest, written
// from its callers (player/WebViewJavaScriptApi.kt): a multipart/form-data POST of the parameters and files to the
// server URL through UploadServiceConfig.httpStack (OkHttp), on a background thread, retried up to maxRetries times.
package net.gotev.uploadservice.protocols.multipart

import android.content.Context
import net.gotev.uploadservice.UploadServiceConfig
import net.gotev.uploadservice.data.UploadNotificationConfig
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import java.io.File
import java.util.UUID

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
        Thread {
            for (attempt in 0..maxRetries) {
                val done = try {
                    UploadServiceConfig.httpStack.client.newCall(request).execute().use { it.isSuccessful }
                } catch (e: Exception) {
                    false
                }
                if (done) break
            }
        }.start()
        return uploadId
    }
}
