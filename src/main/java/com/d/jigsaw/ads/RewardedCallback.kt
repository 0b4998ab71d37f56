/*
 * Listener for a rewarded ad: failed to load, ready to show, and reward earned.
 */
package com.d.jigsaw.ads

interface RewardedCallback {
    fun onRewardedFailedToLoad()
    fun onRewardedReadyToShow()
    fun onRewarded()
}
