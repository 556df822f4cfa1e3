/*
 * Shows the screen after a connection: the server's IP, ping and label, with leaving blocked for
 * five seconds while a circular indicator counts down, plus like and dislike panels that decide
 * what the share card opens. When AdManager has placements, a speed card offers a rewarded ad.
 * loadRewardedAd asks two networks at once: the Fyber Rewarded listener fills adPrice and a
 * BidMachine auction fills bidPrice. A CountDownTimer then hands the show to the higher bidder,
 * and either network's close callback ends with speedEarnedDialog or a no-reward toast. onStop
 * tears down a pending wait unless an ad has already been chosen to show.
 */
package dalrolia.gorgvpn.vpn.mainApp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.facebook.shimmer.ShimmerFrameLayout
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.Rewarded
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.google.android.material.progressindicator.CircularProgressIndicator

import dalrolia.gorgvpn.vpn.R
import dalrolia.gorgvpn.vpn.mainApp.api.ServerApi

import ads.AdManager
import ads.AppPrefs

import io.bidmachine.models.AuctionResult
import io.bidmachine.rewarded.RewardedAd
import io.bidmachine.rewarded.RewardedRequest
import io.bidmachine.utils.BMError

import utils.StringDecoder

import dialogs.RewardDialog

class ResultActivity : AppCompatActivity() {


    private var shimmerLayout: ShimmerFrameLayout?=null
    var speedButton: CardView? = null
    var speedEarnedDialog:RewardDialog?=null
    /**
     * Set to true just before either network's ad is shown. onStop reads it, so the activity
     * stopping because the ad covers it does not cancel the flow.
     */
    var rewardGranted:Boolean=false
    var loadingDialog: RewardDialog? = null
    /**
     * BidMachine auction price, written in onRequestSuccess. It is null until an auction succeeds,
     * and nothing here sets it back to null, so a later call to loadRewardedAd starts with the old
     * value.
     */
    var bidPrice:Double?=null
    /**
     * Fyber price, written in onAvailable. Like bidPrice, it is null until known and stays set
     * afterwards.
     */
    var adPrice:Double?=null
    private var requestBuilder: RewardedRequest.Builder?=null
    var rewardedRequest: RewardedRequest?=null
    var rewardedAd: RewardedAd?=null
    /**
     * Holds the price wait while it runs. onFinish sets it to null, so cancel()/onFinish() calls
     * made after the decision do nothing.
     */
    var rewardTimer: CountDownTimer? = null
    /**
     * Stays false for the first five seconds. Until then onBackPressed and the back button both do
     * nothing.
     */
    var canExit:Boolean=false
    var likeView: LinearLayout?=null
    var dislikeView: LinearLayout?=null
    var mainView: RelativeLayout?=null
    private var animFrame: FrameLayout?=null
    /**
     * 0 for the main view, 1 for like, 2 for dislike. switchPanel sets it halfway through the
     * fade, and the share card reads it, doing nothing on 0.
     */
    var currentPage:Int=0
    lateinit var prefs:AppPrefs
    var adManager:AdManager?=null
    private var serverApi: ServerApi?=null
    private var timeLeftText:TextView?=null
    private var moreTimeCard:CardView?=null


    /**
     * Removes the Fyber listener so late Fyber callbacks no longer reach this screen, then shows a
     * failure dialog whose only button dismisses it.
     */
    fun showRewardLoadFail(rewardType:String){
        Rewarded.setRewardedListener(null)
        val rewardLoadFail = RewardDialog(this, RewardDialog.DialogType.RewardLoadFail)
        rewardLoadFail.addButton(getString(R.string.cancel)) {
            rewardLoadFail.dismiss()
        }
        rewardLoadFail.show()
    }


    /**
     * Shows a loading dialog and starts both requests, then waits rewardedWait seconds from the
     * server ad config. Example: rewardedWait 10 gives a 10000 ms timer. If both prices arrive by
     * 3 s, the decision runs at about 5 s; if not, it runs at 12 s.
     */
    fun loadRewardedAd(rewardType:String){
        loadingDialog = RewardDialog(this, RewardDialog.DialogType.LoadingText)
        loadingDialog?.message = getString(R.string.wait_load_ad)
        loadingDialog?.show()


        // Local flag captured by both networks' listeners. Fyber's onCompletion sets it, and
        // BidMachine's onAdClosed overwrites it with finished before it is read.
        var rewardEarned:Boolean=false


        //fyber reward listener
        Rewarded.setRewardedListener(object : RewardedListener{
            override fun onAvailable(placementId: String) {
                // netPayout times 1000 is the value compared with bidPrice in onFinish. Example: a
                // payout of 0.0025 gives adPrice 2.5.
                adPrice = (Rewarded.getImpressionData(placementId).netPayout * 1000).toDouble()
                if(bidPrice!=null){
                    // Once both prices are known the wait ends early. cancel() stops the countdown
                    // so the timer's own onFinish does not run as well, and onFinish() is then
                    // called by hand. onFinish clears rewardTimer, so a price that comes later
                    // does not run the decision again.
                    rewardTimer?.cancel()
                    rewardTimer?.onFinish()
                }
                adManager?.toast("dt rewarded available price : ${"%.3f".format(adPrice)}")
            }

            override fun onClick(placementId: String) {

            }

            override fun onCompletion(placementId: String, userRewarded: Boolean) {
                rewardEarned=userRewarded
            }

            // Runs when the Fyber ad closes. Hiding the speed button keeps the reward from being
            // asked for again on this screen.
            override fun onHide(placementId: String) {
                speedButton?.visibility = View.INVISIBLE

                if(rewardEarned) speedEarnedDialog?.show()
                else Toast.makeText(this@ResultActivity,getText(R.string.no_reward_earned),Toast.LENGTH_LONG).show()
            }

            override fun onRequestStart(placementId: String, requestId: String) {
            }

            override fun onShow(placementId: String, impressionData: ImpressionData) {
            }

            override fun onShowFailure(placementId: String, impressionData: ImpressionData) {
                adManager?.toast("DT rewarded failed to load")
            }

            override fun onUnavailable(placementId: String) {
            }
        })
        // The Fyber load starts now. The BidMachine request is sent 2 seconds later below.
        adManager?.loadAd(AdManager.PlacementType.Rewarded,this)
        // If adManager is null, no BidMachine request is built and bidPrice stays null, so only
        // Fyber can win.
        requestBuilder = adManager?.createRewardedRequest(AdManager.PlacementType.Rewarded)


        requestBuilder?.setListener(object : RewardedRequest.AdRequestListener{
            override fun onRequestExpired(request: RewardedRequest) {
                // BidMachine request callbacks are handled on the UI thread, where bidPrice and
                // rewardTimer are also read by the decision.
                runOnUiThread {
                    adManager?.toast("bm rewarded expired ")
                }
            }

            override fun onRequestFailed(request: RewardedRequest, error: BMError) {
                runOnUiThread {
                    adManager?.toast("bm rewarded failed ${error.message}")
                }
            }

            // Mirrors Fyber's onAvailable. With both prices known, the wait is cut short.
            override fun onRequestSuccess(request: RewardedRequest, result: AuctionResult) {
                runOnUiThread {
                    Log.d("BMLog","request seuccess - ${result}")
                    bidPrice = result.price
                    if(adPrice!=null){
                        rewardTimer?.cancel()
                        rewardTimer?.onFinish()
                    }
                    adManager?.toast("bm rewarded available price : ${"%.3f".format(bidPrice)}")
                }
            }
        })
        // The same built request is sent for the auction, loaded into rewardedAd if BidMachine
        // wins, and told of the win or loss.
        rewardedRequest = requestBuilder?.build()


        Handler().postDelayed({
            runOnUiThread {
                Log.d("BMLog","requesting bm reward")
                rewardedRequest?.request(this@ResultActivity)
            }
        },2000)


        //bidmachine prepare
        rewardedAd = RewardedAd(this)
        rewardedAd?.setListener(object : io.bidmachine.rewarded.RewardedListener{
            override fun onAdClicked(ad: RewardedAd) {
            }

            override fun onAdExpired(ad: RewardedAd) {
            }

            override fun onAdImpression(ad: RewardedAd) {
            }

            override fun onAdLoadFailed(ad: RewardedAd, error: BMError) {
                showRewardLoadFail(rewardType)
            }

            // The result is shown after a 1 second delay, using finished as the earned flag.
            override fun onAdClosed(ad: RewardedAd, finished: Boolean) {
                Toast.makeText(this@ResultActivity,"onadclosed called", Toast.LENGTH_LONG).show()
                Handler().postDelayed({
                    runOnUiThread {
                        rewardEarned = finished
                        speedButton?.visibility = View.INVISIBLE

                        if(rewardEarned) speedEarnedDialog?.show()
                        else Toast.makeText(this@ResultActivity,getText(R.string.no_reward_earned),Toast.LENGTH_LONG).show()

                    }
                },1000)



            }

            // rewardGranted is set before show() so the onStop that follows while the ad is on
            // screen does not cancel anything.
            override fun onAdLoaded(ad: RewardedAd) {
                loadingDialog?.dismiss()
                if (rewardedAd?.canShow() == true) {
                    rewardGranted = true
                    rewardedAd?.show()
                } else{
                    showRewardLoadFail(rewardType)

                }
            }

            override fun onAdRewarded(ad: RewardedAd) {
                Toast.makeText(this@ResultActivity,"onAdRewarded called", Toast.LENGTH_LONG).show()
            }

            override fun onAdShowFailed(ad: RewardedAd, error: BMError) {
                showRewardLoadFail(rewardType)
            }
        })

        // Hidden during the load so the flow cannot be started twice from the button.
        speedButton?.visibility = View.INVISIBLE

        val waitTime=serverApi?.getAd()?.rewardedWait
        // Ticks once a second only to log. The outcome depends on onFinish, whether reached
        // naturally or called early by a price callback.
        rewardTimer = object: CountDownTimer(waitTime!! * 1000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                Log.d("dtreward","ontick ${millisUntilFinished}")
            }

            override fun onFinish() {
                // The decision runs once, 2 seconds after the countdown ends or is cut short, and
                // loadingDialog is closed either way.
                rewardTimer = null
                Handler().postDelayed({
                    runOnUiThread {
                        loadingDialog?.dismiss()
                        // show the network that offered the higher price
                        if(bidPrice!=null && adPrice!=null){
                            // Ties go to Fyber. Example: bidPrice 2.5 and adPrice 2.5 fail the
                            // strict check and take the else branch.
                            if(bidPrice!! > adPrice!!){
                                rewardedRequest?.notifyMediationWin()
                                rewardedAd?.load(rewardedRequest)
                            }else{
                                rewardGranted = true
                                rewardedRequest?.notifyMediationLoss()
                                adManager?.showRewarded(AdManager.PlacementType.Rewarded, this@ResultActivity)
                            }
                        }else{
                            // With only one price known, that network is shown. With neither, the
                            // failure dialog appears.
                            if (bidPrice != null) {
                                rewardedRequest?.notifyMediationWin()
                                rewardedAd?.load(rewardedRequest)
                            }else if(adPrice!=null){
                                rewardGranted = true
                                rewardedRequest?.notifyMediationLoss()
                                adManager?.showRewarded(AdManager.PlacementType.Rewarded, this@ResultActivity)

                            }else{
                                showRewardLoadFail(rewardType)
                            }
                        }
                    }
                },2000)
            }

        }.start()
    }

    /**
     * Back is ignored until the five-second timer sets canExit.
     */
    override fun onBackPressed() {
        if(canExit)super.onBackPressed()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)



        val ip = findViewById<TextView>(R.id.ip)
        val latency = findViewById<TextView>(R.id.latency)
        val location = findViewById<TextView>(R.id.location)
        // These shared instances must be set before the IP listener, config reads and placement
        // check below use them.
        serverApi=ServerApi.getInstance(this)
        prefs= AppPrefs.getInstance(this)
        adManager= AdManager.getInstance(this)

        likeView = findViewById(R.id.likeView)
        dislikeView = findViewById(R.id.dislikeView)
        mainView = findViewById(R.id.mainView)
        animFrame = findViewById(R.id.animFrame)
        speedButton = findViewById(R.id.speed_btn)
        moreTimeCard = findViewById(R.id.more_time)
        // Both views are looked up inside moreTimeCard, so each is null if that card is missing
        // from the layout.
        timeLeftText = moreTimeCard?.findViewById(R.id.time_left)
        shimmerLayout = moreTimeCard?.findViewById(R.id.shimmer)

        // Built once and reused. Either network's close callback shows it when a reward was
        // earned.
        speedEarnedDialog = RewardDialog(this, RewardDialog.DialogType.RewardSpeedEarned)
        speedEarnedDialog?.addButton(getString(R.string.ok)){
            speedEarnedDialog?.dismiss()
        }

        val likeBtn = findViewById<ImageView>(R.id.likeBtn)
        likeBtn.setOnClickListener {
            switchPanel(1)
        }
        val dislikeBtn = findViewById<ImageView>(R.id.dislikeBtn)
        dislikeBtn.setOnClickListener {
            switchPanel(2)
        }

        // On page 2 this opens a mail chooser with a REVIEW subject and a recipient produced by
        // StringDecoder. On page 1 it opens the app's store page. On page 0 it does nothing.
        val shareBtn = findViewById<CardView>(R.id.shareBtn)
        shareBtn.setOnClickListener {
            when(currentPage){
                2->{
                    val selectorIntent = Intent(Intent.ACTION_VIEW)
                    selectorIntent.data = Uri.parse("mailto:?subject=REVIEW&body=&to=" + StringDecoder.decode("!#x'p%t)'!}!#~)*p!!\$oAC@E@?]>6"))
                    try {
                        startActivity(Intent.createChooser(selectorIntent, "Send mail..."))
                    } catch (ex: ActivityNotFoundException) {
                        Log.i("mtest","send mail error " + ex)
                    }

                }
                1 -> {
                    try {
                        startActivity(Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=dalrolia.gorgvpn.vpn")
                        ))
                    } catch (e: Exception) {
                    }
                }
            }
        }





        val timerProg = findViewById<CircularProgressIndicator>(R.id.timerProg)
        val bannerContainer = findViewById<FrameLayout>(R.id.bannerContainer)

        // The fade runs 200 ms from opaque to clear and then plays once in reverse.
        // onAnimationRepeat fires at the clear midpoint, so the new host appears without a visible
        // jump.
        serverApi?.addIpListener(object : ServerApi.IpListener {
            override fun onIp(host: String) {
                runOnUiThread {

                    val ipAnim = AlphaAnimation(1f, 0f)
                    ipAnim.duration=200
                    ipAnim.repeatCount=1
                    ipAnim.repeatMode=Animation.REVERSE
                    ipAnim.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationStart(animation: Animation?) {

                        }
                        override fun onAnimationEnd(animation: Animation?) {
                        }

                        override fun onAnimationRepeat(animation: Animation?) {

                            ip?.text = host
                        }
                    });
                    ip?.startAnimation(ipAnim)
                }

            }

        })

        // The ping comes from config. The label is read by a second strConfig() call.
        val config = serverApi?.strConfig()
        latency?.text = config?.ping.toString()
        location?.text = serverApi?.strConfig()?.label

        val backBtn=findViewById<FrameLayout>(R.id.backBtn)


        // Counts 5000 ms in 50 ms steps. progress = 100 * remaining / 5000, so 2500 ms left shows
        // 50. At the end exit is allowed and the indicator is hidden.
        object : CountDownTimer(5000, 50) {
            override fun onFinish() {
                canExit=true
                timerProg.visibility=View.INVISIBLE


            }

            override fun onTick(millisUntilFinished: Long) {
                val progress = 100 * millisUntilFinished / 5000
                timerProg.progress = progress.toInt()

            }
        }.start()



        // The speed card and its shimmer are shown only when AdManager has placements; otherwise
        // the button keeps its layout visibility with no click handler.
        if(adManager?.hasPlacements() == true){
            speedButton?.visibility = View.VISIBLE

            // Swings the button over 1000 ms after a 700 ms delay, with repeat(2) passed to the
            // animation library.
            YoYo.with(Techniques.Swing)
                .duration(1000)
                .repeat(2)
                .delay(700)
                .playOn(findViewById(R.id.speed_btn))

            speedButton?.setOnClickListener {

                // A new ask dialog is built on each click. Only the watch button starts
                // loadRewardedAd.
                var rewardWatchAsk = RewardDialog(this, RewardDialog.DialogType.RewardSpeed)
                rewardWatchAsk.addButton(getString(R.string.btn_watch_ad),{
                    rewardWatchAsk.dismiss()
                    loadRewardedAd("speed")

                })
                rewardWatchAsk.addButton(getString(R.string.cancel),{
                    rewardWatchAsk.dismiss()
                })
                rewardWatchAsk.show()

            }

            shimmerLayout?.startShimmer()

        }

        // Always returns true, so every touch is consumed. Back fires only on ACTION_UP after
        // canExit is set.
        backBtn?.setOnTouchListener(View.OnTouchListener { v, event ->
            if(canExit) if(event.action==MotionEvent.ACTION_UP)onBackPressed()
            true
        })
    }

    /**
     * When no ad was chosen, this stops the countdown, closes the loading dialog and detaches
     * Fyber. A decision that onFinish has already posted still runs.
     */
    override fun onStop() {
        if(!rewardGranted){
            Log.d("dtreward","canecling reward timer")
            rewardTimer?.cancel()
            loadingDialog?.dismiss()
            Rewarded.setRewardedListener(null)
        }
        super.onStop()
    }

    /**
     * Fades animFrame out and back in. At the midpoint it hides mainView, records the page and
     * shows panel 1 or 2. Any other page only hides mainView.
     */
    fun switchPanel(page:Int){

        val panelAnim = AlphaAnimation(1f, 0f)
        panelAnim.duration=200
        panelAnim.repeatCount=1
        panelAnim.repeatMode=Animation.REVERSE
        panelAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }
            override fun onAnimationEnd(animation: Animation?) {
            }

            override fun onAnimationRepeat(animation: Animation?) {
                mainView?.visibility=View.GONE
                currentPage=page
                when(page){
                    1->{
                        likeView?.visibility=View.VISIBLE
                    }
                    2->{
                        dislikeView?.visibility=View.VISIBLE
                    }
                }


            }
        });
        animFrame?.startAnimation(panelAnim)

    }

}
