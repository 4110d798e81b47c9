// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError, written from its callers (launch/LaunchActivity.kt).
package com.google.android.gms.ads

class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain)
