package ads

import android.content.Context
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.google.gson.Gson
import dalrolia.gorgvpn.vpn.mainApp.api.Data
import dalrolia.gorgvpn.vpn.mainApp.api.ServerApi
import io.bidmachine.BidMachine
import utils.SingletonHolder

/** Forgets the app's singletons and the ad stand-ins' state, which outlive a test in Robolectric's sandbox. */
fun resetApp() {
    val instance = SingletonHolder::class.java.getDeclaredField("instance").apply { isAccessible = true }
    listOf(AdManager, ServerApi, AppPrefs).forEach { instance.set(it, null) }
    FairBid.started = false
    FairBid.fills.clear()
    listOf(Rewarded, Interstitial).forEach { it.available.clear(); it.autoRequestingOff.clear() }
    Rewarded.setRewardedListener(null)
    Rewarded.watchedToEnd = true
    BidMachine.sourceId = null
    BidMachine.bids.clear()
    BidMachine.watchedToEnd = true
}

/** Gives the app's ServerApi another configuration than the shipped one. */
fun useConfig(context: Context, json: String) {
    ServerApi::class.java.getDeclaredField("data").apply { isAccessible = true }
        .set(ServerApi.getInstance(context), Gson().fromJson(json, Data::class.java))
}
