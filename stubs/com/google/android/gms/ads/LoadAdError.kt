// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError, as its callers use it (launch/LaunchActivity.kt).
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
