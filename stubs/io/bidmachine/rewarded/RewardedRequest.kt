// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.bidmachine.BidMachine
import io.bidmachine.models.AuctionResult
import io.bidmachine.utils.BMError

/** An auction for a placement: it succeeds with the bid that [BidMachine.bids] holds, on the main thread. */
class RewardedRequest private constructor(private val placementId: String?, private val listener: AdRequestListener?) {
    var auctionResult: AuctionResult? = null
        private set
    var won = false
        private set

    fun request(context: Context) {
        Handler(Looper.getMainLooper()).post {
            // The price is looked up in BidMachine.bids, whereas the real BidMachine SDK runs its
            // auction over the network.
            val price = BidMachine.bids[placementId]
            if (BidMachine.sourceId != null && price != null) {
                val result = AuctionResult(price)
                auctionResult = result
                listener?.onRequestSuccess(this, result)
            } else listener?.onRequestFailed(this, BMError("No fill for placement $placementId"))
        }
    }

    fun notifyMediationWin() {
        won = true
    }

    fun notifyMediationLoss() {
        won = false
    }

    interface AdRequestListener {
        fun onRequestExpired(request: RewardedRequest)
        fun onRequestFailed(request: RewardedRequest, error: BMError)
        fun onRequestSuccess(request: RewardedRequest, result: AuctionResult)
    }

    class Builder {
        private var placementId: String? = null
        private var listener: AdRequestListener? = null

        fun setPlacementId(placementId: String) = apply { this.placementId = placementId }

        fun setListener(listener: AdRequestListener) = apply { this.listener = listener }

        fun build() = RewardedRequest(placementId, listener)
    }
}
