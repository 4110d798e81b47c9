// Stand-in for android-upload-service 4's net.gotev.uploadservice.okhttp.OkHttpStack, as its callers use it
// (App.onCreate): the OkHttp client the uploads go through.
package net.gotev.uploadservice.okhttp

import okhttp3.OkHttpClient

class OkHttpStack @JvmOverloads constructor(val client: OkHttpClient = OkHttpClient())
