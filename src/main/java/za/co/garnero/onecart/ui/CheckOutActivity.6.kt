package za.co.garnero.onecart.ui

import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryDateAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.MyAccountApiReq
import za.co.garnero.onecart.model.reqPojo.UpdateSubstituteReq
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.GetWalletBalanceResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CheckoutService

class CheckOutActivity : BaseActivity() {
    enum class PaymentMethod {
        wallet, peach, walletpeach, ipay, walletipay
    }

    private lateinit var myAccountResponse: GetMyAccount_APIResponse
    var availableDates: MutableList<AvailableDateSlotResponse> = ArrayList();


    /**
     * Set elsewhere before the wallet check, since the outstanding amount is computed from it.
     */
    var cartTotal = 0.00


    /**
     * Switches the delivery section between collapsed and expanded, using the card's current
     * visibility as the state. The header text, background and icon tint all change together with
     * it.
     */
    fun toggleDeliveryDateTimeView() {
        if (findViewById<CardView>(R.id.deliveryDateTimeCard).getVisibility() == View.VISIBLE) {

            findViewById<TfTextView>(R.id.txtEditDeliveryDateTime).setText("Edit");
            findViewById<CardView>(R.id.deliveryDateTimeCard).setVisibility(View.GONE);
            findViewById<LinearLayout>(R.id.llDeliveryDateTime).setBackground(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.tab_order_unselected_rectangle
                )
            );
            findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).setVisibility(View.VISIBLE);
            findViewById<AppCompatImageView>(R.id.imgdelivery_ContactDetails).setColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.black
                )
            )
        } else {
            findViewById<TfTextView>(R.id.txtEditDeliveryDateTime)?.setText("Close");
            findViewById<CardView>(R.id.deliveryDateTimeCard)?.setVisibility(View.VISIBLE);
            findViewById<LinearLayout>(R.id.llDeliveryDateTime)?.setBackground(null);
            findViewById<TextView>(R.id.txtDeliveryDateTimeDescription)?.setVisibility(View.GONE);
            findViewById<AppCompatImageView>(R.id.imgdelivery_ContactDetails).setColorFilter(
                ContextCompat.getColor(
                    this, R.color.green
                )
            )
        }
    }

    private fun updateSubstitute(substitutionOption: String) {


        // The progress dialog is not shown once the activity is finishing, so it never appears
        // over a closing window.
        if (!isFinishing)
            showProgress()

        var req = UpdateSubstituteReq()
        req.substitute_option = substitutionOption
        // Users with a valid session who are real users update as "U". Everyone else, including an
        // expired session, is sent as "G".
        req.setType(if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) "U" else "G")

        CartService.UpdateSubstitute(
            PrefUtils.getSESSION(this), req, object : CartService.OnGetCart {
                override fun onGetCart(
                    it: BaseResponseServerless<GetCartApiResponse>, status: Int
                ) {
                    // The response is not inspected. Both callbacks only dismiss the progress
                    // dialog, so the chosen option is not echoed back into the UI.
                    closeProgress()
                }

                override fun onError() {
                    closeProgress()
                }

            })
    }

    private fun availableDateSlots() {
        CheckoutService.getAvailableDates(PrefUtils.getSESSION(this@CheckOutActivity),
            null,
            includeTomorrow = false,
            exportSlots = true,
            object : CheckoutService.OnGetAvailableDates {
                override fun onSuccess(
                    response: BaseResponseServerless<List<AvailableDateSlotResponse>>, status: Int
                ) {
                    closeProgress()
                    if (status in 200..299) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                        val sdfToDisplay = SimpleDateFormat("EEEE, dd MMM", Locale.ENGLISH)
                        val sdfToDisplay2 = SimpleDateFormat("dd MMM", Locale.ENGLISH)
                        // The list is replaced, not cleared, so each fetch starts from an empty
                        // list and only slots whose isOpen() is non-zero are kept.
                        availableDates = emptyList<AvailableDateSlotResponse>().toMutableList()
                        response.details!!.let {
                            if (it.isNotEmpty()) {
                                for (i in it.indices) {
                                    // Closed slots (isOpen() == 0) are dropped here, so the
                                    // adapter and the default date below only ever see open days.
                                    if (it[i].isOpen() != 0) {
                                        availableDates.add(it[i])
                                    }
                                }
                            }
                        }
                        for (i in availableDates.indices) {
                            // parse throws ParseException on a date not in yyyy-MM-dd form, and
                            // nothing in this loop catches it.
                            val d = sdf.parse(availableDates[i].getDate())
                            // isToday compares against the device's current local day, so a slot
                            // dated today in yyyy-MM-dd parsed at local midnight is labelled
                            // "Today"; subtracting one day's millis from the slot date tests
                            // whether the slot falls tomorrow.
                            if (DateUtils.isToday(d.time)) {
                                availableDates[i].setDisplayDate(
                                    "Today, ".plus(
                                        sdfToDisplay2.format(
                                            d
                                        )
                                    )
                                )
                            } else if (DateUtils.isToday(d.time - DateUtils.DAY_IN_MILLIS)) {
                                availableDates[i].setDisplayDate(
                                    "Tomorrow, ".plus(
                                        sdfToDisplay2.format(
                                            d
                                        )
                                    )
                                )
                            } else availableDates[i].setDisplayDate(sdfToDisplay.format(d))
                        }
                        // The first open slot becomes the default booking date. When no slot is
                        // open, bookSlotDate keeps whatever value it held before, and the parse
                        // below may fail and fall back to showing the raw string.
                        if (availableDates.size > 0) bookSlotDate = availableDates[0].date
                        var date = Date()
                        // If bookSlotDate cannot be parsed as yyyy-MM-dd, the raw value is shown
                        // instead of a formatted date, so the description is never left stale.
                        try {
                            date = sdf.parse(bookSlotDate)
                            findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                sdfToDisplay.format(date)
                        } catch (e: Exception) {
                            findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                bookSlotDate
                        }
                        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility =
                            View.VISIBLE
                        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility =
                            View.GONE
                        loadDeliveryButton(1)
                        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).adapter =
                            DeliveryDateAdapter(this@CheckOutActivity,
                                availableDates,
                                object : DeliveryDateAdapter.OnDateClick {
                                    override fun onClick(
                                        position: Int, mDate: AvailableDateSlotResponse?
                                    ) {
                                        findViewById<TfTextView>(R.id.txtDeliveryDateSLOW).setTextAppearance(
                                            application, R.style.TextUnSelected
                                        )
                                        findViewById<TfTextView>(R.id.txtDeliveryDatePDL).setTextAppearance(
                                            application, R.style.TextUnSelected
                                        )
                                        // A null date sends a click to the date row, which is
                                        // expected to collapse the picker, and returns before any
                                        // slot state changes.
                                        if (mDate != null) {
                                            bookSlotDate = mDate.getDate()

                                        } else {
                                            findViewById<LinearLayout>(R.id.llDeliveryDateTime).performClick()
                                            return;
                                        }

                                        var txtDate: String? = ""
                                        val formats = resources.getStringArray(R.array.date_formats)
                                        // Each pattern from R.array.date_formats is tried in order
                                        // and the first one that parses wins. If none match,
                                        // txtDate stays empty and the description is blanked.
                                        for (i in formats.indices) {
                                            try {
                                                date = SimpleDateFormat(
                                                    formats[i], Locale.ENGLISH
                                                ).parse(bookSlotDate)
                                                txtDate = sdfToDisplay.format(date)
                                                break
                                            } catch (ignored: ParseException) {
                                            }
                                        }
                                        findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                            txtDate
                                        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility =
                                            View.GONE
                                        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility =
                                            View.VISIBLE
                                        // After a date is picked the view switches from the date
                                        // list to the time list, so the selection is reset to the
                                        // first delivery option before time slots are fetched for
                                        // that date.
                                        deliveryTimeSelection = 1
                                        loadDeliveryButton(deliveryTimeSelection)
                                        getTimeSlot(bookSlotDate)

                                    }
                                })
                        // Time slots for the default date are loaded straight away so the time
                        // list is ready without a date tap.
                        getTimeSlot(bookSlotDate)
                    } else if (status == 401) {
                        Functions.showToast(
                            this@CheckOutActivity,
                            response.message
                                ?: this@CheckOutActivity.resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                        SignInActivity.launchActivity(
                            this@CheckOutActivity, "checkout", false
                        )
                        finish()
                    } else if (!isFinishing)
                        Functions.showToast(
                            this@CheckOutActivity,
                            response.message
                                ?: "Something went wrong, couldn't get available dates for booking",
                            MDToast.TYPE_ERROR
                        )
                }

                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[CHECKOUT_AVAIL_DATES]", t.message.orEmpty())
                    t.printStackTrace()
                }
            })
    }

    private fun checkWalletBalance() {
        val call = RetroFitService.getService().getWalletBalance(
            PrefUtils.getSESSION(this)
        )

        call.enqueue(object : Callback<BaseResponse<GetWalletBalanceResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<GetWalletBalanceResponse>>,
                response: Response<BaseResponse<GetWalletBalanceResponse>>
            ) {
                // Date slots are fetched on every wallet response, whatever its status or body, so
                // the delivery section loads even when the balance cannot be shown.
                availableDateSlots()
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        if (response.body()?.details != null && response.body()?.status == "200") {
                            // A null or zero balance hides both wallet rows. Any other balance
                            // preselects wallet payment.
                            if (response.body()?.details?.balance != null && response.body()?.details?.balance != 0.0) {
                                loadPaymentButton(PaymentMethod.wallet)
                                findViewById<LinearLayout>(R.id.llOneCartWallet_ContactDetails).visibility =
                                    View.VISIBLE
                                findViewById<TfTextView>(R.id.txtWalletBal_Checkout).text =
                                    "R${Functions.formatNumber(response.body()!!.details!!.balance)}"
                                // When the cart costs more than the wallet holds, the split
                                // options appear and the outstanding amount is the difference. For
                                // example, cartTotal 500.00 with balance 320.00 shows R180.00
                                // still to pay and switches to walletpeach.
                                if (cartTotal > response.body()!!.details!!.balance) {
                                    findViewById<LinearLayout>(R.id.llOutStanding).visibility =
                                        View.VISIBLE
                                    findViewById<TfTextView>(R.id.txtPayWalletPeach).visibility =
                                        View.VISIBLE
                                    findViewById<TfTextView>(R.id.txtPayWalletOzow).visibility =
                                        View.VISIBLE
                                    loadPaymentButton(PaymentMethod.walletpeach)
                                    // walletAmount is only set on the split path. When the balance
                                    // covers the whole cart it keeps its previous value.
                                    walletAmount = response.body()!!.details!!.balance
                                    findViewById<TfTextView>(R.id.txtOutStanding_Checkout).text =
                                        "R${(Functions.formatNumber(cartTotal - response.body()!!.details!!.balance))}"
                                } else {
                                    findViewById<LinearLayout>(R.id.llOutStanding).visibility =
                                        View.GONE
                                    findViewById<TfTextView>(R.id.txtPayWalletPeach).visibility =
                                        View.GONE
                                    findViewById<TfTextView>(R.id.txtPayWalletOzow).visibility =
                                        View.GONE
                                }
                            } else {
                                findViewById<LinearLayout>(R.id.llOneCartWalletDetails).visibility =
                                    View.GONE
                                findViewById<LinearLayout>(R.id.llOneCartWallet_ContactDetails).visibility =
                                    View.GONE
                            }

                        } else if (response.body()?.status.equals("201")) {
                            // "201" means the session has expired
                            Functions.showToast(
                                this@CheckOutActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )

                            PrefUtils.setSessionValid(this@CheckOutActivity, false)
                            SharedPrefManager.setCartData(
                                this@CheckOutActivity, null
                            )
                            PrefUtils.setADDRESS(this@CheckOutActivity, "")
                            SignInActivity.launchActivity(
                                this@CheckOutActivity, "checkout", false
                            )
                            finish()
                        }
                    } else {
                        if (!isFinishing)
                            Functions.openAlertDialog(this@CheckOutActivity)
                    }
                }
            }

            // Network failure here hides the progress but never calls availableDateSlots, so the
            // delivery dates stay unloaded.
            override fun onFailure(call: Call<BaseResponse<GetWalletBalanceResponse>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()

                Log.e(
                    "[WALLET_BALANCE]", "Failed to get wallet balance: ${t.message.orEmpty()}"
                )
            }

        })
    }

    /**
     * The progress dialog shown here is closed by responseCallMyAccount on success or failure.
     */
    private fun MyAccountApi() {
        showProgress()
        val req = MyAccountApiReq()
        req.deviceName = Functions.getDeviceName()
        req.deviceOS = Functions.getDeviceOS()
        req.deviceToken = PrefUtils.getFCMToken(this)
        req.appVersion = Functions.getAppVersion()

        val call = RetroFitService.getService().getMyAccountAPI(PrefUtils.getSESSION(this), req)

        call.enqueue(responseCallMyAccount)


    }

    val responseCallMyAccount: Callback<BaseResponse<GetMyAccount_APIResponse>> =
        object : Callback<BaseResponse<GetMyAccount_APIResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<GetMyAccount_APIResponse>>,
                response: Response<BaseResponse<GetMyAccount_APIResponse>>
            ) {
                closeProgress()
                if (response.body() != null) {
                    // The status is compared ignoring case. Only "200" fills myAccountResponse, so
                    // reading that lateinit field before a successful reply throws.
                    if (response.body()!!.status.equals("200", true)) {
                        myAccountResponse = response.body()!!.details!!
                    } else if (response.body()!!.status.equals(
                            "201", true
                        )
                    ) {
                        // "201" is treated as an expired session, the same as in the wallet check.
                        sessionTimedOut()
                    }
                }
            }

            override fun onFailure(
                call: Call<BaseResponse<GetMyAccount_APIResponse>>, t: Throwable
            ) {
                closeProgress()
            }
        }
}
