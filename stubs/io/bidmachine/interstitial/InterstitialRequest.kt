// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine.interstitial

import io.bidmachine.AdContentType

class InterstitialRequest {
    class Builder {
        fun setAdContentType(type: AdContentType) = this

        fun setPlacementId(placementId: String) = this
    }
}
