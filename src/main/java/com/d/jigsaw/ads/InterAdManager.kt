/*
 * Wraps one interstitial ad for an activity and reports its events to an InterCallback. The
 * constructor only creates and wires the ad, so loadInterstitial must run before showInterstitial
 * has anything to show. Opening the ad reports ready-to-show, and closing it reports closed.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

class InterAdManager(private val activity: AppCompatActivity, private val callback: InterCallback) {

    private var interstitialAd: InterstitialAd

    fun isInterReady() = interstitialAd.isLoaded

    init {
        interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = activity.getString(R.string.admob_inter_id)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdClosed() {
                callback.onInterClosed()
            }

            override fun onAdOpened() {
                callback.onInterReadyToShow()
            }

            override fun onAdFailedToLoad(errorCode: Int) {
            }

            override fun onAdLoaded() {
            }
        }
    }

    fun loadInterstitial() {
        // A load request is made only when no ad is loaded yet.
        if (!interstitialAd.isLoaded) {
            val adRequest = AdRequest.Builder()
            if (!JigsawApp.prefs.adsConsentGiven) {
                val extras = Bundle()
                extras.putString("npa", "1")
                adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
            }
            interstitialAd.loadAd(adRequest.build())
        }
    }

    fun showInterstitial() {
        if (interstitialAd.isLoaded) {
            interstitialAd.show()
        } else {
            // Both branches report failure. Only the idle branch starts a new load, so a load that
            // is already running is not requested a second time.
            if (interstitialAd.isLoading) {
                callback.onInterFailedToLoad()
            } else {
                callback.onInterFailedToLoad()
                loadInterstitial()
            }
        }
    }

}
