/*
 * Shown after an order is placed. onCreate registers a local push receiver, loads an
 * invite-a-friend message into the screen and logs a purchase event through Facebook's
 * AppEventsLogger. It also clears any stored referral code. The event uses the saved cart as JSON,
 * the order id, and the cart total passed in the intent. The continue, view-order and track
 * buttons clear the saved cart, navigate and finish; the refer button only opens InviteActivity.
 * The receiver registered in onCreate is unregistered in onDestroy, so the two calls must stay
 * paired.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import java.math.BigDecimal
import java.util.Currency
import kotlinx.android.synthetic.main.activity_order_confirmation.*
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.fcm.PushBroadCastReceiver
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.InviteFriendResponse
import za.co.garnero.onecart.model.serviceController.CustomerService

class OrderConfirmationActivity : BaseActivity() {
    /**
     * Created in initViews before logpostCheckoutEvent dereferences it with !!, so initViews must
     * run first.
     */
    private var appEventsLogger: AppEventsLogger? = null
    /**
     * Set in setUpBroadCast; onDestroy uses it with !!.
     */
    private var pushBroadcastReceiver: PushBroadCastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_confirmation)
        setUpBroadCast()
        initViews()
        actionListner()
        setShowBackMessage(false)
        val referralCode = PrefUtils.getReferralCode(this)
        // Only a non-blank referral code is overwritten with an empty string.
        if (referralCode.isNotBlank()) {
            PrefUtils.setReferralCode(this, "")
        }
    }

    private fun actionListner() {
        txtContinueShopping_Order.setOnClickListener {
            SharedPrefManager.setCartData(this, null)
            DashboardActivity.launchActivity(this, "dashboard")
            finish()
        }

        txtReferFriend.setOnClickListener {
            InviteActivity.launchActivity(this)
        }

        txtViewOrder_Order.setOnClickListener {
            SharedPrefManager.setCartData(this, null)
            OrderDetailsActivity.launchActivity(
                this,
                intent.getLongExtra("orderId", 0).toString(),
                true
            )
            finish()
        }

        txtTrackOrder_Order.setOnClickListener {
            SharedPrefManager.setCartData(this, null)
            DashboardActivity.launchActivity(
                this,
                "order1"
            )
            finish()
        }
    }

    private fun initViews() {
        appEventsLogger = AppEventsLogger.newLogger(this)
        inviteFriend()
        val orderId = intent.getLongExtra("orderId", 0)
        val cartBasket = SharedPrefManager.getCartData(this)
        val gSon = Gson()
        // The item count from PrefUtils becomes the event's item count; content type "product" and
        // no payment info are fixed values.
        val items = PrefUtils.getCartItem(this)


        logpostCheckoutEvent(
            gSon.toJson(cartBasket),
            orderId.toString(),
            "product",
            items,
            false
        )
    }

    fun logpostCheckoutEvent(
        contentData: String,
        contentId: String,
        contentType: String,
        numItems: Int,
        paymentInfoAvailable: Boolean,
    ) {
        // Example: the extra "149.99" becomes 149.99 and is logged as BigDecimal 149.99 in ZAR. A
        // missing extra gives a null amount, and non-numeric text throws NumberFormatException.
        val cartTotal: Double? = intent.getStringExtra("cartTotal")?.toDouble()
        val parameters = Bundle()
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems)
        parameters.putInt(AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, if (paymentInfoAvailable) 1 else 0)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "ZAR")
        appEventsLogger!!.logPurchase(
            cartTotal?.let { BigDecimal.valueOf(it) },
            Currency.getInstance("ZAR"),
            parameters
        );
    }
    /**
     * super is not called, so Back only clears the saved cart and leaves this screen open.
     */
    override fun onBackPressed() {
        SharedPrefManager.setCartData(this, null)
    }

    companion object {
        fun launchActivity(
            activity: BaseActivity?,
            orderId: Long,
            cartTotal: String,
            paymentMethod: String
        ) {
            activity?.let {
                val intent = Intent(it, OrderConfirmationActivity::class.java)
                intent.putExtra("cartTotal", cartTotal)
                intent.putExtra("paymentMethod", paymentMethod)
                intent.putExtra("orderId", orderId)
                Functions.fireIntent(it, intent, true)
                // Finishes the launching activity, so Back cannot return to it.
                it.finish()
            }
        }

    }

    private fun inviteFriend() {
        CustomerService.inviteFriend(object : CustomerService.OnInviteFriend {
            override fun onSuccess(
                response: BaseResponseServerless<InviteFriendResponse>,
                status: Int
            ) {
                closeProgress()
                when {
                    // Any 2xx fills the share text; details is dereferenced with !!, so a null
                    // details throws.
                    status in 200..299 -> {
                        shareExperienceTxt.text = response.details!!.orderSuccessMessage
                    }
                    // On 401 the session is marked invalid and the cart and address are cleared.
                    // The user is sent to sign-in tagged "order_confirmation_details", this screen
                    // finishes, then a toast shows the server or timeout message.
                    status == 401 -> {
                        PrefUtils.setSessionValid(this@OrderConfirmationActivity, false)
                        SharedPrefManager.setCartData(this@OrderConfirmationActivity, null)
                        PrefUtils.setADDRESS(this@OrderConfirmationActivity, "")
                        SignInActivity.launchActivity(
                            this@OrderConfirmationActivity,
                            "order_confirmation_details",
                            false
                        )
                        finish()
                        Functions.showToast(
                            this@OrderConfirmationActivity,
                            response.message ?: getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    }
                    else -> {
                        // Skips the toast if the activity is already closing.
                        if (!isFinishing) {
                            Functions.showToast(
                                this@OrderConfirmationActivity,
                                response.message
                                    ?: "Something went wrong, couldn't load invite " +
                                    "a friend message",
                                MDToast.TYPE_ERROR
                            )
                        }
                    }
                }
            }

            // Network failures are only logged; the share text keeps its layout default.
            override fun onError(t: Throwable) {
                if (!isFinishing) {
                    closeProgress()
                }
                Log.e("[ORDER_CONFIRMATION]", t.message ?: "")
                t.printStackTrace()
            }
        })
    }
    private fun setUpBroadCast() {
        pushBroadcastReceiver = PushBroadCastReceiver()
        val intentFilter = IntentFilter("")
        // LocalBroadcastManager delivers only in-process broadcasts that match the filter.
        LocalBroadcastManager.getInstance(this).registerReceiver(
            pushBroadcastReceiver!!, intentFilter
        )
    }

    override fun onDestroy() {
        // Relies on setUpBroadCast having run in onCreate; otherwise the !! throws.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver!!)
        super.onDestroy()
    }
}
