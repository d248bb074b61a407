package za.co.garnero.onecart.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.MyLoyaltyCardAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.NotifyReq
import za.co.garnero.onecart.model.reqPojo.PaymentReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.OzowResponse
import za.co.garnero.onecart.model.responseModels.PeachBaseResponse
import za.co.garnero.onecart.model.responseModels.PeachResponse
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel
import za.co.garnero.onecart.model.serviceController.PaymentService

class CheckOutActivity : BaseActivity() {

    /**
     * 0 means no order has been set. It is sent as "0" if a payment starts before an order ID is
     * assigned.
     */
    var orderId: Long = 0
    var cartTotal = 0.0
    var deliveryFeeTotal = 0.0
    var serviceFeeTotal = 0.0
    var couponDiscount = 0.0
    var walletAmount = 0.0
    var charityAmount = 0.0
    var myLoyaltyCardAdapter: MyLoyaltyCardAdapter? = null
    var addressTypeID = 0
    var bookSlotDate: String = ""
    var bookSlotTime: String = ""
    var addressType: String = ""
    var timeSlot: Long = 0
    private var charityDetails: SanityCharityResponseModel? = null
    /**
     * -1 marks that no position has been chosen.
     */
    var pos = -1
    var charityID: Int = 0
    /**
     * paymentReq is a single reused instance, so values set for one attempt carry over to a retry.
     */
    var paymentReq: PaymentReq = PaymentReq()
    var leaveAtMyDoorDelivery = ""
    var notifyReq: NotifyReq = NotifyReq()
    var data = ""

    var couponName = ""


    /**
     * These constant names are also the strings passed on through toString(). They must match what
     * the receiving screens expect.
     */
    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_out)
        initViews()
        actionListner()

        // Charity details are fetched once per creation, not on resume.
        getRemoteSanityDetails()

        // The back-navigation message is turned off for this screen.
        setShowBackMessage(false)
    }

    override fun onResume() {
        super.onResume()
        // Loyalty cards are reloaded on every resume, so changes made on another screen show up
        // when the user returns.
        getLoyaltyCards()
        // Any progress dialog left open by a screen launched from here is closed when this one
        // comes back to the front.
        closeProgress()
    }

    private fun refreshViewContents() {
        // Only the first charity in the result list is shown. Any further entries are ignored.
        val charity = charityDetails?.result?.firstOrNull()

        // With no charity result, charityID falls back to 0. This keeps the field non-null for
        // later requests.
        charityID = charity?.id ?: 0

        // The logo is loaded only when a URL is present. Otherwise the view keeps whatever it
        // already shows.
        charity?.imageURL?.url?.let {
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).hierarchy.actualImageScaleType =
                ScalingUtils.ScaleType.FIT_CENTER
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).setImageURI(it)
        }

        val charityBackgroundColor = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // mutate() gives this TextView its own drawable state, so the stroke change below does not
        // spread to other views that share the same background resource.
        val gradientDrawable = findViewById<TextView>(R.id.txtNoDonation).background.mutate() as GradientDrawable
        // The theme colour is stored without a leading '#', so one is prefixed before parsing. For
        // example, "1A2B3C" becomes "#1A2B3C". The same string colours both the stroke and the
        // text, keeping the "no donation" outline and label in one colour.
        gradientDrawable.setStroke(2, Color.parseColor("#$charityBackgroundColor"))
        findViewById<TextView>(R.id.txtNoDonation).setTextColor(Color.parseColor("#$charityBackgroundColor"))

        // The description is set on each refresh, so it follows the current charityDetails.
        findViewById<TextView>(R.id.charityDescriptionTextView).text = getCharityDescription()

        // The amounts adapter is rebuilt after the charity fields are set, so it works from the
        // current charity.
        configureAmountsAdapter()
    }

    // Sends the payment request for the chosen method and handles the server response
    private fun clickListner(paymentMethod: PaymentMethod) {
        when (paymentMethod) {
            // Peach and wallet-plus-Peach share one request path. How much comes from the wallet
            // is left to paymentReq and the server.
            PaymentMethod.peach, PaymentMethod.walletpeach -> {
                // Connectivity is checked before any request. When offline, only an info toast is
                // shown and no progress dialog is opened.
                if (Functions.isConnected(this@CheckOutActivity)) {
                    // The progress dialog is shown only while the activity is not finishing.
                    // Showing a dialog on a finishing activity can fail to attach to its window.
                    if (!this@CheckOutActivity.isFinishing)
                        showProgress()

                    val session: String = PrefUtils.getSESSION(this@CheckOutActivity)

                    PaymentService.makePeachPayment(
                        session,
                        paymentReq,
                        object : PaymentService.OnPeachPayment {
                            override fun onPeachPayment(response: PeachBaseResponse<PeachResponse>) {
                                // The progress dialog is closed first in every callback, so no
                                // response path leaves it on screen.
                                closeProgress()
                                // A null status means no usable reply came back, which is
                                // different from onError. It leads to the generic alert dialog
                                // rather than the "failed to create order" dialog.
                                if (response.status != null) {
                                    // A Peach "200" is accepted only with details present, because
                                    // the checkout ID for notifyReq is read from them.
                                    if (response.details != null && response.status == "200") {
                                        // notifyReq must hold both the checkout ID and the order
                                        // ID before initPeachSDK runs, since the SDK step works
                                        // from this request.
                                        notifyReq.checkoutID = response.details!!.id
                                        notifyReq.orderID = orderId.toString()
                                        val json = Gson().toJson(
                                            SharedPrefManager.getCartData(this@CheckOutActivity)
                                        )
                                        // The checkout event is logged before handing off to the
                                        // payment SDK. This way it is recorded even if the user
                                        // leaves the SDK flow.
                                        this@CheckOutActivity.logpostCheckoutEvent(
                                            json,
                                            orderId.toString(),
                                            "product",
                                            PrefUtils.getCartItem(this@CheckOutActivity),
                                            false
                                        )
                                        initPeachSDK(response)
                                    } else if (response.status == "201") {
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                        PrefUtils.setSessionValid(
                                            this@CheckOutActivity,
                                            false
                                        )
                                        SharedPrefManager.setCartData(
                                            this@CheckOutActivity,
                                            null
                                        )
                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                        SignInActivity.launchActivity(
                                            this@CheckOutActivity,
                                            "checkout",
                                            false
                                        )
                                        finish()
                                    } else {
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.something_went_wrong),
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                } else {
                                    if (!isFinishing) {
                                        Functions.openAlertDialog(this@CheckOutActivity)
                                    }
                                    Log.e("ECONNRESET", "ECONNRESET")
                                }
                            }

                            override fun onError() {
                                closeProgress()
                                apiCallErrorDialog(
                                    "Failed to create order. Please check your internet connection.",
                                    this@CheckOutActivity,
                                    this@CheckOutActivity
                                ).show()
                            }
                        }
                    )
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                }
            }
            PaymentMethod.wallet -> {
                if (Functions.isConnected(this@CheckOutActivity)) {
                    if (!this@CheckOutActivity.isFinishing)
                        showProgress()

                    val session: String = PrefUtils.getSESSION(this@CheckOutActivity)

                    PaymentService.makeWalletPayment(
                        session,
                        paymentReq,
                        object : PaymentService.OnWalletPayment {
                            override fun onWalletPayment(response: BaseResponse<CreateOrderResponse>) {
                                closeProgress()
                                if (response.status != null) {
                                    if (response.status == "200") {
                                        val json = Gson().toJson(
                                            SharedPrefManager.getCartData(this@CheckOutActivity)
                                        )
                                        this@CheckOutActivity.logpostCheckoutEvent(
                                            json,
                                            orderId.toString(),
                                            "product",
                                            PrefUtils.getCartItem(this@CheckOutActivity),
                                            false
                                        )

                                        // The purchase analytic is sent only in the wallet branch,
                                        // right before the confirmation screen opens. The Peach
                                        // and Ozow branches hand off to another screen instead.
                                        sendPurchaseAnalytic(orderId, cartTotal)

                                        // The enum constant's name is passed as the payment method
                                        // string, so renaming a constant changes the value the
                                        // next screen receives.
                                        OrderConfirmationActivity.launchActivity(
                                            this@CheckOutActivity,
                                            orderId,
                                            cartTotal.toString(),
                                            paymentMethod.toString()
                                        )
                                    } else if (response.status == "201") {
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                        PrefUtils.setSessionValid(
                                            this@CheckOutActivity,
                                            false
                                        )
                                        SharedPrefManager.setCartData(
                                            this@CheckOutActivity,
                                            null
                                        )
                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                        SignInActivity.launchActivity(
                                            this@CheckOutActivity,
                                            "checkout",
                                            false
                                        )
                                        finish()
                                    } else {
                                        // Unlike the Peach and Ozow branches, a wallet failure
                                        // shows the server's own message instead of the generic
                                        // error text.
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            response.message,
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                } else {
                                    if (!isFinishing) {
                                        Functions.openAlertDialog(this@CheckOutActivity)
                                    }
                                    Log.e("ECONNRESET", "ECONNRESET")
                                }
                            }

                            override fun onError() {
                                closeProgress()
                                apiCallErrorDialog(
                                    "Failed to create order. Please check your internet connection.",
                                    this@CheckOutActivity,
                                    this@CheckOutActivity
                                ).show()
                            }
                        }
                    )
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                }
            }
            // Ozow and wallet-plus-Ozow share one request path, the same way the combined Peach
            // method does.
            PaymentMethod.ipay, PaymentMethod.walletipay -> {
                if (Functions.isConnected(this@CheckOutActivity)) {
                    if (!isFinishing)
                        showProgress()

                    val session: String = PrefUtils.getSESSION(this@CheckOutActivity)

                    PaymentService.makeOzowPayment(
                        session,
                        paymentReq,
                        object : PaymentService.OnOzowPayment {
                            override fun onOzowPayment(response: OzowResponse) {
                                closeProgress()
                                if (response.status != null) {
                                    if (response.status == "200") {
                                        // For Ozow, details carries the payment page URL that is
                                        // opened in the web view below.
                                        val paymentURL = response.details

                                        val json = Gson().toJson(
                                            SharedPrefManager.getCartData(this@CheckOutActivity)
                                        )
                                        this@CheckOutActivity.logpostCheckoutEvent(
                                            json,
                                            orderId.toString(),
                                            "product",
                                            PrefUtils.getCartItem(this@CheckOutActivity),
                                            false
                                        )

                                        // The order ID, cart total and method name travel with the
                                        // URL, so the web view screen can continue to confirmation
                                        // without this activity.
                                        OzowWebViewActivity.Builder
                                            .create(this@CheckOutActivity)
                                            .setURL(paymentURL)
                                            .setOrderId(orderId)
                                            .setCartTotal(cartTotal.toString())
                                            .setPaymentMethod(paymentMethod.toString())
                                            .startActivity()
                                    } else if (response.status == "201") {
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.session_time_out),
                                            MDToast.TYPE_ERROR
                                        )
                                        PrefUtils.setSessionValid(
                                            this@CheckOutActivity,
                                            false
                                        )
                                        SharedPrefManager.setCartData(
                                            this@CheckOutActivity,
                                            null
                                        )
                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                        SignInActivity.launchActivity(
                                            this@CheckOutActivity,
                                            "checkout",
                                            false
                                        )
                                        finish()
                                    } else {
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            getString(R.string.something_went_wrong),
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                                } else {
                                    if (!isFinishing)
                                        Functions.openAlertDialog(this@CheckOutActivity)
                                    Log.e("ECONNRESET", "ECONNRESET")
                                }
                            }

                            override fun onError() {
                                closeProgress()
                                apiCallErrorDialog(
                                    "Failed to create order. Please check your internet connection.",
                                    this@CheckOutActivity,
                                    this@CheckOutActivity
                                ).show()
                            }
                        }
                    )
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                    )
                }
            }
        }
    }

}
