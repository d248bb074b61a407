/*
 * Collects shopper, driver and overall star ratings, optional comments and an optional tip for one
 * order, then posts them to the backend. onCreate first sends a "seen" request for the order named
 * in the intent extras. It then shows the tip card only when asked and wires the listeners. The
 * tip buttons keep their selection in their view tags (1 selected, 0 not), which the toggle
 * helpers flip while restyling the button, and submit reads those tags to pick the tip. Submit
 * checks the tip and all three ratings and then connectivity. An overall rating of 4 or more first
 * shows a rate-the-app dialog, and each of its buttons leads to the same rating request.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import com.kobakei.ratethisapp.RateThisApp
import kotlin.math.roundToInt
import kotlinx.android.synthetic.main.activity_review_rating.*
import androidx.core.content.ContextCompat
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.AppApi
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.ReviewRatingReq
import za.co.garnero.onecart.model.reqPojo.SeenReviewReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Started through launchActivity in the companion, which supplies the orderid, isFrom and
 * needsToTip extras that this screen reads.
 */
class ReviewRatingActivity : BaseActivity() {

    /**
     * Set by the submit handler right before the ratings are checked, then read when the request
     * is built and again on success for analytics; 0 means no tip.
     */
    private var tippedAmount = 0
    private var isShopperSmily: String = "yes"
    private var isDriverSmily: String = "yes"
    private var isDriverPresentable: String = "yes"
    private var orderId: Int? = 0
    private var isFrom: String = ""
    private var deliveryMethod: String = ""
    /**
     * Filled in initViews; when the extra is absent, toString on the null result gives "null",
     * which fails the "true" check and keeps the tip card hidden.
     */
    private var needsToTip = ""

    /**
     * The seen request is fired before any view setup; its callbacks may send the user to sign-in
     * and finish this activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_review_rating)
        showBackMessage = false
        seenReview()
        initViews()
        actionListner()
    }

    /**
     * Wires the back button, the three rating bars, the preset and custom tip controls and submit;
     * the tags set here are the starting tip state that submit reads if the user touches nothing.
     */
    private fun actionListner() {
        imgBackRate.setOnClickListener {
            Functions.fireIntent(this, false)
        }

        // Each rating bar recolours its stars and shows or hides its sub-rating panel as the value
        // changes.
        ratingBarOverAll.setOnRatingBarChangeListener { _, it, _ ->
            setCurrentOverAllRating(it)
        }

        ratingBarDriver.setOnRatingBarChangeListener { _, it, _ ->
            setCurrentDriverRating(it)
        }
        ratingBarShopper.setOnRatingBarChangeListener { _, it, _ ->
            setCurrentShopperRating(it)
        }
        // "Not now" starts as the selected tip, so submitting without touching the tip buttons
        // sends a tip of 0.
        txtTipNotNow?.tag = 1
        txtTipFifteen?.tag = 0
        txtTipThirty?.tag = 0
        txtTipSixty?.tag = 0

        // Tag 1 is set to 0, so toggleNoTipBtn sees 0 and selects "Not now"; a tag already at 0
        // gives the same result, so this click always ends with "Not now" selected.
        txtTipNotNow?.setOnClickListener {
            if (txtTipNotNow.tag == 1) txtTipNotNow.setTag(0)
            toggleNoTipBtn()
            // Presetting tag 1 before each toggle forces that button to the deselected state,
            // whatever it was before. The custom field is then cleared and hidden, and its label
            // returns to open mode.
            txtTipFifteen.setTag(1)
            toggleFifteenTipBtn()
            txtTipThirty.setTag(1)
            toggleThirtyTipBtn()
            txtTipSixty.setTag(1)
            toggleSixtyTipBtn()
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.setVisibility(View.GONE)
            txtEnterYourAmount.setTag(0)
        }

        // Flips fifteen itself, then sets "Not now" to the opposite state. Example: fifteen at tag
        // 0 becomes 1, so "Not now" gets tag 1 and its toggle deselects it. Thirty is forced off
        // and the custom amount is cleared.
        txtTipFifteen?.setOnClickListener {
            toggleFifteenTipBtn()
            if (txtTipFifteen.tag == 1) {
                txtTipNotNow.setTag(1)
                toggleNoTipBtn()
            } else {
                txtTipNotNow.setTag(0)
                toggleNoTipBtn()
            }
            txtTipThirty.setTag(1)
            toggleThirtyTipBtn()
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.setVisibility(View.GONE)
            txtEnterYourAmount.setTag(0)
        }
        // Same pattern for thirty: its own state flips, "Not now" takes the opposite state,
        // fifteen is forced off and the custom amount is cleared.
        txtTipThirty?.setOnClickListener {
            toggleThirtyTipBtn()
            if (txtTipThirty.tag == 1) {
                txtTipNotNow.setTag(1)
                toggleNoTipBtn()
            } else {
                txtTipNotNow.setTag(0)
                toggleNoTipBtn()
            }
            txtTipFifteen.setTag(1)
            toggleFifteenTipBtn()
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.setVisibility(View.GONE)
            txtEnterYourAmount.setTag(0)
        }
        // Same pattern for sixty, forcing both fifteen and thirty off and clearing the custom
        // amount.
        txtTipSixty?.setOnClickListener {
            toggleSixtyTipBtn()
            if (txtTipSixty.tag == 1) {
                txtTipNotNow.setTag(1)
                toggleNoTipBtn()
            } else {
                txtTipNotNow.setTag(0)
                toggleNoTipBtn()
            }
            txtTipFifteen.setTag(1)
            toggleFifteenTipBtn()
            txtTipThirty.setTag(1)
            toggleThirtyTipBtn()
            edtEnterTipAmount?.setText("")
            llEnterOwnAmount?.setVisibility(View.GONE)
            txtEnterYourAmount.setTag(0)
        }

        // Typing anything turns the label into a "Save" button (tag 1), so the next tap saves.
        // Emptying the field only resets the text and leaves the tag as it was.
        edtEnterTipAmount?.addTextChangedListener(object : TextWatcher {

            override fun afterTextChanged(p0: Editable?) {
                // p0.toString() on a null Editable gives "null", which is not empty, so only a
                // real empty text takes the else branch.
                val isValid: Boolean = p0.toString().isNotEmpty()
                if (isValid) {
                    txtEnterYourAmount.text = "Save"
                    txtEnterYourAmount.setTag(1)
                } else {
                    txtEnterYourAmount.text = "Enter own amount"
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // The label works as an open button (tag 0) and a save button (tag 1).
        txtEnterYourAmount?.setOnClickListener {
            // Save mode parses the field as a Double. Below 5 it shows an error and keeps the
            // field open. Otherwise the label shows the formatted amount, returns to open mode and
            // hides the field. A blank field does nothing.
            if (txtEnterYourAmount.tag == 1) {
                if (edtEnterTipAmount != null && !edtEnterTipAmount?.text.toString().isBlank()) {
                    val amount = edtEnterTipAmount.text.toString().toDouble()

                    if (amount < 5) {
                        Functions.showToast(this, "Enter a minimum tip of R5", MDToast.TYPE_ERROR)
                        return@setOnClickListener
                    }

                    txtEnterYourAmount.text = "Edit your R${Functions.formatNumber(amount)} tip"
                    txtEnterYourAmount.setTag(0)
                    llEnterOwnAmount?.setVisibility(View.GONE)
                }
            } else {
                if (edtEnterTipAmount != null && !edtEnterTipAmount?.text.toString().isBlank()) {
                    txtEnterYourAmount.text = "Save"
                    txtEnterYourAmount.setTag(1)
                }
                llEnterOwnAmount?.setVisibility(View.VISIBLE)
                txtTipNotNow.setTag(1)
                toggleNoTipBtn()
                txtTipFifteen.setTag(1)
                toggleFifteenTipBtn()
                txtTipThirty.setTag(1)
                toggleThirtyTipBtn()
                txtTipSixty.setTag(1)
                toggleSixtyTipBtn()
            }
        }

        // The custom field is parsed as an Int, or null when it is missing or blank; it is only
        // used when no preset is selected.
        btnSubmitRating.setOnClickListener {
            val tipAmount: Int? =
                if (edtEnterTipAmount == null || edtEnterTipAmount?.text.toString().isBlank()) null else edtEnterTipAmount?.text.toString()
                    .toInt()

            // The first tag equal to 1 wins, in the order fifteen, thirty, sixty, "Not now".
            // Example: all four at 0 and a field holding "20" gives 20. A field holding "3", or an
            // empty one, shows the minimum-tip error and stops before the ratings are checked.
            if (txtTipFifteen?.tag == 1) tippedAmount = 15
            else if (txtTipThirty?.tag == 1) tippedAmount = 30
            else if (txtTipSixty?.tag == 1) tippedAmount = 60
            else if (txtTipNotNow?.tag == 1) tippedAmount = 0
            else {
                if (tipAmount != null) {
                    if (tipAmount >= 5)
                        tippedAmount = tipAmount
                    else {
                        Functions.showToast(
                            this@ReviewRatingActivity,
                            "Enter a minimum tip of R5",
                            MDToast.TYPE_ERROR
                        )
                        return@setOnClickListener
                    }
                } else {
                    Functions.showToast(
                        this@ReviewRatingActivity,
                        "Enter a minimum tip of R5",
                        MDToast.TYPE_ERROR
                    )
                    return@setOnClickListener
                }
            }

            // Each rating is rounded to a whole star, and 0 blocks submission. The checks run
            // shopper, driver, overall, so only the first missing rating is reported per tap.
            if (Math.round(ratingBarShopper.rating) == 0) {
                Functions.showToast(this, "Please rate for shopper", MDToast.TYPE_INFO)
            } else if (Math.round(ratingBarDriver.rating) == 0) {
                Functions.showToast(this, "Please rate for driver", MDToast.TYPE_INFO)
            } else if (Math.round(ratingBarOverAll.rating) == 0) {
                Functions.showToast(this, "Please rate for overall experience", MDToast.TYPE_INFO)
            } else {
                postRatingApi()
            }
        }
    }

    /**
     * Tag 0 means "select": filled background, white text, tag set to 1. Any other tag deselects:
     * transparent background, green text, tag set to 0. Callers set the tag first to force a
     * state: 1 always ends deselected, 0 always ends selected.
     */
    private fun toggleNoTipBtn() {
        if (txtTipNotNow?.tag == 0) {
            txtTipNotNow?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            txtTipNotNow?.setTextColor(Color.WHITE)
            txtTipNotNow?.setTag(1)
        } else {
            txtTipNotNow?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            txtTipNotNow?.setTextColor(ContextCompat.getColor(this, R.color.green))
            txtTipNotNow?.setTag(0)
        }
    }

    /**
     * Same selection toggle as toggleNoTipBtn, applied to the fifteen button.
     */
    private fun toggleFifteenTipBtn() {
        if (txtTipFifteen?.tag == 0) {
            txtTipFifteen?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            txtTipFifteen?.setTextColor(Color.WHITE)
            txtTipFifteen?.setTag(1)
        } else {
            txtTipFifteen?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            txtTipFifteen?.setTextColor(ContextCompat.getColor(this, R.color.green))
            txtTipFifteen?.setTag(0)
        }
    }

    /**
     * Same selection toggle as toggleNoTipBtn, applied to the thirty button.
     */
    private fun toggleThirtyTipBtn() {
        if (txtTipThirty?.tag == 0) {
            txtTipThirty?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            txtTipThirty?.setTextColor(Color.WHITE)
            txtTipThirty?.setTag(1)
        } else {
            txtTipThirty?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            txtTipThirty?.setTextColor(ContextCompat.getColor(this, R.color.green))
            txtTipThirty?.setTag(0)
        }
    }

    /**
     * Same selection toggle as toggleNoTipBtn, applied to the sixty button.
     */
    private fun toggleSixtyTipBtn() {
        if (txtTipSixty?.tag == 0) {
            txtTipSixty?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            txtTipSixty?.setTextColor(Color.WHITE)
            txtTipSixty?.setTag(1)
        } else {
            txtTipSixty?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            txtTipSixty?.setTextColor(ContextCompat.getColor(this, R.color.green))
            txtTipSixty?.setTag(0)
        }
    }

    /**
     * Gate on connectivity only; when offline nothing is sent, and the user can tap submit again
     * later.
     */
    private fun postRatingApi() {
        if (Functions.isConnected(this)) {
            callRatingApi()
        } else {
            Functions.showToast(
                this,
                getString(R.string.internet_connection),
                MDToast.TYPE_ERROR
            )
        }
    }

    /**
     * Builds the request once from the current screen state. Comments are trimmed, each rating is
     * rounded to the nearest whole star and the method is always "delivery". The tip comes from
     * tippedAmount, which submit set just before.
     */
    private fun callRatingApi() {
        val reqModel = ReviewRatingReq()
        reqModel.delivery_note = edtLeaveCommentDriver.text.toString().trim()
        reqModel.delivery_rating = Math.round(ratingBarDriver.rating)
        // A missing orderid extra becomes an empty string rather than null.
        reqModel.order_id = intent.getStringExtra("orderid").orEmpty()
        reqModel.order_method = "delivery"
        reqModel.overall_note = edtLeaveCommentOverAll.text.toString().trim()
        reqModel.overall_rating = ratingBarOverAll.rating.roundToInt()
        reqModel.shopper_note = edtLeaveCommentShopper.text.toString().trim()
        reqModel.shopper_rating = ratingBarShopper.rating.roundToInt()
        reqModel.tip = tippedAmount

        // Local so it captures reqModel; the same built request is sent either at once or after
        // the rate-the-app dialog closes.
        fun callReviewRatingApi(service: AppApi) {
            // The stored session value goes with the request, and a "201" status in the reply is
            // treated as an expired session.
            service.getReviewRating(PrefUtils.getSESSION(this), reqModel)
                .enqueue(object :
                    Callback<BaseResponse<Any>> {
                    // Failure is only logged: no message is shown and the user stays on this
                    // screen.
                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        t.printStackTrace()
                        Log.e("getReviewRating", "${Unit}")
                    }

                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        // A null body or status is compared as a string; a null body does nothing
                        // at all.
                        if (response.body() != null) {
                            if (response.body()?.status != null) {
                                // On "200", analytics records the tip only when it is non-zero,
                                // the server message is shown, and the user goes to the dashboard
                                // if isFrom was "home" or otherwise leaves the way the back button
                                // does.
                                if (response.body()?.status == "200") {
                                    if (tippedAmount != 0) SegmentAnalytics.userTipped(
                                        this@ReviewRatingActivity,
                                        tippedAmount
                                    )
                                    Functions.showToast(
                                        this@ReviewRatingActivity,
                                        response.body()!!.message,
                                        MDToast.TYPE_SUCCESS
                                    )
                                    if (intent.getStringExtra("isFrom") == "home") {
                                        DashboardActivity.launchActivity(
                                            this@ReviewRatingActivity,
                                            "dashboard"
                                        )
                                    } else {
                                        Functions.fireIntent(this@ReviewRatingActivity, false)
                                    }
                                } else if (response.body()?.status == "201") {
                                    Functions.showToast(
                                        this@ReviewRatingActivity,
                                        resources.getString(R.string.session_time_out),
                                        MDToast.TYPE_ERROR
                                    )
                                    PrefUtils.setSessionValid(this@ReviewRatingActivity, false)
                                    SharedPrefManager.setCartData(this@ReviewRatingActivity, null)
                                    PrefUtils.setADDRESS(this@ReviewRatingActivity, "")
                                    SignInActivity.launchActivity(
                                        this@ReviewRatingActivity,
                                        "review",
                                        false
                                    )
                                    finish()
                                } else {
                                    // Any other status shows the server message and leaves the
                                    // screen, so the rating is not retried.
                                    Functions.showToast(
                                        this@ReviewRatingActivity,
                                        response.body()!!.message,
                                        MDToast.TYPE_ERROR
                                    )
                                    Functions.fireIntent(this@ReviewRatingActivity, false)
                                }
                            } else {
                                // A body without a status opens the shared alert dialog, skipped
                                // while the activity is finishing.
                                if (!isFinishing)
                                    Functions.openAlertDialog(this@ReviewRatingActivity)
                                Log.e("ECONNRESET", "ECONNRESET")
                            }
                        }
                    }
                })
        }

        // Rounded overall 4 or more shows the rate-the-app dialog first, and the rating is only
        // posted from one of its three callbacks. Example: 4.0 shows the dialog; 3.0 posts at
        // once.
        if (Math.round(ratingBarOverAll.rating) >= 4) {
            RateThisApp.init(RateThisApp.Config(0, 0))
            RateThisApp.onCreate(this)
            RateThisApp.setCallback(object : RateThisApp.Callback {
                override fun onYesClicked() {
                    callReviewRatingApi(RetroFitService.service)
                }

                override fun onNoClicked() {
                    callReviewRatingApi(RetroFitService.service)
                }

                override fun onCancelClicked() {
                    callReviewRatingApi(RetroFitService.service)
                }
            })
            RateThisApp.showRateDialog(this)

        } else {
            callReviewRatingApi(RetroFitService.service)
        }
    }

    /**
     * Rounds the value to pick the colour: 1 to 3 light blue, 4 to 5 yellow. Example: 2.6 rounds
     * to 3, giving light blue and showing the shopper sub-ratings. 0 matches no branch, so the
     * previous colour and panel state remain.
     */
    private fun setCurrentShopperRating(rating: Float) {
        val stars = ratingBarShopper.progressDrawable as LayerDrawable
        when (Math.round(rating)) {
            1 -> setRatingShopperStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                1
            )
            2 -> setRatingShopperStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                2
            )
            3 -> setRatingShopperStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                3
            )
            4 -> setRatingShopperStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                4
            )
            5 -> setRatingShopperStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                5
            )
        }
    }

    /**
     * Same rounding and colour choice as the shopper bar, applied to the driver bar and its
     * sub-ratings.
     */
    private fun setCurrentDriverRating(rating: Float) {
        val stars = ratingBarDriver.progressDrawable as LayerDrawable
        when (Math.round(rating)) {
            1 -> setRatingDriverStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                1
            )
            2 -> setRatingDriverStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                2
            )
            3 -> setRatingDriverStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                3
            )
            4 -> setRatingDriverStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                4
            )
            5 -> setRatingDriverStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                5
            )
        }
    }

    /**
     * Same rounding and colour choice as the shopper bar, applied to the overall bar and its
     * sub-ratings.
     */
    private fun setCurrentOverAllRating(rating: Float) {
        val stars = ratingBarOverAll.progressDrawable as LayerDrawable
        when (Math.round(rating)) {
            1 -> setRatingOverAllStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                1
            )
            2 -> setRatingOverAllStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                2
            )
            3 -> setRatingOverAllStarColor(
                stars,
                ContextCompat.getColor(this, R.color.lightBlue),
                3
            )
            4 -> setRatingOverAllStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                4
            )
            5 -> setRatingOverAllStarColor(
                stars,
                ContextCompat.getColor(this, R.color.yellow),
                5
            )
        }
    }

    /**
     * Ratings of 3 or less show the shopper sub-rating panel, and 4 or 5 hide it.
     */
    private fun setRatingShopperStarColor(
        stars: LayerDrawable,
        color: Int,
        value: Int
    ) {
        if (value <= 3)
            linearShopperSubRatings.setVisibility(View.VISIBLE)
        else
            linearShopperSubRatings.setVisibility(View.GONE)

        // Only the last layer of the bar's progress drawable is tinted, so the other layers keep
        // their own colour.
        stars.getDrawable(stars.numberOfLayers - 1)
            .setTint(color)
    }

    /**
     * Same rule for the driver: 3 or less shows its sub-rating panel, then the last drawable layer
     * is tinted.
     */
    private fun setRatingDriverStarColor(stars: LayerDrawable, color: Int, value: Int) {
        if (value <= 3)
            linearDriverSubRatings.setVisibility(View.VISIBLE)
        else
            linearDriverSubRatings.setVisibility(View.GONE)

        stars.getDrawable(stars.numberOfLayers - 1)
            .setTint(color)
    }

    /**
     * Same rule for the overall rating: 3 or less shows its sub-rating panel, then the last
     * drawable layer is tinted.
     */
    private fun setRatingOverAllStarColor(stars: LayerDrawable, color: Int, value: Int) {
        if (value <= 3)
            linearOverAllSubRatings.setVisibility(View.VISIBLE)
        else
            linearOverAllSubRatings.setVisibility(View.GONE)
        stars.getDrawable(stars.numberOfLayers - 1)
            .setTint(color)
    }

    /**
     * The tip card is only made visible, never hidden, so any value other than "true" (in any
     * case) leaves it as the layout defines it.
     */
    private fun initViews() {
        needsToTip = intent.getStringExtra("needsToTip").toString()
        if (needsToTip.isNotBlank() && needsToTip.equals("true", ignoreCase = true)) {
            tipCardView.setVisibility(View.VISIBLE)
        }

        // The header shows the order id from the same extra that the seen and rating requests use.
        txtOrderId.text = "#" + intent.getStringExtra("orderid")
    }

    /**
     * Tells the backend this order's review screen was opened. Offline it only shows an info
     * message and skips the call, and the rating flow goes on either way.
     */
    private fun seenReview() {
        if (!Functions.isConnected(this)) {
            Functions.showToast(
                this,
                getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        } else {
            val req = SeenReviewReq()
            req.orderID = intent.getStringExtra("orderid").orEmpty()
            val retroFitService = RetroFitService.service
            retroFitService.seenReview(req).enqueue(object : Callback<BaseResponse<Any>> {
                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                    // The progress indicator is closed in both callbacks, so it is dismissed on
                    // failure as well as on a response.
                    closeProgress()
                    t.printStackTrace()
                    Log.e("getLastOrderRatedAPI", "${Unit}")
                }

                override fun onResponse(
                    call: Call<BaseResponse<Any>>,
                    response: Response<BaseResponse<Any>>
                ) {
                    closeProgress()
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            // Success needs no action; the screen just stays open.
                            if (response.body()?.status == "200") {
                            } else if (response.body()?.status == "201") {
                                // An expired session gets the same teardown as in the rating call,
                                // but opens sign-in with an empty source and finishes this screen.
                                Functions.showToast(
                                    this@ReviewRatingActivity,
                                    getResources().getString(R.string.session_time_out),
                                    MDToast.TYPE_ERROR
                                )
                                PrefUtils.setSessionValid(this@ReviewRatingActivity, false)
                                SharedPrefManager.setCartData(this@ReviewRatingActivity, null)
                                PrefUtils.setADDRESS(this@ReviewRatingActivity, "")
                                SignInActivity.launchActivity(this@ReviewRatingActivity, "", false)
                                finish()
                            } else if (response.body()?.status == "400") {
                                // Statuses "400", "404" and any other code all just show the
                                // server message and leave the user on this screen.
                                Functions.showToast(
                                    this@ReviewRatingActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_ERROR
                                )
                            } else if (response.body()?.status == "404") {
                                Functions.showToast(
                                    this@ReviewRatingActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_ERROR
                                )
                            } else {
                                Functions.showToast(
                                    this@ReviewRatingActivity,
                                    response.body()!!.message,
                                    MDToast.TYPE_ERROR
                                )
                            }
                        } else {
                            // A body with no status opens the shared alert dialog unless the
                            // activity is already finishing.
                            if (!isFinishing) Functions.openAlertDialog(this@ReviewRatingActivity)
                        }
                    } else {
                        // A null body shows the generic error message.
                        Functions.showToast(
                            this@ReviewRatingActivity,
                            getString(R.string.something_went_wrong),
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            })
        }
    }

    companion object {
        /**
         * needsToTip defaults to empty, which keeps the tip card hidden. isFrom "home" sends a
         * successful rating to the dashboard, and orderid feeds the header and both requests.
         */
        fun launchActivity(
            activity: BaseActivity,
            orderid: String,
            isFrom: String,
            needsToTip: String = ""
        ) {
            val intent = Intent(activity, ReviewRatingActivity::class.java)
            intent.putExtra("orderid", orderid)
            intent.putExtra("isFrom", isFrom)
            intent.putExtra("needsToTip", needsToTip)
            Functions.fireIntent(activity, intent, true)
        }
    }
}
