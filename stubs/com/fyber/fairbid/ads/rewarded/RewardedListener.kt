// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber.fairbid.ads.rewarded

import com.fyber.fairbid.ads.ImpressionData

interface RewardedListener {
    fun onAvailable(placementId: String)
    fun onClick(placementId: String)
    fun onCompletion(placementId: String, userRewarded: Boolean)
    fun onHide(placementId: String)
    fun onRequestStart(placementId: String, requestId: String)
    fun onShow(placementId: String, impressionData: ImpressionData)
    fun onShowFailure(placementId: String, impressionData: ImpressionData)
    fun onUnavailable(placementId: String)
}
