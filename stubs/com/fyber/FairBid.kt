// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber

import android.app.Activity

class FairBid private constructor() {
    /** The configuration step the app takes before [start]; the stand-in keeps nothing for it. */
    fun d(): FairBid = this

    fun start(activity: Activity) {
        started = true
    }

    companion object {
        /** Ads are served only once the SDK is started. */
        var started = false

        /** Net payouts that a run or a test offers, by placement id: a placement with none gets no ad. */
        val fills = mutableMapOf<String, Double>()

        fun configureForAppId(appId: String?) = FairBid()
    }
}
