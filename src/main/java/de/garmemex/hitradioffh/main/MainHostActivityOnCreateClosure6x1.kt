package de.garmemex.hitradioffh.main

import android.webkit.WebView
import de.garmemex.hitradioffh.R
import kotlinx.coroutines.CoroutineScope

internal class MainHostActivityOnCreateClosure6x1(private val activity: MainHostActivity, private val appLaunchUrl: String) : suspend (CoroutineScope) -> Unit {
    // Loads the app launch URL into the web view, if present
    override suspend fun invoke(scope: CoroutineScope) {
        val webView = activity.findViewById<WebView>(R.id.webView)
        webView?.loadUrl(appLaunchUrl)
    }
}
