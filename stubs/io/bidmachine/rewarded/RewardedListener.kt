// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine.rewarded

import io.bidmachine.utils.BMError

interface RewardedListener {
    fun onAdClicked(ad: RewardedAd)
    fun onAdExpired(ad: RewardedAd)
    fun onAdImpression(ad: RewardedAd)
    fun onAdLoadFailed(ad: RewardedAd, error: BMError)
    fun onAdClosed(ad: RewardedAd, finished: Boolean)
    fun onAdLoaded(ad: RewardedAd)
    fun onAdRewarded(ad: RewardedAd)
    fun onAdShowFailed(ad: RewardedAd, error: BMError)
}
