// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber.fairbid.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.fyber.FairBid

/**
 * What interstitial and rewarded ads share: a request gives a placement an ad when [FairBid.fills]
 * holds one for it; a shown ad is used up and, unless auto-requesting is off, requested again.
 * Results arrive on the main thread.
 */
abstract class PlacementAds {
    /** Placements that have an ad ready. */
    val available = mutableSetOf<String>()

    /** Placements that are not requested again after their ad is shown. */
    val autoRequestingOff = mutableSetOf<String>()

    fun disableAutoRequesting(placementId: String) {
        autoRequestingOff += placementId
    }

    fun isAvailable(placementId: String) = placementId in available

    fun request(placementId: String) {
        Handler(Looper.getMainLooper()).post {
            if (FairBid.started && placementId in FairBid.fills) {
                available += placementId
                onAvailable(placementId)
            } else onUnavailable(placementId)
        }
    }

    fun show(placementId: String, activity: Activity) {
        Handler(Looper.getMainLooper()).post {
            if (available.remove(placementId)) {
                onShown(placementId)
                if (placementId !in autoRequestingOff) request(placementId)
            } else onShowFailure(placementId)
        }
    }

    protected open fun onAvailable(placementId: String) {}
    protected open fun onUnavailable(placementId: String) {}
    protected open fun onShown(placementId: String) {}
    protected open fun onShowFailure(placementId: String) {}
}
