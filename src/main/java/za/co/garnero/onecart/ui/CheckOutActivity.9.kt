package za.co.garnero.onecart.ui

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.oppwa.mobile.connect.exception.PaymentError

import java.math.BigDecimal
import java.util.Currency

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.NotifyReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse

class CheckOutActivity : BaseActivity() {

    var cartTotal: Double = 0.0
    private var appEventsLogger: AppEventsLogger? = null

    private var paymentMethod: PaymentMethod = PaymentMethod.peach

    var getAddressesTypeList: MutableList<GetAddressesTypeResponse> = ArrayList()
    private var leaveAtMyDoorDelivery: String = ""
    private var notifyReq: NotifyReq = NotifyReq()

    private var couponName: String = ""
    private var couponDiscount: Double = 0.0
    private var deliveryFeeTotal: Double = 0.0
    private var serviceFeeTotal: Double = 0.0
    private var tippedAmount: Int = 0

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("[RECEIVED_DATA]", "$requestCode :: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the Peach Payments checkout screen
        if (requestCode == 242) {
            when (resultCode) {
                        // Result 100 only starts server-side confirmation. The order counts as
                        // placed only after makePeachNotify answers "200", and notifyReq goes to
                        // the server as it stands at this point.
                        100 -> {
                            val service = RetroFitService.service
                            val session: String = PrefUtils.getSESSION(this@CheckOutActivity)
                            service.makePeachNotify(session, notifyReq).enqueue(object : Callback<BaseResponse<Any>> {
                                override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable?) {
                                    Log.e("[MAKE_PEACH_NOTIFY]", "FAILED: ${t?.message} ${t?.cause}")

                                    val mssg = resources.getString(R.string.network_error)
                                    Functions.showToast(
                                        this@CheckOutActivity,
                                        mssg,
                                        MDToast.TYPE_ERROR,
                                        MDToast.LENGTH_LONG
                                    )
                                }

                                override fun onResponse(
                                    call: Call<BaseResponse<Any>>,
                                    response: Response<BaseResponse<Any>>
                                ) {
                                    val peachNotifyResponse = response.body()
                                    when {
                                        // Status "200" alone marks success. A null body, which
                                        // happens when the HTTP call returns an error code, fails
                                        // this and the "201" check and lands in the else branch
                                        // with the generic message.
                                        peachNotifyResponse?.status == "200" -> {

                                            logpostCheckoutEvent(
                                                Gson().toJson(SharedPrefManager.getCartData(this@CheckOutActivity)),
                                                orderId.toString(),
                                                "product",
                                                PrefUtils.getCartItem(this@CheckOutActivity),
                                                false
                                            )
                                            // Both analytics calls run before the confirmation
                                            // screen opens, so they fire once per successful
                                            // notify and never when the backend reports an error.
                                            sendPurchaseAnalytic(orderId, cartTotal)

                                            OrderConfirmationActivity.launchActivity(
                                                this@CheckOutActivity,
                                                orderId,
                                                cartTotal.toString(),
                                                paymentMethod.toString()
                                            )

                                        }
                                        // "201" is treated as an expired session. The session
                                        // flag, cached cart and saved address are cleared before
                                        // sign-in is launched, so the sign-in screen starts from
                                        // an empty state.
                                        response.body()?.status == "201" -> {

                                            val mssg =
                                                this@CheckOutActivity.getString(R.string.session_time_out)
                                            Functions.showToast(
                                                this@CheckOutActivity,
                                                mssg,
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
                                            PrefUtils.setADDRESS(
                                                this@CheckOutActivity,
                                                ""
                                            )
                                            // "checkout" tells sign-in where the user came from.
                                            // This activity finishes right after, so a fresh
                                            // checkout has to be started once the user signs in
                                            // again.
                                            SignInActivity.launchActivity(
                                                this@CheckOutActivity,
                                                "checkout",
                                                false
                                            )
                                            finish()
                                        }
                                        else -> {

                                            val mssg =
                                                response.body()?.message ?: "An unexpected error occurred"
                                            Functions.showToast(
                                                this@CheckOutActivity ,
                                                mssg,
                                                MDToast.TYPE_ERROR
                                            )
                                        }
                                    }
                                }
                            })
                        }
                        // 101 is the shopper closing the payment screen. Only a toast is shown and
                        // nothing is sent to the server.
                        101 -> {
                            val mssg = getString(R.string.shopper_cancel)
                            Functions.showToast(
                                this@CheckOutActivity ,
                                mssg,
                                MDToast.TYPE_ERROR
                            )

                        }
                        102 -> {
                            // The error is read from the result extra under this key. If data or
                            // the extra is missing, error is null and the toast shows the text
                            // "null".
                            val error = data?.getParcelableExtra<PaymentError>("com.oppwa.mobile.connect.checkout.dialog.CHECKOUT_RESULT_ERROR")
                            Log.e("[PEACH_PAYMENT]", "ERROR: ${error?.errorInfo} :: ${error?.errorMessage} :: ${error?.errorCode}")

                            Functions.showToast(
                                this@CheckOutActivity,
                                error.toString(),
                                MDToast.TYPE_ERROR
                            )
                        }
                    }
        }

    }


    private fun getAddressType(pos: Int) {
        if (Functions.isConnected(this)) {

            val call = RetroFitService.service.getAddressesType()

            call.enqueue(object : Callback<Any?> {
                override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                    if (response.body() != null) {
                            if ((response.body() as BaseResponse<*>?)!!.status != null) {
                                // Success needs status "200" and a non-empty details list. A "200"
                                // with empty details falls to the final else and shows the server
                                // message as an error.
                                if ((response.body() as BaseResponse<*>?)?.status.equals("200") && (response.body() as BaseResponse<*>?)?.details != null && ((response.body() as BaseResponse<*>?)!!.details as List<*>).isNotEmpty()) {

                                        // This is an unchecked cast. If an element of details is
                                        // not a GetAddressesTypeResponse, the failure shows up
                                        // later where the element is used.
                                        getAddressesTypeList = (response.body() as BaseResponse<*>).details as MutableList<GetAddressesTypeResponse>

                                        // The first render uses the customer's saved address type,
                                        // not a value picked in the list. The list highlight comes
                                        // from pos.
                                        addressType = customerAdd.addressType

                                        // "Home" needs no building details, so that row is hidden.
                                        // Any other type shows the row with a label like "Office
                                        // Details *" for type "Office". The click handler below
                                        // repeats this rule so a new pick updates the row the same
                                        // way.
                                        if (addressType.equals("Home")) {
                                            findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.GONE
                                        } else {
                                            findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.VISIBLE
                                            findViewById<TfTextView>(R.id.txtBuldingType).text = addressType + " Details *"
                                        }

                                        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
                                            GetAddressesTypeEditAdapter(this@CheckOutActivity, getAddressesTypeList, pos,
                                                // Keeps the building details row in step with the chosen address type
                                                GetAddressesTypeEditAdapter.OnItemClick { type ->
                                                    addressType = type
                                                    if (addressType.equals("Home")) {
                                                        findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.GONE
                                                    } else {
                                                        findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.VISIBLE
                                                        findViewById<TfTextView>(R.id.txtBuldingType).text = addressType + " Details *"
                                                    }
                                                })


                                    } else if ((response.body() as BaseResponse<*>?)?.status.equals("201")) {
                                        // The expired-session path here clears state and finishes
                                        // before the toast. Functions.showToast gets the finishing
                                        // activity as its context.
                                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                        SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                                        finish()
                                        val mssg = this@CheckOutActivity.getString(R.string.session_time_out)
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            mssg,
                                            MDToast.TYPE_ERROR
                                        )
                                    }else{
                                        Functions.showToast(
                                            this@CheckOutActivity,
                                            (response.body() as BaseResponse<*>?)!!.message,
                                            MDToast.TYPE_ERROR
                                        )
                                    }
                            } else {
                                // A null status gets a generic alert. It is skipped while the
                                // activity is finishing so no dialog is shown on a closing window.
                                if (!isFinishing) {
                                    Functions.openAlertDialog(this@CheckOutActivity)
                                }
                            }
                    } else {
                        val mssg = getString(R.string.something_went_wrong)
                        Functions.showToast(this@CheckOutActivity, mssg, MDToast.TYPE_ERROR)
                    }
                }

                // A network failure is only logged. The user gets no message and the address type
                // list stays as it was.
                override fun onFailure(call: Call<Any?>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("getAddressesType", "$t")
                }
            })
        } else {
            // With no connection no request is made and the current list is kept.
            val mssg = getString(R.string.internet_connection)
            Functions.showToast(this, mssg, MDToast.TYPE_INFO)
        }
    }


    /**
     * This logs the purchase with the cart total as the value. contentId and numItems come from
     * the caller and are not checked here.
     */
    fun logpostCheckoutEvent(
        contentData: String,
        contentId: String,
        contentType: String,
        numItems: Int,
        paymentInfoAvailable: Boolean
    ) {
        // BigDecimal.valueOf goes through the Double's string form, so 149.99 is logged as 149.99
        // and not as its exact binary value.
        val totalBD = cartTotal
        val parameters = Bundle()
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems)
        parameters.putInt(
            AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, if (paymentInfoAvailable) 1 else 0
        )
        // The currency is fixed to ZAR both as a parameter and as the purchase currency.
        // Currency.getInstance needs a valid ISO 4217 code, which ZAR is.
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "ZAR")
        // appEventsLogger must be set before a purchase is logged, otherwise the !! throws.
        appEventsLogger!!.logPurchase(BigDecimal.valueOf(totalBD), Currency.getInstance("ZAR"), parameters)
    }

    private fun sendPurchaseAnalytic(orderId: Long, subtotal: Double) {

        SegmentAnalytics.checkOutCompleted(
            this,
            orderId.toString(),
            subtotal,
            couponName,
            couponDiscount,
            deliveryFeeTotal,
            serviceFeeTotal
        )

        // A tip event is sent only for a non-zero tip, so an order without a tip records no tip
        // event.
        if (tippedAmount != 0) {
            SegmentAnalytics.userTipped(this, tippedAmount)
        }
    }

    override fun onRestart() {
        super.onRestart()
        // The loyalty card list is redrawn on return in case it changed while this screen was
        // stopped. The ?. skips this when the list has no adapter yet.
        findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).adapter?.notifyDataSetChanged()
    }

    /**
     * These lowercase constant names are passed on through toString to the confirmation screen, so
     * renaming one changes the string it receives.
     */
    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    companion object {

        /**
         * This builds the dialog but does not show it, so the caller must call show(). The dialog
         * can be cancelled by back or an outside tap, as well as by its button.
         */
        fun apiCallErrorDialog(msg: String, context: Context, activity: Activity): Dialog {

            val builder: AlertDialog.Builder =
                AlertDialog.Builder(context)
            // This first Dialog is replaced by builder.create() below. The dismiss listener works
            // on the final value because the lambda reads the var when it runs.
            var alert_dialog_buy_now = Dialog(context)
            val factory: LayoutInflater = activity.layoutInflater
            // Inflating with a null parent drops the root's layout params. The builder's view
            // container applies its own.
            val view: View = factory.inflate(R.layout.checkout_error_dialog, null)

            val dialog_title_ll = view.findViewById<TextView>(R.id.text_checkout_error_dialog)

            dialog_title_ll.text = msg

            builder.setCancelable(true)
            builder.setView(view)

            alert_dialog_buy_now = builder.create()

            val button_checkout_error_dialog =
                view.findViewById<ConstraintLayout>(R.id.button_checkout_error_dialog)

            button_checkout_error_dialog.setOnClickListener { alert_dialog_buy_now.dismiss() }

            return alert_dialog_buy_now

        }


        fun launchActivity(
            activity: BaseActivity?,
            cartTotal: Double,
            shoppingListName: String,
            leaveAtMyDoorDelivery: String,
            coupon: String,
            discount: Double,

            deliveryFeeTotal: Double,
            serviceFeeTotal: Double
        ) {
            // A null activity does nothing, so no screen opens and there is no error.
            activity?.let {
                val intent = Intent(activity, CheckOutActivity::class.java)
                // The extra keys must match the names this activity reads them by.
                // "LEAVE_AT_MY_DOOR_DELIVERY" is uppercase while the rest are camelCase.
                intent.putExtra("cartTotal", cartTotal)
                intent.putExtra("shoppingListName", shoppingListName)
                intent.putExtra("LEAVE_AT_MY_DOOR_DELIVERY", leaveAtMyDoorDelivery)

                intent.putExtra("coupon", coupon)
                intent.putExtra("discount", discount)
                intent.putExtra("deliveryFeeTotal", deliveryFeeTotal)
                intent.putExtra("serviceFeeTotal", serviceFeeTotal)

                Functions.fireIntent(activity, intent, true)

            }

        }
    }
}
