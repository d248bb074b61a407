package za.co.garnero.onecart.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.checkout.meta.CheckoutStorePaymentDetailsMode
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.AppConstants
import za.co.garnero.onecart.helper.CheckoutBroadcastReceiver
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.CreateOrderRequestServerless
import za.co.garnero.onecart.model.reqPojo.OrderToWishlistReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.PeachBaseResponse
import za.co.garnero.onecart.model.responseModels.PeachResponse
import za.co.garnero.onecart.model.serviceController.OrdersService

class CheckOutActivity : BaseActivity() {
    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    private var orderId: Long = 0L
    private var timeSlot : Long = 0
    private var substituteFragment: SubstituteRefundFragment? = null
    private var charityAmount = 0.0
    private var charityID: Int = 0

    private fun saveShoppingListList() {
        val shoppingListName = intent.getStringExtra("shoppingListName")
        if (shoppingListName != null) {
            val orderToWishlistReq = OrderToWishlistReq(getOrderId(), shoppingListName)

            RetroFitService.service.getOrderToWishlistFront(
                PrefUtils.getSESSION(this),
                orderToWishlistReq
            )
                .enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
                        // Status values arrive as strings. "200" needs no action, "201" is treated
                        // as an expired session, and a body with no status is shown as a
                        // connection reset. A null body falls through silently.
                        if (response.body() != null && response.body()!!.status != null && response.body()!!.status == "200") {
                            // Shopping list saved, nothing else to do
                        } else if (response.body() != null && response.body()!!.status != null && response.body()!!.status == "201") {
                            Functions.showToast(
                                this@CheckOutActivity,
                                resources.getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@CheckOutActivity, false)
                            SharedPrefManager.setCartData(this@CheckOutActivity, null)
                            PrefUtils.setADDRESS(this@CheckOutActivity, "")
                            SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                            finish()
                        } else if (response.body() != null && response.body()!!.status == null) {
                            // The alert is skipped while finishing, because opening a dialog then
                            // would fail.
                            if (!this@CheckOutActivity.isFinishing) {
                                Functions.openAlertDialog(this@CheckOutActivity)
                            }
                            Log.e("ECONNRESET", "ECONNRESET")
                        }
                    }

                    // A failure here is only logged; the order is already created, so checkout
                    // goes on without the shopping list.
                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        t.printStackTrace()
                        Log.e("getOrderToWishlistFront", "" + t)
                    }
                })

        }
    }

    private fun initPeachSDK(it: PeachBaseResponse<PeachResponse>) {
        // The checkout id returned by the server is the only value that ties this SDK session to
        // the order, so it is logged for tracing.
        Log.e("[CHECKOUT_ID]", "CheckoutID: ${it.getDetails().id}");
        val checkoutSettings = CheckoutSettings(
            it.getDetails().id,
            Functions.getPaymentBrands(),
            AppConstants.PEACH_PROVIDER_MODE
        )
            .setShopperResultUrl(
                "${getString(R.string.callback)}://callback"
            )
            .setStorePaymentDetailsMode(CheckoutStorePaymentDetailsMode.ALWAYS)
            .setTotalAmountRequired(true)

        /* Set componentName if you want to receive callbacks from the checkout */
        val componentName =   ComponentName(
            packageName,
            CheckoutBroadcastReceiver::class.java.name
        )

        /* Set up the Intent and start the checkout activity */
        val intent = checkoutSettings.createCheckoutActivityIntent(this, componentName)
        // The order id travels with the checkout intent as a string, so anything reading it from
        // the result or the broadcast has to parse it back.
        intent.putExtra("orderId",orderId.toString())
        // The request code 242 is what the result handler has to match to recognise a return from
        // the card checkout screen.
        startActivityForResult(intent, 242)
    }

    private var bookSlotDate: String = ""
    private var tippedAmount: Int = 0
    private var paymentMethod: PaymentMethod = PaymentMethod.peach
    /**
     * Every option is first reset to unselected (green text, transparent background, details
     * hidden) so that exactly one option is highlighted after each call. The two combined wallet
     * methods also highlight the wallet option and show the wallet details.
     */
    private fun loadPaymentButton(paymentMethod: PaymentMethod) {

        findViewById<LinearLayout>(R.id.llOneCartWalletDetails).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llEFTWithOzowDetails).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llCardDetails).visibility = View.GONE
        findViewById<LinearLayout>(R.id.llWakandaPayDetails).visibility = View.GONE
        findViewById<TfTextView>(R.id.txtEFTwithOzow_ContactDetails).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtEFTwithOzow_ContactDetails).setBackgroundResource(R.drawable.transparent_rectangle)
        findViewById<TfTextView>(R.id.txtCreditDebitCard_ContactDetails).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtCreditDebitCard_ContactDetails).setBackgroundResource(R.drawable.transparent_rectangle)
        findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setBackgroundResource(R.drawable.transparent_rectangle)
        findViewById<TfTextView>(R.id.txtWakandaPay_ContactDetails).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtWakandaPay_ContactDetails).setBackgroundResource(R.drawable.transparent_rectangle)
        findViewById<TfTextView>(R.id.txtPayWalletPeach).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtPayWalletPeach).setBackgroundResource(R.drawable.transparent_rectangle)
        findViewById<TfTextView>(R.id.txtPayWalletOzow).setTextColor(resources.getColor(R.color.green))
        findViewById<TfTextView>(R.id.txtPayWalletOzow).setBackgroundResource(R.drawable.transparent_rectangle)
        // The chosen method is stored before the when block, so createOrder later sends this
        // method even for ipay, where a warning dialog is shown as well.
        this.paymentMethod = paymentMethod
        when (paymentMethod) {
            PaymentMethod.peach -> {
                findViewById<TfTextView>(R.id.txtCreditDebitCard_ContactDetails).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtCreditDebitCard_ContactDetails).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<LinearLayout>(R.id.llCardDetails).visibility = View.VISIBLE
            }
            PaymentMethod.ipay -> {
                findViewById<TfTextView>(R.id.txtEFTwithOzow_ContactDetails).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtEFTwithOzow_ContactDetails).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<LinearLayout>(R.id.llEFTWithOzowDetails).visibility = View.VISIBLE
                /*Alert*/
                val view = LayoutInflater.from(this).inflate(R.layout.dialog_ozow_warning, null)
                val dialog = AlertDialog.Builder(this).create()
                dialog.setCanceledOnTouchOutside(true)
                view.findViewById<TfTextView>(R.id.btnOk).setOnClickListener {
                    dialog.dismiss()
                }
                dialog.setView(view)
                dialog.show()
            }
            PaymentMethod.wallet -> {
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<LinearLayout>(R.id.llOneCartWalletDetails).visibility = View.VISIBLE
            }
            PaymentMethod.walletpeach -> {
                findViewById<TfTextView>(R.id.txtPayWalletPeach).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtPayWalletPeach).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<LinearLayout>(R.id.llOneCartWalletDetails).visibility = View.VISIBLE
            }
            PaymentMethod.walletipay -> {
                findViewById<TfTextView>(R.id.txtPayWalletOzow).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtPayWalletOzow).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.txtOneCartWallet_ContactDetails).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<LinearLayout>(R.id.llOneCartWalletDetails).visibility = View.VISIBLE
            }
        }
    }

    /**
     * Position 1 means the date list is active and position 2 means the time list is active. Each
     * branch only sets up the click listener on the other tab, which then does the actual switch.
     */
    internal fun loadDeliveryButton(position: Int) {
        when (position) {
            1 -> {
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.green))
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)
                findViewById<LinearLayout>(R.id.llDeliveryTime).setOnClickListener {
                    // The time list can only be opened once a date is chosen; until then an empty
                    // bookSlotDate shows a hint instead.
                    if (bookSlotDate == "") {
                        Functions.showToast(this, getString(R.string.select_date_first), MDToast.TYPE_INFO)
                    } else {
                        findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.white))
                        findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                        findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.green))
                        findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)
                        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.GONE
                    }
                }
            }
            2 -> {
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.green))
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)
                findViewById<LinearLayout>(R.id.llDeliveryDate).setOnClickListener {
                    findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.white))
                    findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                    findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.green))
                    findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)
                    findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.VISIBLE
                    findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE
                }
            }
        }
    }

    /**
     * The progress view is skipped while the activity is finishing, because a dialog cannot be
     * attached to a window that is going away.
     */
    internal fun createOrder() {
        if (!isFinishing)
            showProgress()

        val createOrderRequest = CreateOrderRequestServerless().apply {
            setHasChat(true)
            setAllowExpensiveSubs(true)
            setTimeslot(this@CheckOutActivity.timeSlot)
            setDeliveryInstruction(findViewById<TfEditText>(R.id.edtDeliveryinstructions).text.toString().trim())
            // Precedence makes this `getRefundOption() ?: (1 > 0)`, so with no substitute fragment
            // the refund goes to the wallet; otherwise the fragment's own value is passed straight
            // through.
            setRefundToWallet(substituteFragment?.getRefundOption()?:1 >0)
            this.setCharityAmount(this@CheckOutActivity.charityAmount)
            setCharityID(this@CheckOutActivity.charityID)
            setTip( this@CheckOutActivity.tippedAmount)
            // The flags set here are sent as fixed values for every order; only the timeslot,
            // instructions, refund choice, charity and tip come from the screen.
            setDynamicDeliveries(true)
        }
        OrdersService.createOrder(applicationContext, PrefUtils.getSESSION(this), createOrderRequest,object  : OrdersService.OnCreateOrder{
            override fun onCreateOrder(it: BaseResponseServerless<CreateOrderResponse>, status: Int) {
                closeProgress()
                when (status) {
                    in 200..299 -> {
                        // The order id must be stored before the payment request is filled, since
                        // orderID is read back through getOrderId(); the `!!` throws if a 2xx
                        // response carries no details.
                        setOrderId(it.getDetails()!!.orderID)
                        getPaymentReq().orderID = getOrderId().toString()
                        getPaymentReq().order_amount = it.getDetails()!!.getNetAmount()
                        getPaymentReq().paymentType = paymentMethod.toString()
                        // The shopping list is saved only after the order exists, because
                        // OrderToWishlistReq is built from getOrderId(), which is still 0 before
                        // this point.
                        saveShoppingListList()
                        // Payment starts from the method chosen in loadPaymentButton, the same
                        // value written into paymentType just above.
                        clickListner(paymentMethod)
                    }
                    // A 401 ends the session: the session is marked invalid, the cart and saved
                    // address are cleared, and sign-in opens with "checkout" as its source. The
                    // same sequence runs in saveShoppingListList on a "201" status.
                    401 -> {
                        Functions.showToast(this@CheckOutActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        /*Expire session*/
                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                        SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                        finish()
                    }
                    // A 426 means the app version is no longer accepted. The dialog cannot be
                    // cancelled or dismissed by tapping outside it, so the only way out is the
                    // store redirect.
                    426 -> {
                        var listener: DialogInterface.OnClickListener? = null
                        listener = DialogInterface.OnClickListener { dialog, which ->
                            dialog.dismiss()
                            Functions.redirectToPlayStore(this@CheckOutActivity)
                        }
                        val builder = AlertDialog.Builder(this@CheckOutActivity)
                        builder.setMessage(it.message).setCancelable(false)
                            .setPositiveButton("UPDATE", listener)
                        val alertDialog = builder.create()
                        alertDialog.setCanceledOnTouchOutside(false)
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                    else -> {
                        // Other statuses show the server message if there is one and a fixed text
                        // if not, skipped while the activity is finishing.
                        if (!this@CheckOutActivity.isFinishing) {
                            Functions.showToast(this@CheckOutActivity, it.message ?: "Something went wrong, couldn't place your order", MDToast.TYPE_ERROR)
                        }
                    }
                }
            }
            // On a transport failure only the progress view is closed and the error logged; no
            // message is shown to the shopper.
            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[CREATE_ORDER_+_ORDER]", t.message?:"")
                t.printStackTrace()
            }
        })
    }
}
