// Stand-in for the native-ad formats of Google's mobile ads SDK: only the members that the app
// calls.
package com.google.android.gms.ads.formats

class NativeAdOptions private constructor() {
    class Builder {
        fun build() = NativeAdOptions()
    }
}

/**
 * Built here from a headline; the real class is abstract.
 */
class UnifiedNativeAd(val headline: String?) {
    interface OnUnifiedNativeAdLoadedListener {
        fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd)
    }
}
