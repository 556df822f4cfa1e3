// Stand-in for the FairBid (Digital Turbine) ad SDK, which no registry here serves: only what this app calls.
package com.fyber.fairbid.ads

class ImpressionData(val netPayout: Double)
