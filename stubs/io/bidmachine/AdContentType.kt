// Stand-in for the BidMachine ad SDK, which no registry here serves: only what this app calls.
package io.bidmachine

enum class AdContentType {
    All
}
