// Stand-in for android-upload-service 4's net.gotev.uploadservice.UploadServiceConfig (only 3.3, with another API,
// is served), as its callers use it (App.onCreate, misc/CustomUploadNotificationConfigs.kt).
package net.gotev.uploadservice

import android.app.Application
import net.gotev.uploadservice.okhttp.OkHttpStack

object UploadServiceConfig {
    @JvmStatic
    var defaultNotificationChannel: String? = null

    @JvmStatic
    var httpStack: OkHttpStack = OkHttpStack()

    @JvmStatic
    fun initialize(context: Application, defaultNotificationChannel: String, debug: Boolean) {
        // The context and debug flag are ignored in this stub, unlike the library, which keeps the
        // context and switches on debug logging.
        this.defaultNotificationChannel = defaultNotificationChannel
    }
}
