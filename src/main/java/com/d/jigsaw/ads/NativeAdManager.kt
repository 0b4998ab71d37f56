/*
 * Loads a batch of unified native ads through one AdLoader. The manager acts as both the loader's
 * ad listener and its per-ad loaded listener, and keeps the results in unifiedNativeAds.
 * loadNatives clears the list and requests count ads. Each ad that arrives is appended, and the
 * Callback is told at most once per batch, either when the loader stops loading after an ad
 * arrives or when a load fails. populate then binds the ad at a given index to a TemplateView.
 */
package com.d.jigsaw.ads

import android.app.Activity
import android.os.Bundle
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd

class NativeAdManager(activity: Activity, val callback: Callback) : AdListener(), UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {

    companion object {
        private const val TAGG = "bla"
    }

    private val nativeAdLoader = AdLoader.Builder(activity, activity.getString(R.string.admob_native))
            .forUnifiedNativeAd(this)
            .withAdListener(this)
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
    /**
     * This is true from loadNatives until the first success or failure notice, which keeps each
     * batch to a single callback.
     */
    private var shouldNotifyOnLoad = false
    /**
     * Once loadAds throws, every later loadNatives call returns without making a request.
     */
    private var fatalError = false

    var unifiedNativeAds : MutableList<UnifiedNativeAd> = mutableListOf()
        private set

    private fun getAdsCount() = unifiedNativeAds.size

    override fun onAdFailedToLoad(errorCode: Int) {
        if (shouldNotifyOnLoad) {
            callback.onNativeFailedToLoad()
            shouldNotifyOnLoad = false
        }
    }

    override fun onAdOpened() {
    }

    override fun onAdClosed() {
    }

    fun loadNatives(count : Int) {
        if (fatalError) return
        if (nativeAdLoader.isLoading) return
        shouldNotifyOnLoad = true
        // Because the list is cleared before the request, ads from the previous batch are removed
        // even if this batch fails.
        unifiedNativeAds.clear()
        val adRequest = AdRequest.Builder()
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        try {
            nativeAdLoader.loadAds(adRequest.build(), count)
        } catch (e: Throwable) {
            fatalError = true
        }
    }

    override fun onUnifiedNativeAdLoaded(unifiedNativeAd: UnifiedNativeAd) {
        unifiedNativeAds.add(unifiedNativeAd)
        // onNativeLoaded waits until the loader reports it is no longer loading. For example, in a
        // batch of 3, ads that arrive while loading continues are only added to the list.
        if (!nativeAdLoader.isLoading && shouldNotifyOnLoad) {
            callback.onNativeLoaded()
            shouldNotifyOnLoad = false
        }
    }

    fun hasAd(): Boolean {
        return unifiedNativeAds.isNotEmpty()
    }

    /**
     * An index out of range leaves the view unchanged.
     */
    fun populate(templateView: TemplateView, index: Int) {
        if (index < unifiedNativeAds.size) {
            templateView.setNativeAd(unifiedNativeAds[index])
        }
    }

    interface Callback {
        fun onNativeLoaded()
        fun onNativeFailedToLoad()
    }
}
