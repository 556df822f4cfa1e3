// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber.fairbid.ads

import com.fyber.FairBid
import com.fyber.fairbid.ads.rewarded.RewardedListener

object Rewarded : PlacementAds() {
    /** Whether the viewer watches a shown ad to its end; a run or a test may say no. */
    var watchedToEnd = true

    private var listener: RewardedListener? = null

    fun setRewardedListener(listener: RewardedListener?) {
        this.listener = listener
    }

    fun getImpressionData(placementId: String) = ImpressionData(FairBid.fills[placementId] ?: 0.0)

    override fun onAvailable(placementId: String) {
        listener?.onAvailable(placementId)
    }

    override fun onUnavailable(placementId: String) {
        listener?.onUnavailable(placementId)
    }

    override fun onShown(placementId: String) {
        listener?.onShow(placementId, getImpressionData(placementId))
        listener?.onCompletion(placementId, watchedToEnd)
        listener?.onHide(placementId)
    }

    override fun onShowFailure(placementId: String) {
        listener?.onShowFailure(placementId, getImpressionData(placementId))
    }
}
