// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine

import android.content.Context

object BidMachine {
    /** Bid prices that a run or a test offers, by placement id: a request for a placement with none fails. */
    val bids = mutableMapOf<String, Double>()

    /** Whether the viewer watches a shown ad to its end; a run or a test may say no. */
    var watchedToEnd = true

    /** Requests are answered only once the SDK is initialized with a source id. */
    var sourceId: String? = null

    fun initialize(context: Context, sourceId: String) {
        this.sourceId = sourceId
    }

    fun setLoggingEnabled(enabled: Boolean) {}

    fun setSubjectToGDPR(subject: Boolean) {}
}
