// Stand-in for Google's mobile ads SDK, which no registry here serves: only the members that the
// app calls, no network. Every load reports no fill, unless a test's own call sets fillNextLoad.
package com.google.android.gms.ads

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.reward.RewardedVideoAd

const val ERROR_CODE_NO_FILL = 3

object MobileAds {
    private var rewardedVideoAd: RewardedVideoAd? = null

    /**
     * Does nothing, where the real SDK starts itself up.
     */
    fun initialize(context: Context) {
    }

    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd =
        rewardedVideoAd ?: RewardedVideoAd().also { rewardedVideoAd = it }
}

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {
    fun getNetworkExtrasBundle(adapterClass: Class<*>) = extras[adapterClass]

    class Builder {
        private val extras = mutableMapOf<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapterClass: Class<*>, networkExtras: Bundle) =
            apply { extras[adapterClass] = networkExtras }

        fun build() = AdRequest(extras.toMap()).also { last = it }
    }

    companion object {
        /** The last request built, for a test to read. */
        var last: AdRequest? = null
    }
}

class AdSize(val width: Int, val height: Int) {
    companion object {
        /** An anchored banner: the given width, and about 15 % of it as height, 50 to 90 dp. */
        fun getCurrentOrientationAnchoredAdaptiveBannerAdSize(context: Context, width: Int) =
            AdSize(width, (width * 0.15f).toInt().coerceIn(50, 90))
    }
}

open class AdListener {
    open fun onAdClosed() {}
    open fun onAdOpened() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdLoaded() {}
}

/** A banner's place; with no fill it stays empty. */
class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String? = null
    var adSize: AdSize? = null

    /**
     * Ignores the request, where the real view loads a banner.
     */
    fun loadAd(adRequest: AdRequest) {
    }

    fun destroy() {
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    var isLoaded = false
        private set
    val isLoading = false

    /**
     * Answers within this call, unlike the real SDK, which calls the listener later.
     */
    fun loadAd(adRequest: AdRequest) {
        isLoaded = fillNextLoad
        fillNextLoad = false
        if (isLoaded) adListener?.onAdLoaded() else adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    /** The ad opens and, as if the user closed it, closes. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        adListener?.onAdOpened()
        adListener?.onAdClosed()
    }

    companion object {
        /** Set by a test's own call: the next load fills. */
        var fillNextLoad = false
    }
}

class AdLoader private constructor(
    private val nativeAdListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener?,
    private val adListener: AdListener?
) {
    var isLoading = false
        private set

    /** Delivers count ads when filled, isLoading staying true until the last one. */
    fun loadAds(adRequest: AdRequest, count: Int) {
        val fill = fillNextLoad
        fillNextLoad = false
        if (!fill) {
            adListener?.onAdFailedToLoad(ERROR_CODE_NO_FILL)
            return
        }
        for (i in 1..count) {
            isLoading = i < count
            nativeAdListener?.onUnifiedNativeAdLoaded(UnifiedNativeAd("Ad $i"))
        }
    }

    class Builder(context: Context, adUnitId: String) {
        private var nativeAdListener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forUnifiedNativeAd(listener: UnifiedNativeAd.OnUnifiedNativeAdLoadedListener) =
            apply { nativeAdListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun withNativeAdOptions(options: NativeAdOptions) = this

        fun build() = AdLoader(nativeAdListener, adListener)
    }

    companion object {
        /** Set by a test's own call: the next load fills. */
        var fillNextLoad = false
    }
}
