/*
 * Manages the rewarded video ad for an activity. The constructor registers this class as the
 * listener and starts the first load, and every close of the ad starts the next load. The reward
 * event sets isRewarded; on close, the callback's onRewarded fires once and the flag resets, so a
 * video closed before the reward event gives no reward. The host activity must forward pause,
 * resume and destroy to the matching methods.
 */
package com.d.jigsaw.ads

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.d.jigsaw.R
import com.d.jigsaw.app.JigsawApp
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.reward.RewardItem
import com.google.android.gms.ads.reward.RewardedVideoAd
import com.google.android.gms.ads.reward.RewardedVideoAdListener

class RewardedAdManager(private val activity: AppCompatActivity, private val callback: RewardedCallback) : RewardedVideoAdListener {

    private var rewardedVideoAd: RewardedVideoAd
    /**
     * This is set by onRewarded and consumed on close, so the reward is reported after the ad is
     * dismissed, not while it plays.
     */
    private var isRewarded = false

    init {
        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(activity)
        rewardedVideoAd.rewardedVideoAdListener = this
        loadRewardedVideoAd()
    }

    fun isRewardedReady() = rewardedVideoAd.isLoaded

    private fun loadRewardedVideoAd() {
        val adRequest = AdRequest.Builder()
        if (!JigsawApp.prefs.adsConsentGiven) {
            val extras = Bundle()
            extras.putString("npa", "1")
            adRequest.addNetworkExtrasBundle(AdMobAdapter::class.java, extras)
        }
        rewardedVideoAd.loadAd(activity.getString(R.string.admob_rewarded_id), adRequest.build())
    }

    fun showRewarded() {
        if (isRewardedReady()) {
            rewardedVideoAd.show()
        } else {
            // When nothing is loaded, this only requests an ad, and the callback is not told
            // anything.
            loadRewardedVideoAd()
        }
    }

    fun onActivityPause() {
        rewardedVideoAd.pause(activity)
    }

    fun onActivityResume() {
        rewardedVideoAd.resume(activity)
    }

    fun onActivityDestroy() {
        rewardedVideoAd.destroy(activity)
    }

    override fun onRewardedVideoAdLoaded() {
    }

    fun onSaveInstanceState(outState: Bundle) {
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle) {
    }

    override fun onRewardedVideoAdClosed() {
        if (isRewarded) {
            callback.onRewarded()
            isRewarded = false
        }

        // The ad reloads after every close, rewarded or not, so a later showRewarded can find an
        // ad ready.
        loadRewardedVideoAd()
    }

    override fun onRewardedVideoAdFailedToLoad(errorCode: Int) {
    }

    override fun onRewardedVideoAdOpened() {
        callback.onRewardedReadyToShow()
    }

    override fun onRewardedVideoCompleted() {
    }

    /**
     * The reward item is ignored. Only the fact that a reward happened is recorded.
     */
    override fun onRewarded(rewardItem: RewardItem?) {
        isRewarded = true
    }

    override fun onRewardedVideoStarted() {
    }

    override fun onRewardedVideoAdLeftApplication() {
    }
}
