// Stand-in for Google Ad Manager's com.google.android.gms.ads.admanager.AdManagerAdRequest (not served), as its
// callers use it (launch/LaunchActivity.kt).
package com.google.android.gms.ads.admanager

class AdManagerAdRequest private constructor() {
    class Builder {
        fun build() = AdManagerAdRequest()
    }
}
