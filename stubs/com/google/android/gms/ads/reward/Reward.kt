// Stand-in for the rewarded video ads of Google's mobile ads SDK: only the members that the app
// calls, no network. Every load reports no fill, unless a test's own call sets fillNextLoad.
package com.google.android.gms.ads.reward

import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.ERROR_CODE_NO_FILL

class RewardItem

interface RewardedVideoAdListener {
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewarded(rewardItem: RewardItem?)
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

class RewardedVideoAd {
    var rewardedVideoAdListener: RewardedVideoAdListener? = null
    var isLoaded = false
        private set

    /**
     * Answers within this call; the real SDK calls the listener after a network load.
     */
    fun loadAd(adUnitId: String, adRequest: AdRequest) {
        isLoaded = fillNextLoad
        fillNextLoad = false
        if (isLoaded) rewardedVideoAdListener?.onRewardedVideoAdLoaded()
        else rewardedVideoAdListener?.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL)
    }

    /** The video opens, plays to its end, earns the reward and closes. */
    fun show() {
        if (!isLoaded) return
        isLoaded = false
        rewardedVideoAdListener?.run {
            onRewardedVideoAdOpened()
            onRewardedVideoStarted()
            onRewardedVideoCompleted()
            onRewarded(RewardItem())
            onRewardedVideoAdClosed()
        }
    }

    fun pause(context: Context) {
    }

    fun resume(context: Context) {
    }

    fun destroy(context: Context) {
    }

    companion object {
        /** Set by a test's own call: the next load fills. */
        var fillNextLoad = false
    }
}
