/*
 * Chooses and drives ad placements from the server-supplied version config. The ServerApi config
 * decides which networks and placements are switched on, and findPlacement maps a network and
 * placement kind to the configured entry. The other methods pass that entry's id to the FairBid
 * interstitial and rewarded calls, or use it to build BidMachine request builders. initSdks must
 * run before loading, and loadAd runs it itself while the initialized flag is false, then retries
 * ten seconds later on the UI thread. Showing goes through isAvailable, so nothing is displayed
 * until a requested ad is ready.
 */
package ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.util.Log
import android.widget.Toast
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import dalrolia.gorgvpn.vpn.mainApp.api.Data
import dalrolia.gorgvpn.vpn.mainApp.api.ServerApi
import io.bidmachine.AdContentType
import io.bidmachine.BidMachine
import io.bidmachine.interstitial.InterstitialRequest
import io.bidmachine.rewarded.RewardedRequest
import logging.Logger
import utils.SingletonHolder

class AdManager(private val context: Context) {
    /**
     * Gates every toast call; while it is false, toast messages are dropped.
     */
    private var toastEnabled = false

    private val logTag = "BidMachineTag"

    private val testTag = "mtestad"

    enum class NetworkType {
        Appodeal, DT, BidMachine
    }

    enum class PlacementType {
        Rewarded, AfterConnect, BeforeDisconnect
    }


    /**
     * Set only at the end of initSdks; loadAd checks it to decide whether to initialize first and
     * retry later.
     */
    private var initialized = false


    /**
     * Every read of the config goes through safe calls, so a missing versionConfig or adService
     * makes lookups return null or false.
     */
    private var configRepo: ServerApi? = null

    init {
        Log.i(testTag, "init called")
        configRepo = ServerApi.getInstance(context)
    }


    /**
     * Appodeal reads its own entry's switch, and every other network type reads the Digital
     * Turbine entry. The result is false when the config or that entry is absent.
     */
    private fun isNetworkEnabled(network: NetworkType): Boolean {
        if (network == NetworkType.Appodeal) {
            configRepo?.versionConfig?.adService?.appodeal?.let {
                return it.switch!!
            }
        } else {
            configRepo?.versionConfig?.adService?.digitalTurbine?.let {
                return it.switch!!
            }
        }

        return false
    }

    /**
     * Placement slots are positional: Rewarded takes the first rewarded entry, BeforeDisconnect
     * the first inter entry and AfterConnect the second. For example, an inter list of length 1
     * leaves AfterConnect null. A found entry is returned only if its own switch is true and
     * configRepo.isEnabled() is true.
     */
    private fun findPlacement(networkType: NetworkType?, placementType: PlacementType): Data.AdPlacement? {
        val network = when (networkType) {
            NetworkType.Appodeal -> {
                configRepo?.versionConfig?.adService?.appodeal
            }
            NetworkType.DT -> {
                configRepo?.versionConfig?.adService?.digitalTurbine
            }
            NetworkType.BidMachine -> {
                configRepo?.versionConfig?.adService?.bidMachine
            }
            null -> {
                return null
            }
        }
        val placement = when (placementType) {
            PlacementType.Rewarded -> {
                network?.rewarded?.getOrNull(0)
            }
            PlacementType.BeforeDisconnect -> {
                network?.inter?.getOrNull(0)
            }
            PlacementType.AfterConnect -> {
                network?.inter?.getOrNull(1)
            }

        }

        if (placement != null) {
            if (placement.switch == true && configRepo?.isEnabled() == true) {
                return placement
            }
        }
        return null
    }

    /**
     * Disable auto-requesting for all Digital Turbine placements
     */
    fun disableAutoRequesting() {
        // Turns off the SDK's automatic re-requesting for each configured inter and rewarded id,
        // so ads are fetched only through the explicit request calls in loadAd.
        configRepo?.versionConfig?.adService?.digitalTurbine?.let { dt ->
            dt.inter?.forEach {
                Interstitial.disableAutoRequesting(it.id!!)
            }
            dt.rewarded?.forEach {
                Rewarded.disableAutoRequesting(it.id!!)
            }
        }
    }

    /**
     * Returns a builder only for the interstitial kinds whose BidMachine entry is enabled.
     * Rewarded, or a missing or switched-off entry, gives null, and the caller finishes building
     * the request.
     */
    fun createInterstitialRequest(placement: PlacementType): InterstitialRequest.Builder? {
        findPlacement(NetworkType.BidMachine, placement)?.let { bidMachine ->
            when (placement) {
                PlacementType.BeforeDisconnect, PlacementType.AfterConnect -> {
                    toast("requesting bidmachine inter ${bidMachine.id}")

                    return InterstitialRequest.Builder()
                        .setAdContentType(AdContentType.All)
                        .setPlacementId(bidMachine.id!!)
                }
                else -> {}
            }
        }
        return null
    }

    /**
     * Rewarded counterpart: it returns a builder only for Rewarded with an enabled BidMachine
     * entry, and null otherwise.
     */
    fun createRewardedRequest(placement: PlacementType): RewardedRequest.Builder? {
        findPlacement(NetworkType.BidMachine, placement)?.let { bidMachine ->
            when (placement) {
                PlacementType.Rewarded -> {
                    toast("requesting bidmachine inter ${bidMachine.id}")
                    return RewardedRequest.Builder()
                        .setPlacementId(bidMachine.id!!)
                }
                else -> {}
            }
        }
        return null
    }

    /**
     * True when either the Appodeal or the Digital Turbine rewarded placement resolves as enabled;
     * BidMachine is not consulted.
     */
    fun hasPlacements(): Boolean {
        val ap = findPlacement(NetworkType.Appodeal, PlacementType.Rewarded)
        val dt = findPlacement(NetworkType.DT, PlacementType.Rewarded)
        Log.d("mtest", "ap : $ap dt : $dt")
        return ap != null || dt != null
    }

    /**
     * If the DT switch is on and setup already ran, onReady fires at once without reinitializing.
     * A versionConfig switch of false returns without calling onReady. Otherwise each SDK whose
     * switch is true is started, then the flag is set and onReady is called.
     */
    fun initSdks(afterInit: AfterInitListener) {
        if (isNetworkEnabled(NetworkType.DT) && initialized) {
            afterInit.onReady()
            return
        }
        if (configRepo?.versionConfig?.switch == false)
            return


        configRepo?.versionConfig?.adService?.digitalTurbine?.let { dt ->
            if (dt.switch == true) {
                Logger.log("initializing DT - app id - ${dt.id}")
                toast("initializing DT SDK")

                val handler = FairBid.configureForAppId(dt.id).d()

                // The context is cast to Activity here, so this path requires the instance to have
                // been created with an Activity.
                handler.start(context as Activity)
                // Runs after start, so auto-requesting is already off before loadAd issues
                // requests.
                disableAutoRequesting()
                InneractiveAdManager.setLogLevel(Log.DEBUG)
                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.currentAudienceIsAChild()
            }
        }
        configRepo?.versionConfig?.adService?.bidMachine?.let { bidmachine ->
            if (bidmachine.switch == true) {
                Logger.log("Initializing BidMachine source id - ${bidmachine.id}")
                toast("Initializing BidMachine source id - ${bidmachine.id}")
                BidMachine.initialize(context, bidmachine.id!!)
                BidMachine.setLoggingEnabled(true)
                BidMachine.setSubjectToGDPR(true)
            }
        }
        // Set even when both SDK blocks were skipped because their switches were off.
        initialized = true
        afterInit.onReady()
    }

    /**
     * Asks the FairBid SDK whether an ad is ready for the DT placement id; returns false when the
     * placement does not resolve.
     */
    fun isAvailable(placement: PlacementType): Boolean {
        findPlacement(NetworkType.DT, placement)?.let { dt ->
            when (placement) {
                PlacementType.BeforeDisconnect, PlacementType.AfterConnect -> {
                    return Interstitial.isAvailable(dt.id!!)
                }
                PlacementType.Rewarded -> {
                    return Rewarded.isAvailable(dt.id!!)
                }
            }
        }
        return false
    }

    fun loadAd(placement: PlacementType, activity: Activity) {
        Log.d("appotest", "load ad called")

        // The actual request happens only in the delayed retry. If initSdks returns early without
        // calling onReady, no retry is scheduled.
        if (!initialized) {
            Log.d("appotest", "sdks not init")


            // Retry the request on the UI thread once the SDKs have had time to start
            initSdks(object : AfterInitListener {
                override fun onReady() {
                    Handler().postDelayed({
                        activity.runOnUiThread {
                            loadAd(placement, activity)
                        }
                    }, 10000)
                }
            })
            return
        }
        // Only the Digital Turbine placement is requested here; BidMachine requests come from the
        // create methods instead.
        findPlacement(NetworkType.DT, placement)?.let { dt ->
            when (placement) {
                PlacementType.BeforeDisconnect, PlacementType.AfterConnect -> {
                    toast("requesting dt inter ")
                    Interstitial.request(dt.id!!)
                }
                PlacementType.Rewarded -> {
                    toast("requesting DT rewarded ")
                    Rewarded.request(dt.id!!)
                }
            }
        }
    }

    fun showInterstitial(placement: PlacementType, activity: Activity) {
        if (isAvailable(placement)) {
            // isAvailable already resolved this placement, so this second lookup gives the same id
            // as long as the config has not changed in between.
            Interstitial.show(findPlacement(NetworkType.DT, placement)?.id!!, activity)
        }
    }

    fun showRewarded(placement: PlacementType, activity: Activity) {
        if (isAvailable(placement)) {
            Rewarded.show(findPlacement(NetworkType.DT, placement)?.id!!, activity)
        }
    }

    /**
     * SingletonHolder receives the constructor reference, so instances come from the companion
     * given a Context.
     */
    companion object : SingletonHolder<AdManager, Context>(::AdManager)


    /**
     * Called by initSdks once SDK setup has finished or was already done.
     */
    interface AfterInitListener {
        fun onReady()
    }

    fun toast(msg: String) {
        if (toastEnabled)
            Toast.makeText(this.context, msg, Toast.LENGTH_SHORT).show()
    }
}
