// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdError (the ads SDK is not served), as its callers
// use it (launch/LaunchActivity.kt).
package com.google.android.gms.ads

open class AdError(val code: Int, val message: String, val domain: String)
