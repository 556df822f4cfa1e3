// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber.inneractive.sdk.external

/** The Inneractive settings the app makes; the stand-in keeps them. */
object InneractiveAdManager {
    var logLevel = 0
        private set
    var gdprConsent = false
        private set
    var childAudience = false
        private set

    fun setLogLevel(level: Int) {
        logLevel = level
    }

    fun setGdprConsent(consent: Boolean) {
        gdprConsent = consent
    }

    fun currentAudienceIsAChild() {
        childAudience = true
    }
}
