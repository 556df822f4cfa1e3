// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine.rewarded

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.bidmachine.BidMachine
import io.bidmachine.utils.BMError

/** Loads the ad of a won, successful request; results arrive on the main thread. */
class RewardedAd(context: Context) {
    private var listener: RewardedListener? = null
    private var loaded = false

    fun setListener(listener: RewardedListener) {
        this.listener = listener
    }

    fun load(request: RewardedRequest?) {
        Handler(Looper.getMainLooper()).post {
            loaded = request?.won == true && request.auctionResult != null
            if (loaded) listener?.onAdLoaded(this)
            else listener?.onAdLoadFailed(this, BMError("No won auction to load"))
        }
    }

    fun canShow() = loaded

    fun show() {
        Handler(Looper.getMainLooper()).post {
            if (loaded) {
                loaded = false
                listener?.onAdImpression(this)
                if (BidMachine.watchedToEnd) listener?.onAdRewarded(this)
                listener?.onAdClosed(this, BidMachine.watchedToEnd)
            } else listener?.onAdShowFailed(this, BMError("No ad loaded"))
        }
    }
}
