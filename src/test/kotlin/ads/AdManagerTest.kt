/*
 * Runs AdManager under Robolectric and checks it through the state that the FairBid, BidMachine
 * and Inneractive classes record: which SDK settings initSdks makes, when the config's switches
 * allow ads, and how placements load, show and form BidMachine requests. Each test starts from
 * resetApp and the shipped config, which config replaces with a small JSON through useConfig.
 * Results posted to the main looper appear only after idle moves its clock.
 */
package ads

import android.app.Activity
import android.os.Looper
import android.util.Log
import ads.AdManager.PlacementType
import com.fyber.FairBid
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.ads.Rewarded
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import io.bidmachine.BidMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdManagerTest {
    private lateinit var activity: Activity
    /**
     * This is a getter, not a stored value: after resetApp clears the singleton, the first call
     * builds AdManager with this test's activity.
     */
    private val manager get() = AdManager.getInstance(activity)
    private var ready = false
    private val onReady = object : AdManager.AfterInitListener {
        override fun onReady() {
            ready = true
        }
    }

    @Before
    fun setUp() {
        resetApp()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * A null switch is written as the JSON literal null, which Gson reads as a null Boolean, and
     * any network left out of the string is null too.
     */
    private fun config(switch: Boolean?, network: String) =
        useConfig(activity, """{"versionConfig":{"switch":$switch,"adService":{$network}}}""")

    @Test
    fun initSdksStartsBothNetworksWithAutoRequestingOff() {
        manager.initSdks(onReady)
        assertTrue(ready)
        assertTrue(FairBid.started)
        assertEquals("1502", BidMachine.sourceId)
        assertEquals(setOf("1098372", "1098373"), Interstitial.autoRequestingOff)
        assertEquals(setOf("1098374"), Rewarded.autoRequestingOff)
        assertEquals(Log.DEBUG, InneractiveAdManager.logLevel)
        assertTrue(InneractiveAdManager.gdprConsent && InneractiveAdManager.childAudience)
    }

    @Test
    fun onlyAnExplicitlyFalseGlobalSwitchStopsInit() {
        config(false, """"digitalTurbine":{"switch":true,"id":"1"}""")
        manager.initSdks(onReady)
        assertFalse(ready || FairBid.started)
        // False stopped init above, but a null switch counts as on here and lets init run, unlike
        // in hasPlacements below.
        config(null, """"digitalTurbine":{"switch":true,"id":"1"}""")
        manager.initSdks(onReady)
        assertTrue(ready && FairBid.started)
    }

    @Test
    fun loadAdInitsFirstAndRetriesAfterTenSeconds() {
        FairBid.fills["1098374"] = 0.002
        manager.loadAd(PlacementType.Rewarded, activity)
        assertTrue(FairBid.started)
        idle(9999)
        assertFalse(manager.isAvailable(PlacementType.Rewarded))
        // There is no ad at 9999 ms and there is one at 10001 ms, so the fill lands only through a
        // request made at the ten-second mark.
        idle(2)
        assertTrue(manager.isAvailable(PlacementType.Rewarded))
    }

    @Test
    fun interstitialSlotsArePositionalAndShownOnlyWhenAvailable() {
        FairBid.fills["1098373"] = 0.001
        manager.initSdks(onReady)
        manager.loadAd(PlacementType.AfterConnect, activity)
        manager.loadAd(PlacementType.BeforeDisconnect, activity)
        idle(1)
        // With only 1098373 filled, AfterConnect becomes available and BeforeDisconnect does not,
        // so AfterConnect is served by 1098373.
        assertTrue(manager.isAvailable(PlacementType.AfterConnect))
        assertFalse(manager.isAvailable(PlacementType.BeforeDisconnect))
        // initSdks turned auto-requesting off for 1098373, so showing the ad uses it up and no new
        // request refills it.
        manager.showInterstitial(PlacementType.AfterConnect, activity)
        idle(1)
        assertFalse(manager.isAvailable(PlacementType.AfterConnect))
    }

    @Test
    fun bidMachineRequestsAreBuiltForEnabledPlacementsOnly() {
        // With the shipped config, each interstitial type gets a BidMachine interstitial request
        // and Rewarded gets a rewarded one; asking for the other kind gives null.
        assertNotNull(manager.createInterstitialRequest(PlacementType.BeforeDisconnect))
        assertNotNull(manager.createInterstitialRequest(PlacementType.AfterConnect))
        assertNull(manager.createInterstitialRequest(PlacementType.Rewarded))
        assertNotNull(manager.createRewardedRequest(PlacementType.Rewarded))
        assertNull(manager.createRewardedRequest(PlacementType.AfterConnect))
        // A BidMachine entry with one disabled interstitial and no rewarded list yields no request
        // of any kind.
        config(true, """"bidMachine":{"switch":true,"inter":[{"id":"a","switch":false}]}""")
        assertNull(manager.createInterstitialRequest(PlacementType.BeforeDisconnect))
        assertNull(manager.createInterstitialRequest(PlacementType.AfterConnect))
        assertNull(manager.createRewardedRequest(PlacementType.Rewarded))
    }

    @Test
    fun hasPlacementsNeedsAnAppodealOrDtRewardedPlacementAndTheConfigOn() {
        assertTrue(manager.hasPlacements())
        // The Appodeal rewarded placement still counts, even though the Appodeal network's own
        // switch is false.
        config(true, """"appodeal":{"switch":false,"rewarded":[{"id":"a","switch":true}]}""")
        assertTrue(manager.hasPlacements())
        // A null global switch counts as off here, even though it does not stop initSdks.
        config(null, """"digitalTurbine":{"switch":true,"rewarded":[{"id":"a","switch":true}]}""")
        assertFalse(manager.hasPlacements())
        config(true, """"bidMachine":{"switch":true,"rewarded":[{"id":"a","switch":true}]}""")
        assertFalse(manager.hasPlacements())
    }
}
