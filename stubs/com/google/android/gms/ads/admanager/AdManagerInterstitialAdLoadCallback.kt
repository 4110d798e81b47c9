// Stand-in for Google Ad Manager's com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback, as
// its callers use it (launch/LaunchActivity.kt).
package com.google.android.gms.ads.admanager

import com.google.android.gms.ads.LoadAdError

abstract class AdManagerInterstitialAdLoadCallback {
    open fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {}
    open fun onAdFailedToLoad(adError: LoadAdError) {}
}
