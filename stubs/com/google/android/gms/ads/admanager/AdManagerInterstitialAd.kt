// Stand-in for Google Ad Manager's com.google.android.gms.ads.admanager.AdManagerInterstitialAd, as its callers
// use it (launch/LaunchActivity.kt): no ad server is reached, so every load reports that no ad was filled and the
// launch goes on.
package com.google.android.gms.ads.admanager

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

abstract class AdManagerInterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null

    abstract fun show(activity: Activity)

    companion object {
        const val ERROR_CODE_NO_FILL = 3

        @JvmStatic
        fun load(context: Context, adUnitId: String, request: AdManagerAdRequest, callback: AdManagerInterstitialAdLoadCallback) {
            // Every load fails with no fill, unlike the SDK, which requests an ad.
            Handler(Looper.getMainLooper()).post {
                callback.onAdFailedToLoad(LoadAdError(ERROR_CODE_NO_FILL, "No ad config.", "com.google.android.gms.ads"))
            }
        }
    }
}
