/*
 * Drives ResultActivity under Robolectric with the shipped config and the FairBid and BidMachine
 * classes, moving the main looper's clock by hand so that timed steps can be checked at exact
 * milliseconds. Each test starts from resetApp and launches through the manifest's launcher
 * intent. It then reads views, dialogs, toasts and started intents. The rewarded-ad tests set a
 * FairBid payout and a BidMachine bid, press the offer's watch button and follow the auction, the
 * wait and the reward to their end.
 */
package dalrolia.gorgvpn.vpn.mainApp

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ads.AdManager
import ads.resetApp
import ads.useConfig
import com.fyber.FairBid
import com.fyber.fairbid.ads.Rewarded
import dalrolia.gorgvpn.vpn.R
import io.bidmachine.BidMachine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ResultActivityTest {
    private val dtRewarded = "1098374"
    private val bmRewarded = "bm_rewarded"
    private lateinit var controller: ActivityController<ResultActivity>
    private lateinit var activity: ResultActivity

    @Before
    fun setUp() = resetApp()

    /** Starts the app as its launcher does: the manifest's launcher activity. */
    private fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // This fails early if the manifest's launcher is not ResultActivity; setup then takes the
        // activity through create, start and resume.
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        controller = Robolectric.buildActivity(ResultActivity::class.java, intent).setup()
        activity = controller.get()
    }

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun dialogText() = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.message).text.toString()

    private fun dialogButtons() = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.buttons)

    private fun watchAd() {
        launch()
        activity.findViewById<View>(R.id.speed_btn).performClick()
        dialogButtons().getChildAt(0).performClick()
    }

    /**
     * Sends a fresh event at the view's origin with only the action set; the tests show that only
     * ACTION_UP leaves, and only after the countdown.
     */
    private fun backTouch(action: Int) = activity.findViewById<View>(R.id.backBtn)
        .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

    @Test
    fun opensWithTheServerAndACountdown() {
        launch()
        assertEquals("48", text(R.id.latency))
        assertEquals("Frankfurt, Germany", text(R.id.location))
        val ring = activity.findViewById<View>(R.id.timerProg)
        assertEquals(View.VISIBLE, ring.visibility)
        assertFalse(activity.canExit)
        // By 5000 ms the countdown ring is hidden and canExit is true, and the back test below
        // waits the same time.
        idle(5000)
        assertEquals(View.INVISIBLE, ring.visibility)
        assertTrue(activity.canExit)
    }

    @Test
    fun showsTheAddressThatServerApiReports() {
        launch()
        idle(500)
        assertEquals("203.0.113.7", text(R.id.ip))
    }

    @Test
    fun backAndTheBackButtonLeaveOnlyAfterTheCountdown() {
        launch()
        // Before the countdown ends, neither the system back nor a touch-up on backBtn finishes
        // the activity.
        activity.onBackPressed()
        backTouch(MotionEvent.ACTION_UP)
        assertFalse(activity.isFinishing)
        idle(5000)
        // After the countdown, a touch-down alone still does nothing, and the finish comes on the
        // release.
        backTouch(MotionEvent.ACTION_DOWN)
        assertFalse(activity.isFinishing)
        backTouch(MotionEvent.ACTION_UP)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ratingShowsTheChosenPanel() {
        launch()
        activity.findViewById<View>(R.id.likeBtn).performClick()
        idle(500)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.mainView).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.likeView).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dislikeView).visibility)
        activity.findViewById<View>(R.id.dislikeBtn).performClick()
        idle(500)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.dislikeView).visibility)
    }

    @Test
    fun shareOpensTheStoreOrTheMailChooser() {
        launch()
        val share = activity.findViewById<View>(R.id.shareBtn)
        // On the main panel share starts no activity. After switchPanel(1) it opens the app's Play
        // Store page, and after switchPanel(2) it opens a chooser around a mailto intent.
        share.performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        activity.switchPanel(1)
        idle(500)
        share.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=dalrolia.gorgvpn.vpn",
            shadowOf(activity).nextStartedActivity.dataString)
        activity.switchPanel(2)
        idle(500)
        share.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(mail.dataString!!.startsWith("mailto:?subject=REVIEW&body=&to="))
    }

    @Test
    fun speedOfferAsksToWatchAnAd() {
        launch()
        val speed = activity.findViewById<View>(R.id.speed_btn)
        assertEquals(View.VISIBLE, speed.visibility)
        speed.performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(activity.getString(R.string.reward_speed), dialogText())
        assertEquals(activity.getString(R.string.btn_watch_ad), (dialogButtons().getChildAt(0) as TextView).text)
        assertEquals(activity.getString(R.string.cancel), (dialogButtons().getChildAt(1) as TextView).text)
    }

    @Test
    fun watchingTheAdRunsTheAuctionAndRewards() {
        // The payout 0.004 is later recorded as adPrice 4.0, so FairBid payouts are compared a
        // thousand times larger, in the same range as the BidMachine bid of 3.0.
        FairBid.fills[dtRewarded] = 0.004
        BidMachine.bids[bmRewarded] = 3.0
        watchAd()
        assertEquals(activity.getString(R.string.wait_load_ad), dialogText())
        idle(1900)
        // The BidMachine price is missing at 1900 ms and present at 2100 ms, so it reaches the
        // activity between those two points.
        assertNull(activity.bidPrice)
        idle(200)
        assertEquals(3.0, activity.bidPrice!!, 0.0)
        // The DT request is retried 10 s after the SDKs start; with both prices in, the 12 s wait ends.
        idle(8000)
        assertEquals(4.0, activity.adPrice!!, 0.0)
        // At 12100 ms in total, past the 12 s wait, the earned dialog has replaced the loading one
        // and the speed offer is hidden.
        idle(2000)
        assertEquals(activity.getString(R.string.reward_speed_earned), dialogText())
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.speed_btn).visibility)
    }

    /** Which network's ad the auction shows, for a FairBid payout and a BidMachine bid. */
    private fun auction(payout: Double?, bid: Double?): String {
        // Resets again because one test runs several auctions; ShadowToast.reset clears the
        // previous run's toasts so that showedToast sees only this run's.
        resetApp()
        ShadowToast.reset()
        payout?.let { FairBid.fills[dtRewarded] = it }
        bid?.let { BidMachine.bids[bmRewarded] = it }
        watchAd()
        idle(20000)
        return when {
            dialogText() == activity.getString(R.string.reward_load_fail) -> "none"
            ShadowToast.showedToast("onadclosed called") -> "BidMachine"
            else -> "FairBid"
        }
    }

    @Test
    fun theAuctionShowsTheStrictlyHigherOffer() {
        // A payout of 0.003 compares as 3.0. A bid of 3.5 wins, and a bid of 3.0 ties and FairBid
        // keeps the win, so BidMachine needs a strictly higher bid. With one side missing the
        // other wins, and with neither the failure dialog shows.
        assertEquals("BidMachine", auction(0.003, 3.5))
        assertEquals("FairBid", auction(0.003, 3.0))
        assertEquals("BidMachine", auction(null, 3.0))
        assertEquals("FairBid", auction(0.003, null))
        assertEquals("none", auction(null, null))
    }

    @Test
    fun aPriceThatArrivesAfterTheDecisionShowsNoSecondAd() {
        val app = RuntimeEnvironment.getApplication()
        // Cuts the wait to 5 s by editing the shipped JSON text. This relies on that exact
        // spacing, and if the text does not match, the replace leaves 12 in place.
        useConfig(app, app.resources.openRawResource(R.raw.config).reader().readText()
            .replace("\"rewardedWait\": 12", "\"rewardedWait\": 5"))
        FairBid.fills[dtRewarded] = 0.004
        BidMachine.bids[bmRewarded] = 3.0
        watchAd()
        idle(20000)
        // The 5 s wait ends before the FairBid price comes at about ten seconds, so BidMachine's
        // 3.0 bid is shown. The later 4.0 price is still recorded, but that ad is left available
        // rather than shown.
        assertTrue(ShadowToast.showedToast("onadclosed called"))
        assertEquals(4.0, activity.adPrice!!, 0.0)
        assertTrue(AdManager.getInstance(activity).isAvailable(AdManager.PlacementType.Rewarded))
    }

    @Test
    fun anAdNotWatchedToTheEndEarnsNoReward() {
        FairBid.fills[dtRewarded] = 0.004
        Rewarded.watchedToEnd = false
        watchAd()
        idle(20000)
        assertEquals(activity.getString(R.string.no_reward_earned), ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.wait_load_ad), dialogText())
    }

    @Test
    fun leavingBeforeAnAdOpensCancelsTheWait() {
        FairBid.fills[dtRewarded] = 0.004
        watchAd()
        val loading = ShadowDialog.getLatestDialog()
        // Stopping while only the loading dialog is up dismisses it. Afterwards no price is
        // recorded and no newer dialog opens, even though a FairBid fill exists.
        controller.pause().stop()
        assertFalse(loading.isShowing)
        idle(20000)
        assertNull(activity.adPrice)
        assertSame(loading, ShadowDialog.getLatestDialog())
    }

    @Test
    fun leavingOnceTheAdOpensKeepsItsCallbacks() {
        FairBid.fills[dtRewarded] = 0.004
        watchAd()
        idle(13999)
        // One more main-looper task after 13999 ms is enough for rewardGranted to turn true, so
        // the stop below comes after that point.
        shadowOf(Looper.getMainLooper()).runOneTask()
        assertTrue(activity.rewardGranted)
        controller.pause().stop()
        idle(100)
        // The earned dialog still appears after the stop, so callbacks that arrive then are kept.
        assertEquals(activity.getString(R.string.reward_speed_earned), dialogText())
    }
}
