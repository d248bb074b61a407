package za.co.garnero.onecart.ui

import android.app.Activity
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.oppwa.mobile.connect.checkout.meta.CheckoutSettings
import com.oppwa.mobile.connect.checkout.meta.CheckoutStorePaymentDetailsMode
import com.oppwa.mobile.connect.exception.PaymentError
import java.math.BigDecimal
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tookan.tookantrack.utils.TProgressDialog
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryDateAdapter
import za.co.garnero.onecart.adapter.DeliveryTimeAdapter
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.adapter.MyLoyaltyCardAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.ContactDetailsFragment
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.AppConstants
import za.co.garnero.onecart.helper.CheckoutBroadcastReceiver
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.BookSlotReq
import za.co.garnero.onecart.model.reqPojo.CreateOrderRequestServerless
import za.co.garnero.onecart.model.reqPojo.MyAccountApiReq
import za.co.garnero.onecart.model.reqPojo.NotifyReq
import za.co.garnero.onecart.model.reqPojo.OrderToWishlistReq
import za.co.garnero.onecart.model.reqPojo.PaymentReq
import za.co.garnero.onecart.model.reqPojo.UpdateProfileRequest
import za.co.garnero.onecart.model.reqPojo.UpdateSubstituteReq
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.ContactDetail
import za.co.garnero.onecart.model.responseModels.CreateOrderResponse
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.GetWalletBalanceResponse
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.model.responseModels.OzowResponse
import za.co.garnero.onecart.model.responseModels.PeachBaseResponse
import za.co.garnero.onecart.model.responseModels.PeachResponse
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.responseModels.sanity.SanityAmountResponseModel
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel
import za.co.garnero.onecart.model.responseModels.sanity.SanityResultResponseModel
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CheckoutService
import za.co.garnero.onecart.model.serviceController.CustomerService
import za.co.garnero.onecart.model.serviceController.OrdersService
import za.co.garnero.onecart.model.serviceController.PaymentService
import za.co.garnero.onecart.ui.dynamicCharity.CharityAmountAdapter

class CheckOutActivity : BaseActivity() {

    /**
     * Holds the slots for the date last passed to getTimeSlot and is replaced wholesale on each
     * non-empty reply. DeliveryTimeClick reads entries by adapter position, so the list must stay
     * the one the current DeliveryTimeAdapter was built from. An empty reply leaves the previous
     * list in place.
     */
    var timeSlotResponseList: MutableList<TimeSlotResponse> = ArrayList()
    /**
     * Rebuilt on each successful availableDateSlots reply. It keeps only the dates whose isOpen is
     * not 0, and each gets a displayDate label. DeliveryDateClick reads it by adapter position, so
     * its order matches the date list on screen.
     */
    var availableDates: MutableList<AvailableDateSlotResponse> = ArrayList()
    /**
     * Stays 0 until createOrder gets a 2xx reply and copies the server's orderID here. The payment
     * request, notifyReq, the shopping-list save, both analytics calls and the confirmation screen
     * all read it afterwards, so any of them run earlier would carry 0.
     */
    private var orderId: Long = 0
    /**
     * Timestamp of the chosen delivery slot, sent as timeslot in the order request. getTimeSlot
     * sets it to the first slot returned and DeliveryTimeClick replaces it on a tap. It stays 0
     * when no slot has loaded.
     */
    private var timeSlot: Long = 0

    /**
     * Replaced by the account's contact_detail when the account reply has one. Its fname, sname
     * and phone also build the one-line contact summary.
     */
    var customerDetail = ContactDetail()
    /**
     * Holds the address flagged isDefault "1" in the account reply. The loop keeps scanning after
     * a match, so with two defaults the later one wins. initViews passes its addressTypeID to the
     * first address-type adapter before the account reply arrives, so that adapter sees the
     * default-constructed value.
     */
    var customerAdd = CustomerAddresses()

    /**
     * Starts empty, so the first address-type adapter built in initViews has no items.
     * getAddressType replaces it with the server's list on a "200" reply that is not empty.
     */
    var getAddressesTypeList = mutableListOf<GetAddressesTypeResponse>()

    /**
     * The cart total from the intent extra "cartTotal". Every displayed total, the wallet
     * comparison, the logged purchase value and the amount passed to the confirmation screen start
     * from it. Tip and donation are kept in their own fields and are added only for display and
     * for the order request.
     */
    private var cartTotal = 0.0
    /**
     * Read from the intent together with serviceFeeTotal below. Both are passed only to the
     * checkout-completed analytics event and take no part in any total shown here.
     */
    private var deliveryFeeTotal = 0.0
    private var serviceFeeTotal = 0.0

    /**
     * The wallet balance, stored only when it is positive and smaller than cartTotal. When the
     * wallet covers the whole cart it stays 0.0, so updateTotalsUI then shows an outstanding
     * amount equal to the full total.
     */
    private var walletAmount = 0.0
    /**
     * Tip in whole rands, an Int unlike the other amounts. The preset buttons, the own-amount
     * field and the tip step in onContinueClicked all write it. updateTotalsUI adds it to both
     * totals and createOrder sends it as tip.
     */
    private var tippedAmount = 0
    /**
     * The chosen donation, 0.0 for none. It is added to the displayed totals and sent as
     * charityAmount in the order. The "no donation" choice and the OK button of the charity
     * load-failure dialog reset it.
     */
    private var charityAmount = 0.0

    /**
     * Coupon name and discount come from the intent and are used only in the checkout-completed
     * analytics event.
     */
    private var couponDiscount = 0.0
    private var couponName = ""

    /**
     * Date string of the chosen delivery day, as supplied by the date list. An empty value means
     * no day is chosen yet, which stops onContinueClicked and onDeliveryTimeClicked with a toast;
     * getTimeSlot also formats it as the header date.
     */
    private var bookSlotDate = ""
    /**
     * The chosen slot's timestamp as text. onContinueClicked refuses to continue while it is
     * empty. Every place that sets it also sets timeSlot.
     */
    private var bookSlotTime = ""

    /**
     * Name of the chosen address type. Any value other than "Home" shows the building-name row,
     * which validateDeliveryAddress then requires to be filled.
     */
    private var addressType = ""
    private var pos = -1
    /**
     * Set by AddressTypeClick when the user taps an address type.
     */
    private var addressTypeID = 0

    /**
     * createOrder's success branch fills it with the order id, net amount and payment type, then
     * clickListner sends it to the chosen gateway. The same object is kept, so a second order
     * overwrites those three fields in place.
     */
    private var paymentReq = PaymentReq()

    /**
     * Loyalty cards from the last successful getLoyaltyCards reply. saveLoyalityCardData turns
     * each card into a cardID and cardNumber pair.
     */
    private var cardList: List<LoyaltyCard> = ArrayList()


    private var scannedLoyaltyCardNum = ""

    /**
     * Text from the intent that the leave-at-my-door toggle writes into the delivery instructions
     * field when switched on. It is empty when the extra is missing.
     */
    private var leaveAtMyDoorDelivery = ""
    /**
     * Receives checkoutID and orderID after a successful card payment request, before the checkout
     * SDK opens. onActivityResult sends it to makePeachNotify when the SDK returns result code
     * 100.
     */
    private var notifyReq = NotifyReq()
    /**
     * The selected payment method, peach until changed. loadPaymentButton is the only method shown
     * that assigns it. createOrder copies its name into paymentReq.paymentType, clickListner
     * branches on it, and analytics and the confirmation screen receive its name.
     */
    private var paymentMethod: PaymentMethod = PaymentMethod.peach

    private var data = ""


    /**
     * The five ways an order can be paid: wallet alone, one of two card gateways alone, or the
     * wallet balance combined with one of those gateways.
     *
     * These constant names are also the strings passed on through toString(). They must match what
     * the receiving screens expect: the confirmation screen receives them, so renaming one changes
     * the string it receives, and lookups by name elsewhere can break.
     */
    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    /**
     * Null until the charity query returns a non-empty result. Every charity view reads only
     * result.firstOrNull(), so any other entries in the reply are ignored.
     */
    private var charityDetails: SanityCharityResponseModel? = null
    /**
     * Id of the first charity, or 0 when there is none; onNoDonationClicked also resets it to 0.
     * It is sent with the order next to charityAmount.
     */
    private var charityID = 0
    /**
     * Rebuilt on every successful loyalty-card load and attached to rvLoyalityCardCheckout.
     */
    private var myLoyaltyCardAdapter: MyLoyaltyCardAdapter? = null

    /**
     * Created in initViews. The account callback and onContinueClicked dereference it with !!.
     * That works because onCreate runs initViews before MyAccountApi is called and before any
     * click listener is set.
     */
    private var contactDetailsFragment: ContactDetailsFragment? = null
    /**
     * Created in initViews with argument 1. The substitution summary, updateSubstitute and the
     * refund choice in createOrder all read from it.
     */
    private var substituteFragment: SubstituteRefundFragment? = null

    /**
     * Set when a toggle should be undone on its next tap instead of being applied. It drives the
     * "leave at my door" toggle instead of reading the radio button, so each tap flips the state
     * whatever the button currently shows.
     */
    private var shouldUncheckNextTime = false
    /**
     * Any failing check in validateDeliveryAddress sets it to true, and nothing here sets it back
     * to false. The account callback reads it right after calling validateDeliveryAddress, to
     * decide whether the address card opens for editing or stays collapsed.
     */
    private var shouldExpandAddressView = false

    /**
     * @property appEventsLogger instance of facebook app events logger
     */
    private var appEventsLogger: AppEventsLogger? = null

    private lateinit var myAccountResponse: GetMyAccount_APIResponse

    // Fills the contact details and the default delivery address from the account response
    private val responseCallMyAccount: Callback<BaseResponse<GetMyAccount_APIResponse>> =
        object : Callback<BaseResponse<GetMyAccount_APIResponse>> {
            // Runs on the main thread once the account request returns. A null body, which
            // Retrofit gives for non-2xx HTTP codes, only closes the progress indicator. Otherwise
            // the body's status string picks the branch.
            override fun onResponse(
                call: Call<BaseResponse<GetMyAccount_APIResponse>>,
                response: Response<BaseResponse<GetMyAccount_APIResponse>>
            ) {
                // Closes the indicator shown by MyAccountApi before any branch runs, so it is
                // hidden even when the body is null.
                closeProgress()
                if (response.body() != null) {
                    if (response.body()?.status != null && response.body()?.status == "200") {

                        if (response.body()!!.details != null) {
                            // Only "200" fills myAccountResponse, so reading that lateinit field
                            // before a successful reply throws.
                            myAccountResponse = response.body()!!.details!!

                            // Starts the load chain: the wallet reply calls availableDateSlots,
                            // and that reply calls getTimeSlot for the first open date. Unless the
                            // user opens the date tab, dates and slots load only after the account
                            // returns "200" with details.
                            checkWalletBalance()

                            if (response.body()!!.details!!.contact_detail != null) {
                                customerDetail = response.body()!!.details!!.contact_detail!!
                                // Fills the fragment's fields from the account so the user does
                                // not retype them. The next check decides whether the contact card
                                // can stay closed.
                                contactDetailsFragment!!.setName(customerDetail.fname)
                                contactDetailsFragment!!.setSurname(customerDetail.sname)
                                contactDetailsFragment!!.setMobileNumber(customerDetail.phone)
                                contactDetailsFragment!!.setAlternativeNumber(customerDetail.altPhone)

                                // When the fragment judges the filled data valid, the contact card
                                // is hidden and a one-line summary in the form "first surname,
                                // phone" replaces it. Otherwise the summary is hidden and the card
                                // keeps its layout state.
                                if (contactDetailsFragment!!.isDataValid()) {
                                    findViewById<CardView>(R.id.contactDetailsCard)
                                        .setVisibility(View.GONE)
                                    findViewById<TextView>(R.id.txtContactDetailsDescription)
                                        .setVisibility(View.VISIBLE)
                                    findViewById<TextView>(R.id.txtContactDetailsDescription)
                                        .setText(
                                            customerDetail.fname + " " + customerDetail.sname + ", " + customerDetail.phone
                                        )
                                } else {
                                    findViewById<TextView>(R.id.txtContactDetailsDescription)
                                        .setVisibility(View.GONE)
                                }
                            }

                            // A missing or empty address list clears all six address fields
                            // instead and leaves them editable as laid out.
                            if (response.body()?.details?.customerAddresses != null && !response.body()!!.details!!.customerAddresses
                                    .isEmpty()
                            ) {
                                // Only entries flagged isDefault "1" fill the form. An account
                                // with no such entry leaves the fields as they were.
                                for (i in 0 until response.body()!!.details!!.customerAddresses
                                    .size) {
                                    if (response.body()!!.details!!.customerAddresses[i].isDefault == "1") {
                                        customerAdd =
                                            response.body()!!.details!!.customerAddresses[i]
                                        findViewById<TfEditText>(R.id.edtAddress)
                                            .setText(customerAdd.address1)
                                        findViewById<TfEditText>(R.id.edtBuildingType)
                                            .setText(customerAdd.address2)
                                        findViewById<TfEditText>(R.id.edtSuburb)
                                            .setText(customerAdd.suburb)
                                        findViewById<TfEditText>(R.id.edtProvince)
                                            .setText(customerAdd.city)
                                        findViewById<TfEditText>(R.id.edtPostalcode)
                                            .setText(customerAdd.postcode)
                                        findViewById<TfEditText>(R.id.edtDeliveryinstructions).setText(
                                            customerAdd.delivery_to
                                        )
                                        // getAddressType is asynchronous. validateDeliveryAddress
                                        // therefore runs next while the building-name row still
                                        // has the visibility it had before the address types load.
                                        getAddressType(customerAdd.addressTypeID)
                                        // Besides returning a result, validateDeliveryAddress
                                        // shows a toast for the first empty field and sets
                                        // shouldExpandAddressView. The next check reads that flag
                                        // to open the address card so the user can complete it.
                                        validateDeliveryAddress()
                                        if (shouldExpandAddressView) {
                                            findViewById<CardView>(R.id.addressCardView).setVisibility(
                                                View.VISIBLE
                                            )
                                            findViewById<TextView>(R.id.txtDeliveryAddressDescription).setVisibility(
                                                View.GONE
                                            )
                                            findViewById<TextView>(R.id.txtDeliveryAddressDescription).text =
                                                customerAdd.address1
                                            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background =
                                                null
                                            findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).text =
                                                "Close"
                                        } else {
                                            findViewById<CardView>(R.id.addressCardView).setVisibility(
                                                View.GONE
                                            )
                                            findViewById<TextView>(R.id.txtDeliveryAddressDescription).setVisibility(
                                                View.VISIBLE
                                            )
                                            findViewById<TextView>(R.id.txtDeliveryAddressDescription).text =
                                                customerAdd.address1
                                            findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background =
                                                ContextCompat.getDrawable(
                                                    this@CheckOutActivity,
                                                    R.drawable.tab_order_unselected_rectangle
                                                )
                                        }

                                        // For each address field, a filled value locks it
                                        // (disabled, not clickable, not focusable) and an empty
                                        // one stays editable. The default address is therefore
                                        // shown read-only except where something is missing.
                                        if (findViewById<TfEditText>(R.id.edtAddress).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            findViewById<TfEditText>(R.id.edtAddress).setEnabled(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtAddress).setClickable(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtAddress).setFocusable(
                                                true
                                            )
                                        } else {
                                            findViewById<TfEditText>(R.id.edtAddress).setEnabled(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtAddress).setClickable(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtAddress).setFocusable(
                                                false
                                            )
                                        }

                                        if (findViewById<TfEditText>(R.id.edtBuildingType).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            findViewById<TfEditText>(R.id.edtBuildingType).setEnabled(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtBuildingType).setClickable(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtBuildingType).setFocusable(
                                                true
                                            )
                                        } else {
                                            findViewById<TfEditText>(R.id.edtBuildingType).setEnabled(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtBuildingType).setClickable(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtBuildingType).setFocusable(
                                                false
                                            )
                                        }

                                        // Suburb is handled differently: both branches enable it,
                                        // so it stays editable whether or not the default address
                                        // supplies one.
                                        if (findViewById<TfEditText>(R.id.edtSuburb).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            findViewById<TfEditText>(R.id.edtSuburb).setEnabled(true)
                                            findViewById<TfEditText>(R.id.edtSuburb).setClickable(true)
                                            findViewById<TfEditText>(R.id.edtSuburb).setFocusable(
                                                true
                                            )
                                        } else {
                                            findViewById<TfEditText>(R.id.edtSuburb).setEnabled(true)
                                            findViewById<TfEditText>(R.id.edtSuburb).setClickable(true)
                                            findViewById<TfEditText>(R.id.edtSuburb).setFocusable(
                                                true
                                            )
                                        }

                                        if (findViewById<TfEditText>(R.id.edtProvince).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            findViewById<TfEditText>(R.id.edtProvince).setEnabled(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtProvince).setClickable(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtProvince).setFocusable(
                                                true
                                            )
                                        } else {
                                            findViewById<TfEditText>(R.id.edtProvince).setEnabled(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtProvince).setClickable(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtProvince).setFocusable(
                                                false
                                            )
                                        }

                                        if (findViewById<TfEditText>(R.id.edtPostalcode).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            findViewById<TfEditText>(R.id.edtPostalcode).setEnabled(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtPostalcode).setClickable(
                                                true
                                            )
                                            findViewById<TfEditText>(R.id.edtPostalcode).setFocusable(
                                                true
                                            )
                                        } else {
                                            findViewById<TfEditText>(R.id.edtPostalcode).setEnabled(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtPostalcode).setClickable(
                                                false
                                            )
                                            findViewById<TfEditText>(R.id.edtPostalcode).setFocusable(
                                                false
                                            )
                                        }
                                    }
                                }
                            } else {
                                // No saved addresses: clear the form so nothing left in the layout
                                // is taken for an address.
                                findViewById<TfEditText>(R.id.edtAddress).setText("")
                                findViewById<TfEditText>(R.id.edtBuildingType).setText("")
                                findViewById<TfEditText>(R.id.edtSuburb).setText("")
                                findViewById<TfEditText>(R.id.edtProvince).setText("")
                                findViewById<TfEditText>(R.id.edtPostalcode).setText("")
                                findViewById<TfEditText>(R.id.edtDeliveryinstructions).setText("")
                            }
                        }
                    } else if (response.body()?.status != null && response.body()?.status == "201") {
                        // This endpoint reports an expired session as "201". sessionTimedOut signs
                        // the user out and closes this screen.
                        sessionTimedOut()
                    } else if (response.body()?.status != null && response.body()?.status == "203") {
                        // The server's message is shown in a dialog that cannot be cancelled, by
                        // Back or by tapping outside; "UPDATE" dismisses it and opens the store.
                        val builder = AlertDialog.Builder(this@CheckOutActivity)
                        builder.setMessage(response.body()!!.message)
                            .setCancelable(false)
                            .setPositiveButton("UPDATE", UpdateAppClickListener(this@CheckOutActivity))
                        val alert = builder.create()
                        alert.setCanceledOnTouchOutside(false)
                        alert.setCancelable(false)
                        alert.show()
                    } else if (response.body()?.status == null) {
                        if (!isFinishing)
                            Functions.openAlertDialog(this@CheckOutActivity)
                    }
                }
            }

            // On a network failure only the progress indicator is closed and the error logged. The
            // form keeps its layout defaults and the wallet and date chain does not start.
            override fun onFailure(call: Call<BaseResponse<GetMyAccount_APIResponse>>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("MyAccountApi", "" + Unit)
            }
        }

    /** Dismisses the dialog and opens the Play Store. */
    class UpdateAppClickListener internal constructor(
       private val activity: CheckOutActivity
    ) : DialogInterface.OnClickListener {
       override fun onClick(dialog: DialogInterface?, which: Int) {
          dialog!!.dismiss()
          Functions.redirectToPlayStore(activity)
       }
    }

    /**
     * Shared expiry handling: error toast, session marked invalid, stored cart and address
     * cleared, sign-in opened with source "checkout", then this screen finished. Several callbacks
     * below repeat the same steps inline, so a change here does not reach them.
     */
    private fun sessionTimedOut() {
        Functions.showToast(
            this@CheckOutActivity,
            getString(R.string.session_time_out),
            MDToast.TYPE_ERROR
        )
        PrefUtils.setSessionValid(this@CheckOutActivity, false)
        SharedPrefManager.setCartData(
            this@CheckOutActivity,
            null
        )
        PrefUtils.setADDRESS(this@CheckOutActivity, "")
        SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
        finish()
    }

    /**
     * Order matters. initViews creates both fragments and reads the intent before actionListner
     * wires clicks that dereference them. The charity request then runs independently of the
     * account chain that initViews starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_check_out)
        initViews()
        actionListner()

        getRemoteSanityDetails()

        setShowBackMessage(false)
    }

    /**
     * Loyalty cards are fetched again on every resume, so cards added on another screen show up
     * when the user comes back.
     */
    override fun onResume() {
        super.onResume()
        getLoyaltyCards()
        closeProgress()
    }

    /**
     * Applies the first charity result to the donation section: id, logo, outline colour,
     * description text and the amount buttons. It is called only after a reply whose first result
     * is not null.
     */
    private fun refreshViewContents() {
        val charity = charityDetails?.result?.firstOrNull()

        // With no charity the id falls back to 0, and createOrder then sends that 0.
        charityID = charity?.id ?: 0

        // The logo is set only when the first result has an image URL. FIT_CENTER scales it to fit
        // the view without cropping.
        charity?.imageURL?.url?.let {
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).hierarchy.actualImageScaleType =
                ScalingUtils.ScaleType.FIT_CENTER
            findViewById<SimpleDraweeView>(R.id.charityLogoImageView).setImageURI(it)
        }

        val charityBackgroundColor = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // mutate() gives this view its own copy of the drawable state, so changing the stroke does
        // not recolour other views that share the same background resource. The cast expects the
        // background to be a GradientDrawable shape.
        val gradientDrawable = findViewById<TextView>(R.id.txtNoDonation).background.mutate() as GradientDrawable
        // The theme colour is stored without a leading '#', so one is prefixed before parsing. For
        // example, "1A2B3C" becomes "#1A2B3C". The same string colours both the stroke and the
        // text, keeping the "no donation" outline and label in one colour. Without a theme colour
        // the default look is kept.
        if (charityBackgroundColor.isNotBlank()) {
            gradientDrawable.setStroke(2, Color.parseColor("#$charityBackgroundColor"))
            findViewById<TextView>(R.id.txtNoDonation).setTextColor(Color.parseColor("#$charityBackgroundColor"))
        }

        // Shows the charity's messages as one block; getCharityDescription sets the joining rule.
        findViewById<TextView>(R.id.charityDescriptionTextView).text = getCharityDescription()

        // Builds the amount buttons last, once the theme colour and the amounts are available.
        configureAmountsAdapter()
    }

    // Sends the payment request for the chosen method and handles the server response
    private fun clickListner(paymentMethod: PaymentMethod) {
        // All three branches follow one pattern: connectivity check, progress shown, request with
        // the stored session and paymentReq, then the reply's status picks success, session expiry
        // ("201"), a toast, or the generic alert when the status is missing. Only success differs.
        // The card branches open the checkout SDK, the wallet branch completes the purchase at
        // once, and the ipay branches open a web payment page.
        when (paymentMethod) {
            PaymentMethod.peach, PaymentMethod.walletpeach -> {
                if (Functions.isConnected(this@CheckOutActivity)) {
                    if (!this@CheckOutActivity.isFinishing)
                        showProgress()

                    val session: String = PrefUtils.getSESSION(this@CheckOutActivity)

                    PaymentService.makePeachPayment(
                        session,
                        paymentReq,
                        object : PaymentService.OnPeachPayment {
                            // Success here only means the gateway issued a checkout id. The
                            // payment itself happens in the SDK screen, and the order is confirmed
                            // later in onActivityResult.
                            override fun onPeachPayment(response: PeachBaseResponse<PeachResponse>) {
                                closeProgress()
                                if (response.status != null) {
                                    if (response.details != null && response.status == "200") {
                                        // notifyReq must be filled before the SDK opens, because
                                        // the notify call after result code 100 sends these two
                                        // values.
                                        notifyReq.checkoutID = response.details!!.id
                                        notifyReq.orderID = orderId.toString()
                                        val json = Gson().toJson(
                                            SharedPrefManager.getCartData(this@CheckOutActivity)
                                        )
                                        // Logs a purchase event with paymentInfoAvailable false.
                                        // logpostCheckoutEvent values it at cartTotal; the cart
                                        // JSON goes in only as the content parameter.
                                        this@CheckOutActivity.logpostCheckoutEvent(
                                            json,
                                            orderId.toString(),
                                            "product",
                                            PrefUtils.getCartItem(this@CheckOutActivity),
                                            false
                                        )
                                        initPeachSDK(response)
                                    } else if (response.status == "201") {
                                        // The same expiry steps as sessionTimedOut, written out
                                        // inline.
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
                                    // A missing status string is treated like a dropped
                                    // connection: the generic alert opens and the log records it.
                                    if (!isFinishing) {
                                        Functions.openAlertDialog(this@CheckOutActivity)
                                    }
                                    Log.e("ECONNRESET", "ECONNRESET")
                                }
                            }

                            override fun onError() {
                                closeProgress()
                                // apiCallErrorDialog only builds the dialog; the show() call here
                                // is what displays it.
                                apiCallErrorDialog(
                                    "Failed to create order. Please check your internet connection.",
                                    this@CheckOutActivity,
                                    this@CheckOutActivity
                                ).show()
                            }
                        }
                    )
                } else {
                    // Offline: no payment request is sent for the order that createOrder has
                    // already created.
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
                            // In the wallet branch a "200" reply completes the purchase with no
                            // further screen, so analytics run and the confirmation screen opens
                            // directly.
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

                                        // Purchase analytics use cartTotal as the subtotal, so tip
                                        // and donation are not part of that figure; the tip is
                                        // reported in its own event.
                                        sendPurchaseAnalytic(orderId, cartTotal)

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
                                        // Unlike the other two branches, wallet statuses other
                                        // than "200" and "201" show the server's own message
                                        // rather than a generic one.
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
            PaymentMethod.ipay, PaymentMethod.walletipay -> {
                if (Functions.isConnected(this@CheckOutActivity)) {
                    if (!isFinishing)
                        showProgress()

                    val session: String = PrefUtils.getSESSION(this@CheckOutActivity)

                    PaymentService.makeOzowPayment(
                        session,
                        paymentReq,
                        object : PaymentService.OnOzowPayment {
                            // A "200" reply carries the payment page URL in details. The order id,
                            // cart total and method name travel with it to OzowWebViewActivity.
                            override fun onOzowPayment(response: OzowResponse) {
                                closeProgress()
                                if (response.status != null) {
                                    if (response.status == "200") {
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
                                    // A missing status string opens the generic alert, as in the
                                    // other two branches.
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

    /**
     * Creates a new amount adapter from the first charity's amounts and theme colour. With no
     * amounts the method returns before touching the list, so any earlier adapter stays in place.
     */
    private fun configureAmountsAdapter() {
        val themeColor: String = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // Nothing to show until the charity amounts have been loaded
        val amounts: List<SanityAmountResponseModel> = charityDetails?.result?.firstOrNull()?.amounts ?: return
        val adapter: CharityAmountAdapter = CharityAmountAdapter(this, themeColor, amounts, object : CharityAmountAdapter.OnClick {
            // A tap on an amount deselects "no donation" (grey border, black text), stores the
            // amount, refreshes both totals and the selection label, then redraws the list so the
            // adapter can show the new choice.
            override fun onClick(donationAmount: Double) {
                findViewById<TextView>(R.id.txtNoDonation).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.btn_gray_rectangle_border)
                findViewById<TextView>(R.id.txtNoDonation).setTextColor(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                charityAmount = donationAmount
                updateTotalsUI()
                findViewById<TextView>(R.id.txtCharitySelection).text = "R" + Functions.formatNumber(charityAmount)
                findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter?.notifyDataSetChanged()
            }
        })

        // The amounts scroll sideways in a single row.
        findViewById<RecyclerView>(R.id.charityAmountRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter = adapter
    }

    /**
     * The query asks sanityService for charity documents marked active, with their id, title,
     * colour, logo URL, amount entries and message bodies. Success needs HTTP 200 and at least one
     * result. Retrofit supplies a body only for 2xx codes, so the "201" branch means HTTP 201 and
     * every error code lands in the outer else.
     */
    private fun getRemoteSanityDetails() {
        val call: Call<SanityCharityResponseModel> = RetroFitService.sanityService.getCharityDetails("*[_type == 'charity' && isActive == true] { id, title, isActive, themeColor, \"imageURL\": imageURL.asset->{url}, \"amounts\": charityAmounts[]->{amount, description, \"imageURL\": imageURL.asset->{url}, \"selectedImageURL\": selectedImageURL.asset->url}, \"messages\": charityMessages[]->{body}}")
        call.enqueue(object : Callback<SanityCharityResponseModel> {
            // A network failure shows the same blocking error dialog as an empty result.
            override fun onFailure(call: Call<SanityCharityResponseModel>, t: Throwable) {
                t.printStackTrace()
                Log.e("Charity Data", "" + Unit)
                handleResponseFailure()
            }

            override fun onResponse(call: Call<SanityCharityResponseModel>, response: Response<SanityCharityResponseModel>) {
                if (response.body() != null) {
                    // Here the status is the HTTP code, not a status field in the body as in the
                    // other callbacks.
                    if (response.code().toString().equals("200")) {
                        charityDetails = response.body()
                        val sanityResponse: SanityResultResponseModel? = response.body()?.result?.firstOrNull()

                        // A 200 reply with an empty result list is handled as a failure, so
                        // refreshViewContents runs only when there is a first result to read.
                        if(sanityResponse != null) {
                            refreshViewContents()
                        } else {
                            handleResponseFailure()
                        }
                    } else if (response.code().toString().equals("201")) {
                        showToast(getString(R.string.session_time_out))
                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                        PrefUtils.setADDRESS(this@CheckOutActivity, "")

                        // Unlike the other expiry paths, sign-in here opens with "CartPage"
                        // through the two-argument launchActivity.
                        SignInActivity.launchActivity(this@CheckOutActivity, "CartPage")
                        finish()
                    } else {
                        showToast(response.message())
                    }
                } else {
                    showToast(response.message())
                }
            }
        })
    }

    /**
     * Dismisses TProgressDialog directly and shows a dialog that Back and outside taps cannot
     * close. OK resets charityAmount to 0.0 and leaves the totals and donation views as they are.
     */
    private fun handleResponseFailure() {
        TProgressDialog.dismiss()

        val builder: AlertDialog.Builder = AlertDialog.Builder(this@CheckOutActivity)
        builder.setTitle("An error occurred")
        builder.setMessage("Sorry but the wheels came off on our side. \nPlease try again later")
            .setCancelable(false)
            .setPositiveButton("OK") { dialog, id ->
                dialog.dismiss()
                charityAmount = 0.0
            }

        val alert: AlertDialog = builder.create()
        alert.setCanceledOnTouchOutside(false)
        alert.setCancelable(false)
        alert.show()
    }

    private fun showToast(message: String) {
        Functions.showToast(this, message, MDToast.TYPE_ERROR)
    }

    /**
     * Appends a blank line after every message body, then trims. For example, bodies "A" and "B"
     * become "A\n\nB\n\n" and then "A\n\nB". No charity or no messages gives an empty string.
     */
    private fun getCharityDescription(): String {
        val descriptions = StringBuilder()
        charityDetails?.result?.firstOrNull()?.messages?.forEach {
            descriptions.append("${it.body}\n\n")
        }

        return descriptions.toString().trim()
    }

    /**
     * Recomputes both totals from the fields. For example, cartTotal 300.0, donation 10.0, tip 20
     * and walletAmount 100.0 give a total of 330.0 and an outstanding amount of 230.0; with
     * walletAmount 0.0 the two figures match. Call it after changing any of these fields, since
     * the labels do not update by themselves.
     */
    private fun updateTotalsUI() {
        val cartTotalDouble: Double = cartTotal
        val charityAmountDouble: Double = charityAmount

        val outStandingAmount: Double = cartTotalDouble + charityAmountDouble + tippedAmount - walletAmount
        val theTotalAmount: Double = cartTotalDouble + charityAmountDouble + tippedAmount

        findViewById<TfTextView>(R.id.txtCartTotal_Checkout).text = "R" + Functions.formatNumber(theTotalAmount)
        findViewById<TfTextView>(R.id.txtOutStanding_Checkout).text = "R" + Functions.formatNumber(outStandingAmount)
    }

    /**
     * Wires every click and text listener on the screen. It must run after initViews because
     * several handlers dereference the fragments created there. The payment rows only select a
     * method through loadPaymentButton; nothing is charged until onContinueClicked leads to
     * createOrder.
     */
    private fun actionListner() {
        // The wallet row selects wallet-only payment; the two split buttons select the wallet
        // combined with card or EFT.
        findViewById<LinearLayout>(R.id.llOneCartWallet_ContactDetails).setOnClickListener {
            loadPaymentButton(PaymentMethod.wallet)
        }

        findViewById<TfTextView>(R.id.txtPayWalletPeach).setOnClickListener {
            loadPaymentButton(PaymentMethod.walletpeach)
        }

        findViewById<TfTextView>(R.id.txtPayWalletOzow).setOnClickListener {
            loadPaymentButton(PaymentMethod.walletipay)
        }

        findViewById<LinearLayout>(R.id.llCreditDebitCard_ContactDetails).setOnClickListener {
            loadPaymentButton(PaymentMethod.peach)
        }

        findViewById<LinearLayout>(R.id.llEFTwithOzow_ContactDetails).setOnClickListener {
            loadPaymentButton(PaymentMethod.ipay)
        }

        // Each section header flips its card. An open card closes to a one-line summary with a
        // grey tab and black icon. A closed card opens with no tab background, a green icon and
        // the label "Close".
        findViewById<TfTextView>(R.id.txtContact_Details_Edit).setOnClickListener {
            if (findViewById<CardView>(R.id.contactDetailsCard).visibility == View.VISIBLE) {
                findViewById<TfTextView>(R.id.txtContact_Details_Edit).text = "Edit"
                findViewById<CardView>(R.id.contactDetailsCard).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llContactDetails).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = View.VISIBLE
                findViewById<AppCompatImageView>(R.id.imgContact_ContactDetails).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else {
                findViewById<TfTextView>(R.id.txtContact_Details_Edit).text = "Close"
                findViewById<CardView>(R.id.contactDetailsCard).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.llContactDetails).background = null
                findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = View.GONE
                findViewById<AppCompatImageView>(R.id.imgContact_ContactDetails).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
            }
        }

        findViewById<TfTextView>(R.id.txtEditDeliveryDateTime).setOnClickListener {
            toggleDeliveryDateTimeView()
        }

        // Closing the address card copies the street line from edtAddress into the summary, so the
        // summary shows edits made while the card was open.
        findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).setOnClickListener {
            if (findViewById<CardView>(R.id.addressCardView).visibility == View.VISIBLE) {
                findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).text = "Edit"
                findViewById<CardView>(R.id.addressCardView).visibility = View.GONE
                findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtDeliveryAddressDescription).text = findViewById<TfEditText>(R.id.edtAddress).text
                findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                findViewById<AppCompatImageView>(R.id.img_location_ic).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else {
                findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).text = "Close"
                findViewById<CardView>(R.id.addressCardView).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background = null
                findViewById<AppCompatImageView>(R.id.img_location_ic).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
            }
        }

        // The substitution summary is taken from the fragment when the card closes, which relies
        // on substituteFragment having been created in initViews.
        findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).setOnClickListener {
            if (findViewById<CardView>(R.id.substituteRefundFragment).visibility == View.VISIBLE) {
                findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).text = "Edit"
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = View.GONE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).text = substituteFragment!!.getSubstituteOption()
                findViewById<LinearLayout>(R.id.llSubstituteOption).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                findViewById<AppCompatImageView>(R.id.imgSubstitutesAndRefunds).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else {
                findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).text = "Close"
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = View.VISIBLE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = View.GONE
                findViewById<LinearLayout>(R.id.llSubstituteOption).background = null
                findViewById<AppCompatImageView>(R.id.imgSubstitutesAndRefunds).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
            }
        }

        // The loyalty and tip headers use "+" and "-" as labels. The footer text is set to the
        // same value whether the section opens or closes.
        findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).setOnClickListener {
            if (findViewById<CardView>(R.id.loyaltyCardsCardView).visibility == CardView.VISIBLE) {
                findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).text = "+"
                findViewById<CardView>(R.id.loyaltyCardsCardView).visibility = CardView.GONE
                findViewById<LinearLayout>(R.id.llLoyaltyCards).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Credit Card Details"
                findViewById<AppCompatImageView>(R.id.imgLoyaltyCards).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else {
                findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).text = "-"
                findViewById<CardView>(R.id.loyaltyCardsCardView).visibility = CardView.VISIBLE
                findViewById<LinearLayout>(R.id.llLoyaltyCards).background = null
                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Credit Card Details"
                findViewById<AppCompatImageView>(R.id.imgLoyaltyCards).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
            }
        }

        findViewById<TextView>(R.id.tipCollapseBtn).setOnClickListener {
            if (findViewById<CardView>(R.id.tipCardView).visibility == CardView.VISIBLE) {
                findViewById<TextView>(R.id.tipCollapseBtn).text = "+"
                findViewById<CardView>(R.id.tipCardView).visibility = CardView.GONE
                findViewById<LinearLayout>(R.id.llTipDonations).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Donations"
                findViewById<AppCompatImageView>(R.id.imgTipDonations).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else {
                findViewById<TextView>(R.id.tipCollapseBtn).text = "-"
                findViewById<CardView>(R.id.tipCardView).visibility = CardView.VISIBLE
                findViewById<LinearLayout>(R.id.llTipDonations).background = null
                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Donations"
                findViewById<AppCompatImageView>(R.id.imgTipDonations).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
            }
        }

        // The donation section opens only when donateSignInLayout is visible and the cart total is
        // above zero; a zero total shows a warning instead. When that layout is not visible, a
        // DonateSignInFragment dialog is shown, and its continue callback hides the layout.
        findViewById<TextView>(R.id.donateCollapseBtn).setOnClickListener {
            if(findViewById<LinearLayout>(R.id.donateSignInLayout).visibility == LinearLayout.VISIBLE) {
                if(cartTotal > 0.0) {
                    if (findViewById<CardView>(R.id.donateCardView).visibility == CardView.VISIBLE) {
                        findViewById<TextView>(R.id.donateCollapseBtn).text = "+"
                        findViewById<CardView>(R.id.donateCardView).visibility = CardView.GONE
                        findViewById<LinearLayout>(R.id.llDonations).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                        findViewById<TextView>(R.id.txtProceedToNextSection).text = "Contact Details"
                        findViewById<AppCompatImageView>(R.id.imgDonations).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                    } else {
                        findViewById<TextView>(R.id.donateCollapseBtn).text = "-"
                        findViewById<CardView>(R.id.donateCardView).visibility = CardView.VISIBLE
                        findViewById<LinearLayout>(R.id.llDonations).background = null
                        findViewById<TextView>(R.id.txtProceedToNextSection).text = "Contact Details"
                        findViewById<AppCompatImageView>(R.id.imgDonations).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.green))
                    }
                } else {
                    Functions.showToast(this@CheckOutActivity, "You have nothing in your cart to donate", MDToast.TYPE_WARNING)
                }
            } else {
                val dialog: DonateSignInFragment = DonateSignInFragment()
                dialog.getListener(object : DonateSignInFragment.OnContinue {
                    override fun onContinue() {
                        findViewById<LinearLayout>(R.id.donateSignInLayout).visibility = LinearLayout.GONE
                    }
                })
                dialog.show(this@CheckOutActivity.supportFragmentManager, "DonateSignInFragment")
            }
        }

        // "No donation" sets the amount to zero, refreshes the totals, marks itself selected with
        // a blue background and white text, and redraws the amount list. charityID is left as it
        // was.
        findViewById<TextView>(R.id.txtNoDonation).setOnClickListener {
            charityAmount = 0.0
            updateTotalsUI()
            findViewById<TextView>(R.id.txtNoDonation).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.btn_blue_rectangle)
            findViewById<TextView>(R.id.txtNoDonation).setTextColor(ContextCompat.getColor(this@CheckOutActivity, R.color.white))
            findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter?.notifyDataSetChanged()
        }

        (findViewById<TextView>(R.id.txtTipNotNow) as? TextView)?.apply { tag = 1 }
        (findViewById<TextView>(R.id.txtTipFifteen) as? TextView)?.apply { tag = 0 }
        (findViewById<TextView>(R.id.txtTipThirty) as? TextView)?.apply { tag = 0 }
        (findViewById<TextView>(R.id.txtTipSixty) as? TextView)?.apply { tag = 0 }

        (findViewById<TextView>(R.id.txtTipNotNow) as? TextView)?.setOnClickListener { view ->
            tippedAmount = 0
            // The four preset buttons set tips of 0, 5, 10 and 20, refresh the totals and
            // highlight their own circle. Each also records the selection in the tags, 1 on the
            // chosen button and 0 on the rest. onContinueClicked reads those tags, not
            // tippedAmount, to settle the final tip.
            updateTotalsUI()
            findViewById<TextView>(R.id.txtNotNow).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_green)
            findViewById<TextView>(R.id.txt5).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt10).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt20).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 1
            findViewById<TextView>(R.id.txtTipFifteen).tag = 0
            findViewById<TextView>(R.id.txtTipThirty).tag = 0
            findViewById<TextView>(R.id.txtTipSixty).tag = 0
        }

        (findViewById<TextView>(R.id.txtTipFifteen) as? TextView)?.setOnClickListener { view ->
            tippedAmount = 5
            // Same pattern with a tip of 5, leaving tag 1 only on txtTipFifteen.
            updateTotalsUI()
            findViewById<TextView>(R.id.txtNotNow).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt5).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_green)
            findViewById<TextView>(R.id.txt10).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt20).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            findViewById<TextView>(R.id.txtTipFifteen).tag = 1
            findViewById<TextView>(R.id.txtTipThirty).tag = 0
            findViewById<TextView>(R.id.txtTipSixty).tag = 0
        }

        (findViewById<TextView>(R.id.txtTipThirty) as? TextView)?.setOnClickListener { view ->
            tippedAmount = 10
            // Tip of 10; afterwards only txtTipThirty carries tag 1.
            updateTotalsUI()
            findViewById<TextView>(R.id.txtNotNow).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt5).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt10).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_green)
            findViewById<TextView>(R.id.txt20).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            findViewById<TextView>(R.id.txtTipFifteen).tag = 0
            findViewById<TextView>(R.id.txtTipThirty).tag = 1
            findViewById<TextView>(R.id.txtTipSixty).tag = 0
        }

        (findViewById<TextView>(R.id.txtTipSixty) as? TextView)?.setOnClickListener { view ->
            tippedAmount = 20
            // Tip of 20; afterwards only txtTipSixty carries tag 1.
            updateTotalsUI()
            findViewById<TextView>(R.id.txtNotNow).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt5).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt10).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
            findViewById<TextView>(R.id.txt20).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_green)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            findViewById<TextView>(R.id.txtTipFifteen).tag = 0
            findViewById<TextView>(R.id.txtTipThirty).tag = 0
            findViewById<TextView>(R.id.txtTipSixty).tag = 1
        }

        (findViewById<EditText>(R.id.edtEnterTipAmount) as? EditText)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().length > 0) {
                    // Each edit applies the typed value at once: typing "2" then "5" sets the tip
                    // to 2, then 25, and refreshes the totals each time. toInt throws on text that
                    // is not a whole number within Int range.
                    tippedAmount = s.toString().toInt()
                    updateTotalsUI()
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                    // Tag 0 marks the custom amount as unsaved, so the next click on this button
                    // (Save) falls into the tag 0 branch below, which saves it.
                    findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
                } else {
                    // Clearing the field only resets the label; tippedAmount keeps the last parsed
                    // value. Deleting "25" one character at a time therefore leaves a tip of 2.
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Enter own amount"
                }
            }
        })

        (findViewById<TextView>(R.id.txtEnterYourAmount) as? TextView)?.setOnClickListener { view ->
            if(view.tag == 0) {
                // The button cycles on its tag. Tag 0 saves the typed amount, clears all preset
                // tags and locks the field (tag 1, "Edit"). Tag 1 switches to tag 0 and disables
                // the field. Any other tag, such as none yet, switches to tag 1, shows "Save" and
                // enables the field. Saving reads the field with toInt, so it needs a whole number
                // there.
                tippedAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toInt()
                updateTotalsUI()
                findViewById<TextView>(R.id.txtNotNow).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
                findViewById<TextView>(R.id.txt5).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
                findViewById<TextView>(R.id.txt10).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
                findViewById<TextView>(R.id.txt20).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.ic_round_white)
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Edit"
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
                findViewById<TextView>(R.id.txtTipNotNow).tag = 0
                findViewById<TextView>(R.id.txtTipFifteen).tag = 0
                findViewById<TextView>(R.id.txtTipThirty).tag = 0
                findViewById<TextView>(R.id.txtTipSixty).tag = 0
                // Removing the key listener stops keyboard input into the field, so the saved
                // amount cannot be typed over while the button reads "Edit".
                findViewById<EditText>(R.id.edtEnterTipAmount).keyListener = null
            } else if(view.tag == 1){
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Edit"
                findViewById<EditText>(R.id.edtEnterTipAmount).isEnabled = false
            } else {
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                findViewById<EditText>(R.id.edtEnterTipAmount).isEnabled = true
            }
        }

        // The close icon behaves like Back.
        findViewById<AppCompatImageView>(R.id.imgCloseCheckOut).setOnClickListener { view ->
            onBackPressed()
        }

        // The proceed button walks the sections in a fixed order. It handles the first open card
        // among contact, address, date and time, substitutes and driver note, and goes on to
        // onContinueClicked only when all are closed. Visibility 0 is View.VISIBLE and 8 is
        // View.GONE.
        findViewById<TfTextView>(R.id.txtProceed_CheckOut).setOnClickListener { view ->
            if (findViewById<CardView>(R.id.contactDetailsCard).visibility == 0) {
                // An invalid stored session validates the typed contact fields. A valid session
                // instead picks a payment method from the radio buttons and collapses the card.
                if (!PrefUtils.isSessionValid(this@CheckOutActivity)) {
                    // The card is collapsed before the field checks, so a failed check returns
                    // with the card already closed and only a toast shown.
                    findViewById<TfTextView>(R.id.txtContact_Details_Edit).text = "Edit"
                    findViewById<CardView>(R.id.contactDetailsCard).visibility = 8
                    findViewById<LinearLayout>(R.id.llContactDetails).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "View Delivery Address"
                    findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = 0
                    findViewById<AppCompatImageView>(R.id.imgContact_ContactDetails).setColorFilter(ContextCompat.getColor(this, R.color.black))

                    if (findViewById<TextView>(R.id.txtFirstNameContactDetails).text.isNullOrEmpty()) {
                        showToast("Please enter your first name")
                        return@setOnClickListener
                    } else if (findViewById<TextView>(R.id.txtLastNameContactDetails).text.isNullOrEmpty()) {
                        showToast("Please enter your last name")
                        return@setOnClickListener
                    } else if (findViewById<TextView>(R.id.txtContactNumberContactDetails).text.isNullOrEmpty()) {
                        showToast("Please enter your mobile number")
                        return@setOnClickListener
                    } else if (findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim().isNotEmpty()) {
                        // The number is checked with country code "+27". When it passes, the
                        // summary becomes "first last - number".
                        if (Functions.isValidMobile(findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim(), "+27")) {
                            findViewById<TextView>(R.id.txtContactDetailsDescription).text = findViewById<TextView>(R.id.txtFirstNameContactDetails).text.toString().trim() + " " +
                                    findViewById<TextView>(R.id.txtLastNameContactDetails).text.toString().trim() + " - " + findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim()
                        } else {
                            showToast(getString(R.string.mobile_error_msg))
                            return@setOnClickListener
                        }
                    }
                } else {
                    // The first checked radio wins, in the order wallet, card, EFT, falling back
                    // to peach when none is checked. loadPaymentButton then shows the matching
                    // details panel; selecting ipay also opens its warning dialog.
                    val paymentMethod = when {
                        findViewById<RadioButton>(R.id.rbOneCartWallet).isChecked -> PaymentMethod.wallet
                        findViewById<RadioButton>(R.id.rbCreditDebitCard).isChecked -> PaymentMethod.peach
                        findViewById<RadioButton>(R.id.rbEFTwithOzow).isChecked -> PaymentMethod.ipay
                        else -> PaymentMethod.peach
                    }

                    loadPaymentButton(paymentMethod)

                    findViewById<TextView>(R.id.txtContactDetailsDescription).text = findViewById<TextView>(R.id.txtUserName).text.toString().trim() + " - " + findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim()
                    findViewById<TfTextView>(R.id.txtContact_Details_Edit).text = "Edit"
                    findViewById<CardView>(R.id.contactDetailsCard).visibility = 8
                    findViewById<LinearLayout>(R.id.llContactDetails).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                    findViewById<TextView>(R.id.txtContactDetailsDescription).visibility = 0
                    findViewById<AppCompatImageView>(R.id.imgContact_ContactDetails).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                }
            } else if (findViewById<CardView>(R.id.addressCardView).visibility == 0) {
                // While the bottom part of the address section is hidden, the card collapses. The
                // field checks that follow only show a toast; they do not reopen the card or stop
                // anything else.
                if (findViewById<LinearLayout>(R.id.bottomDeliveryContainer).visibility == 8) {
                    findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).text = "Edit"
                    findViewById<CardView>(R.id.addressCardView).visibility = 8
                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                    findViewById<AppCompatImageView>(R.id.img_location_ic).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))

                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "View Drivers Note"
                    findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = 0
                    findViewById<TextView>(R.id.txtDeliveryAddressDescription).text = findViewById<TfEditText>(R.id.edtAddress).text

                    // The checks stop at the first empty field among house number, street, suburb,
                    // city and postal code, so only one toast appears.
                    if (findViewById<TfEditText>(R.id.edtHouseNumber).text.isNullOrEmpty()) { showToast("Please enter your house number") } else if (findViewById<TfEditText>(R.id.edtStreetName).text.isNullOrEmpty()) {
                        showToast("Please enter your street name")

                    } else if (findViewById<TfEditText>(R.id.edtSuburb).text.isNullOrEmpty()) { showToast("Please enter your suburb") } else if (findViewById<TfEditText>(R.id.edtCity).text.isNullOrEmpty()) {
                        showToast("Please enter your city")
                    } else if (findViewById<TfEditText>(R.id.edtPostalCode).text.isNullOrEmpty()) {
                        showToast("Please enter your postal code")
                    }
                } else {
                    // Otherwise the section switches from its bottom part to its top part, shows
                    // the driver-note part and moves the footer on to date and time.
                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "Delivery Date & Time"
                    findViewById<AppCompatImageView>(R.id.imgDeliveryAddressMap).setColorFilter(ContextCompat.getColor(this, R.color.green))
                    findViewById<LinearLayout>(R.id.bottomDeliveryContainer).visibility = 8
                    findViewById<LinearLayout>(R.id.topDeliveryContainer).visibility = 0
                    findViewById<LinearLayout>(R.id.bottomDriversNoteContainer).visibility = 0
                }
            } else if (findViewById<CardView>(R.id.deliveryDateTimeCard).visibility == 0) {
                // allowNext starts true and each failed check clears it. The summary below is
                // written only when every check passed, but the date and time card is collapsed
                // first whatever the outcome.
                var allowNext: Boolean = true

                findViewById<TfTextView>(R.id.txtEditDeliveryDateTime).text = "Edit"
                findViewById<CardView>(R.id.deliveryDateTimeCard).visibility = 8
                findViewById<LinearLayout>(R.id.llDeliveryDate).setBackgroundResource(R.drawable.bg_layout_edtext)

                findViewById<TfEditText>(R.id.edtTimeSlot).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_chevron_down_gray), null)
                findViewById<AppCompatImageView>(R.id.imgDeliveryDateTime).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))

                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Substitutes & Refunds"
                // The summary shows the edtDeliveryInstruction text, not the chosen date or slot.
                findViewById<TextView>(R.id.txtDescDeliveryDateTime).text = findViewById<TfEditText>(R.id.edtDeliveryInstruction).text.toString()
                findViewById<TextView>(R.id.txtDescDeliveryDateTime).visibility = 0

                // With a custom slot, the date is required only while its row is visible, and the
                // time text is always required. With an upcoming slot, the slot text is required
                // and its chevron turns red when missing.
                if (findViewById<RadioButton>(R.id.rbCustomTimeSlot).isChecked) {
                    if (findViewById<LinearLayout>(R.id.llDeliveryDate).visibility == 0) {
                        if (findViewById<TextView>(R.id.txtDeliveryDate).text.isEmpty()) {
                            allowNext = false
                            Functions.showToast(this@CheckOutActivity, "Please select delivery date", MDToast.TYPE_ERROR)
                        }
                    }

                    if (findViewById<TextView>(R.id.txtDeliveryTimeSlot).text.isEmpty()) {
                        allowNext = false
                        Functions.showToast(this@CheckOutActivity, "Please select delivery time", MDToast.TYPE_ERROR)
                    }
                } else if (findViewById<RadioButton>(R.id.rbUpcomingTimeSlot).isChecked) {
                    if (findViewById<TfTextView>(R.id.txtTimeSlot).text.isEmpty()) {
                        allowNext = false
                        findViewById<TfEditText>(R.id.edtTimeSlot).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_chevron_down_red), null)
                        Functions.showToast(this@CheckOutActivity, "Please select SlotID to proceed", MDToast.TYPE_ERROR)
                    }
                }

                // An empty driver note also blocks the summary, with no toast for this case.
                if (findViewById<TfEditText>(R.id.edtDriverNote).text.isNullOrEmpty()) {
                    allowNext = false
                }

                if (allowNext) {
                    if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
                        // Here the driver note comes before the leave-at-my-door label; the
                        // driver-note branch below puts the label first.
                        findViewById<TextView>(R.id.txtDescDriverNotes).text = findViewById<TfEditText>(R.id.edtDriverNote).text.toString() + "\n\n" + findViewById<TfTextView>(R.id.txtLeaveAtMyDoor).text.toString()
                    } else {
                        findViewById<TextView>(R.id.txtDescDriverNotes).text = findViewById<TfEditText>(R.id.edtDriverNote).text.toString()
                    }

                    findViewById<TextView>(R.id.txtDescDriverNotes).visibility = 0
                    findViewById<TfTextView>(R.id.txtDriverNotes_Edit).text = "Edit"
                    findViewById<CardView>(R.id.driverNoteCard).visibility = 8
                    findViewById<LinearLayout>(R.id.llDriverNotes).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "Verify Your Driver's Note"
                    findViewById<AppCompatImageView>(R.id.imgDriverNote).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                }
            } else if (findViewById<CardView>(R.id.substituteRefundFragment).visibility == 0) {
                findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).text = "Edit"
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = 8
                findViewById<LinearLayout>(R.id.llSubstituteOption).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Driver note"
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).text = substituteFragment!!.getSubstituteOption()
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = 0
                findViewById<AppCompatImageView>(R.id.imgSubstitutesAndRefunds).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else if (findViewById<CardView>(R.id.driverNoteCard).visibility == 0) {
                // Only the leave-at-my-door choice requires a driver note. When the note is
                // missing, the scroll view moves to the note field after a 1000 ms delay.
                var allowNext: Boolean = true

                if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
                    if (findViewById<TfEditText>(R.id.edtDriverNote).text.isNullOrEmpty()) {
                        allowNext = false
                        Functions.showToast(this@CheckOutActivity, "Please add Drivers Note", MDToast.TYPE_ERROR)
                    }

                    if (!allowNext) {
                        findViewById<ScrollView>(R.id.scrollView).postDelayed({
                            findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, findViewById<TfEditText>(R.id.edtDriverNote).top)
                        }, 1000)
                    }
                }

                if (allowNext) {
                    if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
                        // The summary starts with the chosen option's label, leave at my door or
                        // call on arrival, then a blank line and the note. createOrder later
                        // appends this summary to the delivery instructions.
                        findViewById<TextView>(R.id.txtDescDriverNotes).text = findViewById<TextView>(R.id.txtLeaveAtMyDoor).text.toString() + "\n\n" + findViewById<TfEditText>(R.id.edtDriverNote).text.toString()
                    } else {
                        findViewById<TextView>(R.id.txtDescDriverNotes).text = findViewById<TextView>(R.id.txtCallOnArrival).text.toString() + "\n\n" + findViewById<TfEditText>(R.id.edtDriverNote).text.toString()
                    }

                    findViewById<TextView>(R.id.txtDescDriverNotes).visibility = 0
                    findViewById<TfTextView>(R.id.txtDriverNotes_Edit).text = "Edit"
                    findViewById<CardView>(R.id.driverNoteCard).visibility = 8
                    findViewById<LinearLayout>(R.id.llDriverNotes).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "Verify Your Driver's Note"
                    findViewById<AppCompatImageView>(R.id.imgDriverNote).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                }
            } else {
                // All sections are closed, so placing the order begins.
                onContinueClicked(view)
            }
        }

        // The date listener writes year, month and day joined by dashes, with addZeroToSingleDigit
        // applied to month and day. The month is passed as month + 1, so a picker month of 4 is
        // written from 5. loadDeliveryButton(2) later replaces this listener, since a view keeps
        // only one click listener.
        findViewById<LinearLayout>(R.id.llDeliveryDate).setOnClickListener { view ->
            Functions.openDatePickerDialog(this, object : Functions.DateListener {
                override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                    findViewById<TextView>(R.id.txtDeliveryDate).text = "$year-${Functions.addZeroToSingleDigit(month + 1)}-${Functions.addZeroToSingleDigit(dayOfMonth)}"
                }

                // Cancelling leaves the date text as it was.
                override fun onDateCancel(action: String?) { }
            }, true, true, "", Functions.getCurrentDate("yyyy-MM-dd", Calendar.getInstance()), "")
        }

        // The time row opens the same kind of picker only when txtTimeSlot's tag is not 0, and
        // writes the picked date into edtDeliveryTimeSlot. loadDeliveryButton(1) later replaces
        // this listener.
        findViewById<LinearLayout>(R.id.llDeliveryTime).setOnClickListener { view ->
            if (findViewById<TextView>(R.id.txtTimeSlot).tag as Int != 0) {
                Functions.openDatePickerDialog(this, object : Functions.DateListener {
                    override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                        findViewById<TfEditText>(R.id.edtDeliveryTimeSlot).setText("$year-${Functions.addZeroToSingleDigit(month + 1)}-${Functions.addZeroToSingleDigit(dayOfMonth)}")
                    }

                    override fun onDateCancel(action: String?) { }
                }, true, true, "", Functions.getCurrentDate("yyyy-MM-dd", Calendar.getInstance()), "")
            }
        }

        // Selecting leave at my door fills its row red, gives the call-first row a yellow outline
        // and reveals the driver-note container.
        findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).setOnClickListener { view ->
            findViewById<LinearLayout>(R.id.llCallFirst).background = ContextCompat.getDrawable(this, R.drawable.bg_yellow_stroke)
            findViewById<LinearLayout>(R.id.llLeaveAtMyDoor).background = ContextCompat.getDrawable(this, R.drawable.bg_red_solid)
            findViewById<LinearLayout>(R.id.llDriverNoteContainer).visibility = 0
        }

        // The driver-note header opens and closes its card, as the other sections' headers do
        findViewById<TfTextView>(R.id.txtDriverNotes_Edit).setOnClickListener {
            val open = findViewById<CardView>(R.id.driverNoteCard).visibility != View.VISIBLE
            findViewById<CardView>(R.id.driverNoteCard).visibility = if (open) View.VISIBLE else View.GONE
            findViewById<TfTextView>(R.id.txtDriverNotes_Edit).text = if (open) "Close" else "Edit"
        }
    }

    /**
     * Opening reloads the cards before showing the list. Closing only hides the list and restores
     * the grey tab and black icon.
     */
    private fun onLoyaltyCardsToggle(view: View) {
        if (findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).visibility == View.VISIBLE) {
            findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).text = getString(R.string.edit)
            findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llLoyaltyCards).background =
                ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
            findViewById<AppCompatImageView>(R.id.imgLoyaltyCards_ContactDetails).setColorFilter(ContextCompat.getColor(this, R.color.black))
        } else {
            getLoyaltyCards()
            findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).text = getString(R.string.close)
            findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llLoyaltyCards).background = null
            findViewById<AppCompatImageView>(R.id.imgLoyaltyCards_ContactDetails).setColorFilter(ContextCompat.getColor(this, R.color.green))
        }
    }


    /**
     * The same open and close pattern for the tip options card; the closed label reads "Expand".
     */
    private fun onTipOptionsToggle(view: View) {

        if (findViewById<CardView>(R.id.tipOptionsCard).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.tipCollapseBtn).text = "Expand"
            findViewById<CardView>(R.id.tipOptionsCard).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llTipDriverAndShopper).background =
                ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
            findViewById<AppCompatImageView>(R.id.img_tip_jar).setColorFilter(ContextCompat.getColor(this, R.color.black))
        } else {
            findViewById<TextView>(R.id.tipCollapseBtn).text = getString(R.string.close)
            findViewById<CardView>(R.id.tipOptionsCard).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.llTipDriverAndShopper).background = null
            findViewById<AppCompatImageView>(R.id.img_tip_jar).setColorFilter(ContextCompat.getColor(this, R.color.green))
        }
    }

    /**
     * The selection summary is visible only while the donation options card is closed, so the
     * chosen amount shows in place of the list.
     */
    private fun onDonateOptionsToggle(view: View) {

        if (findViewById<CardView>(R.id.donateOptionsCard).visibility == View.VISIBLE) {
            findViewById<TextView>(R.id.donateCollapseBtn).text = "Expand"
            findViewById<CardView>(R.id.donateOptionsCard).visibility = View.GONE
            findViewById<TextView>(R.id.txtCharitySelection).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.ll_donate).background =
                ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
            findViewById<AppCompatImageView>(R.id.ic_donate).setColorFilter(ContextCompat.getColor(this, R.color.black))
        } else {
            findViewById<TextView>(R.id.donateCollapseBtn).text = getString(R.string.close)
            findViewById<CardView>(R.id.donateOptionsCard).visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtCharitySelection).visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_donate).background = null
            findViewById<AppCompatImageView>(R.id.ic_donate).setColorFilter(ContextCompat.getColor(this, R.color.green))
        }

    }

    /**
     * Clears the donation: the amount and charityID become 0, the label reads not now, the outline
     * and text take the theme colour, and the amount list is rebuilt from a new adapter.
     */
    private fun onNoDonationClicked(v: View) {
        val themeColor = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        val drawable = findViewById<TextView>(R.id.txtNoDonation).background.mutate() as GradientDrawable
        drawable.setStroke(2, Color.parseColor("#$themeColor"))
        findViewById<TextView>(R.id.txtNoDonation).setTextColor(Color.parseColor("#$themeColor"))
        charityAmount = 0.0
        charityID = 0
        findViewById<TextView>(R.id.txtCharitySelection).setText(R.string.not_now)
        updateTotalsUI()
        configureAmountsAdapter()
    }

    /**
     * Whatever its tag was, "not now" ends selected: a tag of 1 is first set to 0, and the toggle
     * flips 0 to 1. Each other preset is set to 1 and toggled, which leaves it deselected with tag
     * 0. The own-amount field is emptied and hidden and the tip becomes 0.
     */
    private fun onTipNotNowClicked(v: View) {
        if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0

        toggleNoTipBtn()
        findViewById<TextView>(R.id.txtTipFifteen).tag = 1
        toggleFifteenTipBtn()
        findViewById<TextView>(R.id.txtTipThirty).tag = 1
        toggleThirtyTipBtn()
        findViewById<TextView>(R.id.txtTipSixty).tag = 1
        toggleSixtyTipBtn()
        findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
        findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
        tippedAmount = 0
        updateTotalsUI()
        findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
    }

    /**
     * toggleFifteenTipBtn flips this button first, and the new tag decides the tip. Tag 1 gives 15
     * and deselects "not now" (its tag set to 1, then toggled to 0). Tag 0 means the tap turned it
     * off, so "not now" is selected and the tip becomes 0. The other presets are then forced off,
     * so at most one preset ends selected.
     */
    private fun onTipFifteenClicked(v: View) {
        toggleFifteenTipBtn()
        if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
            findViewById<TextView>(R.id.txtTipNotNow).tag = 1
            toggleNoTipBtn()
            tippedAmount = 15
            updateTotalsUI()
        } else {
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            toggleNoTipBtn()
            tippedAmount = 0
            updateTotalsUI()
        }
        findViewById<TextView>(R.id.txtTipThirty).tag = 1
        toggleThirtyTipBtn()
        findViewById<TextView>(R.id.txtTipSixty).tag = 1
        toggleSixtyTipBtn()
        findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
        findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
        findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
    }

    /**
     * Same rules as the fifteen button, with a tip of 30.
     */
    private fun onTipThirtyClicked(v: View) {

        toggleThirtyTipBtn()

        if (findViewById<TextView>(R.id.txtTipThirty).tag == 1) { // selected
            findViewById<TextView>(R.id.txtTipNotNow).tag = 1
            toggleNoTipBtn()
            tippedAmount = 30
            updateTotalsUI()
        } else {
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            toggleNoTipBtn()
            tippedAmount = 0
            updateTotalsUI()
        }

        findViewById<TextView>(R.id.txtTipFifteen).tag = 1
        toggleFifteenTipBtn()
        findViewById<TextView>(R.id.txtTipSixty).tag = 1
        toggleSixtyTipBtn()
        findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
        findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
        findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
    }

    /**
     * Same rules again, with a tip of 60.
     */
    private fun onTipSixtyClicked(v: View) {
        toggleSixtyTipBtn()
        if (findViewById<TextView>(R.id.txtTipSixty).tag == 1) {
            findViewById<TextView>(R.id.txtTipNotNow).tag = 1
            toggleNoTipBtn()
            tippedAmount = 60
            updateTotalsUI()
        } else {
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0
            toggleNoTipBtn()
            tippedAmount = 0
            updateTotalsUI()
        }
        findViewById<TextView>(R.id.txtTipFifteen).tag = 1
        toggleFifteenTipBtn()
        findViewById<TextView>(R.id.txtTipThirty).tag = 1
        toggleThirtyTipBtn()
        findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
        findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
        findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
    }

    /**
     * Tag 1 with a non-blank field saves. Amounts below 5 are refused with a toast, so "3" stays
     * unsaved, while "12.5" passes and the label reads "Edit your R", the formatted amount, then "
     * tip". This branch does not set tippedAmount; onContinueClicked reads the field later. A
     * blank field does nothing.
     */
    private fun onEnterOwnAmountClicked(v: View) {
        // Tag 1 on the button means the own-amount field is open and its value can be saved
        if (findViewById<TextView>(R.id.txtEnterYourAmount).tag == 1) {
            if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
                val enteredTippedAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toDouble()
                if (enteredTippedAmount < 5) {
                    Functions.showToast(this, "Enter a minimum tip of R5", MDToast.TYPE_ERROR)
                    return
                }
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Edit your R${Functions.formatNumber(enteredTippedAmount)} tip"
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
                findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
            }
        } else {
            // Opening the field deselects all four presets: each tag is set to 1 and then toggled
            // to 0. The button shows "Save" straight away only when the field already has text.
            if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
            }
            findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.txtTipNotNow).tag = 1
            toggleNoTipBtn()
            findViewById<TextView>(R.id.txtTipFifteen).tag = 1
            toggleFifteenTipBtn()
            findViewById<TextView>(R.id.txtTipThirty).tag = 1
            toggleThirtyTipBtn()
            findViewById<TextView>(R.id.txtTipSixty).tag = 1
            toggleSixtyTipBtn()
        }
    }

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * The last checks before the order: analytics, tip, contact data, date, time and address, each
     * failure returning after a toast. Then the substitution choice is sent and updateProfileInfo
     * runs, whose success callback calls createOrder. updateSubstitute is not awaited, so both
     * requests can be in flight together.
     */
    private fun onContinueClicked(view: View) {
        // Segment
        SegmentAnalytics.addedPaymentMethod(this, "${paymentMethod}")
        // When a mobile number is present, it identifies the analytics user with empty name
        // fields.
        if (this.contactDetailsFragment != null) {
            if (this.contactDetailsFragment!!.getMobileNumber().isNotBlank()) {
                SegmentAnalytics.identifyUser(
                    this,
                    "",
                    "",
                    this.contactDetailsFragment!!.getMobileNumber()
                )
            }
        }

        // The typed amount is read first, then any preset with tag 1 overrides it. For example, a
        // typed "25" with txtTipThirty tagged 1 ends with a tip of 10. The typed value counts only
        // when all four preset tags are 0, and then only if it is at least 5.
        val enteredTipAmount: Int?
        if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
            enteredTipAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toInt()
            tippedAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toInt()
            updateTotalsUI()
        } else {
            enteredTipAmount = null
        }

        if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
            tippedAmount = 5
        } else if (findViewById<TextView>(R.id.txtTipThirty).tag == 1) {
            tippedAmount = 10
        } else if (findViewById<TextView>(R.id.txtTipSixty).tag == 1) {
            tippedAmount = 20
        } else if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1) {
            tippedAmount = 0
        } else if (enteredTipAmount != null && enteredTipAmount >= 5) {
            tippedAmount = enteredTipAmount
        } else {
            // No preset and no typed tip of at least 5, for example a typed "3": the order is not
            // placed.
            Functions.showToast(this, "Enter a minimum tip of R5", MDToast.TYPE_ERROR)
            return
        }

        // The contact fragment runs its own validation and shows its own toast.
        if (!contactDetailsFragment!!.isDataValid()) {
            contactDetailsFragment!!.showInvalidToast()
            return
        }

        // bookSlotDate and bookSlotTime stay empty until a date list or slot list has loaded or
        // been tapped.
        if (bookSlotDate == "") {
            Functions.showToast(
                this,
                getString(R.string.select_date_first),
                MDToast.TYPE_INFO
            )
            return
        }

        if (bookSlotTime == "") {
            Functions.showToast(
                this,
                getString(R.string.select_time_first),
                MDToast.TYPE_INFO
            )
            return
        }

        // validateDeliveryAddress shows the toast for the first problem itself.
        if (!validateDeliveryAddress()) {
            return
        }

        // The substitution choice is sent before the profile update; its reply only closes the
        // progress indicator.
        substituteFragment?.apply {
            updateSubstitute(this.getSubstituteOption())
        }

        if (!isFinishing) {
            showProgress()
        }

        // Create order
        val req = BookSlotReq()
        req.timeslot = timeSlot
        req.mallID = 0
        req.allowExpensiveSubs = 0
        req.isDynamicDeliveries = "true"

        // The profile is updated before the order. createOrder runs only after a 2xx profile
        // reply, or immediately when contactDetailsFragment is null.
        updateProfileInfo(CreateOrderCallback(this))
    }

    /** Callback that runs createOrder on the checkout screen. */
    internal class CreateOrderCallback(
        private val activity: CheckOutActivity
    ) : Function0<Unit> {
        override fun invoke() {
            activity.createOrder()
        }
    }

    /**
     * Shows the date list, styles the date tab as active and reloads the dates. The reload also
     * selects the first open date again and loads its slots.
     */
    private fun onDeliveryDateClicked(view: View) {
        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE
        loadDeliveryButton(1)
        availableDateSlots()
    }

    /**
     * Needs a chosen date. It then shows the time list and reloads the slots for that date.
     */
    private fun onDeliveryTimeClicked(view: View) {
        if (bookSlotDate == "") {
            Functions.showToast(
                this,
                getString(R.string.select_date_first),
                MDToast.TYPE_INFO
            )
            return
        }
        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.GONE
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.VISIBLE
        loadDeliveryButton(2)
        getTimeSlot(bookSlotDate)
    }

    // Toggles the "leave at my door" option on and off with each tap
    private fun actionListner(act: CheckOutActivity,ctx:View){
        // The flag, not the radio's own state, decides the direction. The first tap checks the
        // button and fills the instructions from leaveAtMyDoorDelivery. The second unchecks it,
        // empties the instructions and checks invisiblerRadioBtn instead.
        if (!act.shouldUncheckNextTime) {
            act.shouldUncheckNextTime = true
            act.findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked = true
            act.findViewById<TfEditText>(R.id.edtDeliveryinstructions).setText(act.leaveAtMyDoorDelivery)
        } else {
            act.shouldUncheckNextTime = false
            act.findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked = false
            act.findViewById<TfEditText>(R.id.edtDeliveryinstructions).setText("")
            act.findViewById<RadioButton>(R.id.invisiblerRadioBtn).isChecked = true
        }
    }


    /**
     * Checks, in order, the building name (only while its row is visible), address, suburb,
     * province and postal code. All are trimmed, so spaces alone count as empty. The first failure
     * shows a toast, sets shouldExpandAddressView and returns false; true is returned only when
     * all checks pass.
     */
    private fun validateDeliveryAddress():Boolean {

        val apartmentNameLayoutVisible = findViewById<LinearLayout>(R.id.llBuldingName).visibility == View.VISIBLE
        val apartmentName = findViewById<TfEditText>(R.id.edtBuildingType).text.toString().trim()

        if (apartmentNameLayoutVisible && apartmentName.isEmpty()){
            Functions.showToast(this,"Enter Apartment, Complex, Office or Building Name",MDToast.TYPE_INFO)
            shouldExpandAddressView = true
            return false

        }

        val address = findViewById<TfEditText>(R.id.edtAddress).text.toString().trim()
        if (address.isEmpty()){
            Functions.showToast(this,getString(R.string.please_enter_address),MDToast.TYPE_INFO)
            shouldExpandAddressView = true
            return false
        }
        val suburb = findViewById<TfEditText>(R.id.edtSuburb).text.toString().trim()
        if (suburb.isEmpty()){
            Functions.showToast(this,getString(R.string.please_enter_suburb),MDToast.TYPE_INFO)
            shouldExpandAddressView = true
            return false
        }
        val province = findViewById<TfEditText>(R.id.edtProvince).text.toString().trim()
        if (province.isEmpty()){
            Functions.showToast(this,getString(R.string.please_enter_province),MDToast.TYPE_INFO)
            shouldExpandAddressView = true
            return false
        }

        val postalCode = findViewById<TfEditText>(R.id.edtPostalcode).text.toString().trim()
        if (postalCode.isEmpty()){
            Functions.showToast(this,getString(R.string.please_enter_postal_code),MDToast.TYPE_INFO)
            shouldExpandAddressView = true
            return false
        }

        return true
    }

    /**
     * Flips one button. Tag 0 turns it on (filled background, white text, tag 1). Any other tag,
     * including none, turns it off (transparent background, green text, tag 0). Callers set the
     * tag to 1 before calling when they want to force the off state.
     */
    private fun toggleNoTipBtn(){
        if (findViewById<TextView>(R.id.txtTipNotNow)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipNotNow)?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            findViewById<TextView>(R.id.txtTipNotNow)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipNotNow)?.setTag(1)
        } else {
            findViewById<TextView>(R.id.txtTipNotNow)?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            findViewById<TextView>(R.id.txtTipNotNow)?.setTextColor(ContextCompat.getColor(this, R.color.green))
            findViewById<TextView>(R.id.txtTipNotNow)?.setTag(0)
        }
    }

    /**
     * Same flip for txtTipFifteen.
     */
    private fun toggleFifteenTipBtn(){
        if (findViewById<TextView>(R.id.txtTipFifteen)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipFifteen)?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            findViewById<TextView>(R.id.txtTipFifteen)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipFifteen)?.setTag(1)
        } else {
            findViewById<TextView>(R.id.txtTipFifteen)?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            findViewById<TextView>(R.id.txtTipFifteen)?.setTextColor(ContextCompat.getColor(this, R.color.green))
            findViewById<TextView>(R.id.txtTipFifteen)?.setTag(0)
        }
    }

    /**
     * Same flip for txtTipThirty.
     */
    private fun toggleThirtyTipBtn(){
        if (findViewById<TextView>(R.id.txtTipThirty)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipThirty)?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            findViewById<TextView>(R.id.txtTipThirty)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipThirty)?.setTag(1)
        } else {
            findViewById<TextView>(R.id.txtTipThirty)?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            findViewById<TextView>(R.id.txtTipThirty)?.setTextColor(ContextCompat.getColor(this, R.color.green))
            findViewById<TextView>(R.id.txtTipThirty)?.setTag(0)
        }
    }

    /**
     * Same flip for txtTipSixty.
     */
    private fun toggleSixtyTipBtn(){
        if (findViewById<TextView>(R.id.txtTipSixty)?.tag == 0) {
            findViewById<TextView>(R.id.txtTipSixty)?.setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
            findViewById<TextView>(R.id.txtTipSixty)?.setTextColor(Color.WHITE)
            findViewById<TextView>(R.id.txtTipSixty)?.setTag(1)
        } else {
            findViewById<TextView>(R.id.txtTipSixty)?.setBackgroundResource(R.drawable.product_page_transparent_rectangle)
            findViewById<TextView>(R.id.txtTipSixty)?.setTextColor(ContextCompat.getColor(this, R.color.green))
            findViewById<TextView>(R.id.txtTipSixty)?.setTag(0)
        }
    }


    /**
     * Sends every card in cardList as {"carddata":[{"cardID":...,"cardNumber":...}]}; an empty
     * list sends an empty array. The org.json object becomes the Gson JsonObject the service call
     * takes by parsing its text again.
     */
    private fun saveLoyalityCardData() {
        if(!Functions.isConnected(this)) {
            Functions.showToast(this,getString(R.string.internet_connection), MDToast.TYPE_INFO)
            return
        }

        val params = JSONObject()
        val cardsArray = JSONArray()
        for(card in cardList) {
            val cardItem = JSONObject()
            cardItem.put("cardID",card.ID)
            cardItem.put("cardNumber",card.cardNumber)
            cardsArray.put(cardItem)
        }
        params.put("carddata",cardsArray)
        val gsonObject: JsonObject = JsonParser().parse(params.toString()).getAsJsonObject()
        val callBack = RetroFitService.service
            .frontAPIGetUpdateLoyaltyData(PrefUtils.getSESSION(this),gsonObject)
        callBack.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        // Only statuses other than "200" act: "201" expires the session and any
                        // other status shows the server's message. A "200" reply is silent.
                        if (response.body()?.status != "200") {
                            if (response.body()?.status == "201") {

                                Functions.showToast(this@CheckOutActivity,getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                SharedPrefManager.setCartData(this@CheckOutActivity,null)
                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                                finish()
                                return
                            } else {
                                Functions.showToast(this@CheckOutActivity,response.body()!!.message, MDToast.TYPE_ERROR)
                            }
                        }
                    } else {
                        if (!isFinishing) {
                            Functions.openAlertDialog(this@CheckOutActivity)
                        }
                    }
                } else {
                    Functions.showToast(this@CheckOutActivity,getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                }

            }

            // A network failure only closes the progress indicator and logs.
            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                closeProgress()
                Log.e("getUpdateLoyaltydata", "" + t.printStackTrace())
            }
        })
    }

    /**
     * Sets up the fragments, the lists, the default card method and the amounts from the intent,
     * then starts the account request. onCreate calls it once.
     */
    private fun initViews() {
        contactDetailsFragment = ContactDetailsFragment(this)
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        // commit schedules the transaction rather than running it immediately, so the fragment's
        // views may not exist yet when later code in this method runs.
        ft.add(R.id.flContactDeatils, contactDetailsFragment!!)
        ft.commit()

        appEventsLogger = AppEventsLogger.newLogger(this);

        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

        // Card payment is the default until the wallet reply switches to wallet or walletpeach.
        loadPaymentButton(PaymentMethod.peach)
        // charityAmount is still 0.0 here, so cartTotal equals the intent's "cartTotal" extra.
        cartTotal = intent.getDoubleExtra("cartTotal", 0.0) + charityAmount
        leaveAtMyDoorDelivery = intent.getStringExtra("LEAVE_AT_MY_DOOR_DELIVERY") ?: ""
        couponName = intent.getStringExtra("coupon") ?: ""
        couponDiscount = intent.getDoubleExtra("discount", 0.0)
        deliveryFeeTotal = intent.getDoubleExtra("deliveryFeeTotal", 0.0)
        serviceFeeTotal = intent.getDoubleExtra("serviceFeeTotal", 0.0)
        findViewById<TfTextView>(R.id.txtCartTotal_Checkout).setText("R" + Functions.formatNumber(cartTotal))
        MyAccountApi()

        var ss1 = SpannableString("By clicking the ‘Proceed with payment’ button, you\n" + "confirm that you have read, understood and accept our Terms and Condition")
        var spannable: Spannable = SpannableStringBuilder(ss1)
        var yellowSpan = ForegroundColorSpan(resources.getColor(R.color.green))
        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.green)), 16, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(yellowSpan, 104, 124, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

        // Until getAddressType replies, the list uses the still-empty type list and a handler that
        // ignores taps.
        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
                (GetAddressesTypeEditAdapter(this, getAddressesTypeList,
                        customerAdd.addressTypeID, AddressTypeNoOpClick()))


        substituteFragment = SubstituteRefundFragment(this,1)
        val ft2: FragmentTransaction = supportFragmentManager.beginTransaction()
        ft2.add(R.id.flSubstitute,substituteFragment!!)
        ft2.commit()

        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.visibility = View.VISIBLE
        // Reads substituteOption from the fragment object just after its transaction is committed,
        // so the summary starts from the value the object holds before it is attached.
        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.setText(substituteFragment!!.substituteOption)


        // Calling the toggle twice leaves the card's visibility unchanged but makes the label, tab
        // background and icon colour match it. A card that starts visible ends visible with
        // "Close"; one that starts gone ends gone with "Edit".
        toggleDeliveryDateTimeView()
        toggleDeliveryDateTimeView()
        configureAlcoholDisclaimerView()
    }

    /**
     * Handler for the first address-type adapter. Taps are ignored until getAddressType installs
     * AddressTypeClick.
     */
    class AddressTypeNoOpClick internal constructor() : GetAddressesTypeEditAdapter.OnItemClick {
        override fun onItemClick(addressTypeID: Int, name: String?) {}
    }

    /**
     * Shows the alcohol card only when the stored cart reports an alcohol item, filled with the
     * cart's message title and text. No stored cart counts as no alcohol.
     */
    private fun configureAlcoholDisclaimerView() {
        val cartData = SharedPrefManager.getCartData(this)
        val hasAlcoholProduct = cartData?.hasAlcoholItem ?: false


        findViewById<CardView>(R.id.alcoholCardView).visibility =if(hasAlcoholProduct) View.VISIBLE else View.GONE
        if(hasAlcoholProduct) {
            findViewById<TfTextView>(R.id.alcoholTitleTextView).setText(cartData?.alcoholMessage?.title)
            findViewById<TfTextView>(R.id.alcoholDescriptionTextView).setText(cartData?.alcoholMessage?.text)
        }


    }

    /**
     * Flips the date and time card according to its current visibility and changes the label, tab
     * background, summary visibility and icon colour to match. DeliveryTimeClick calls it after a
     * slot is tapped.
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

    /**
     * Sends the option with type "U" for a valid session of a real user and "G" otherwise. Both
     * callbacks only close the progress indicator, so the result does not affect the order flow.
     */
    private fun updateSubstitute(substitutionOption: String) {


        if (!isFinishing)
            showProgress()

        var req = UpdateSubstituteReq()
        req.substitute_option = substitutionOption
        req.type = (if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) "U" else "G")

        CartService.UpdateSubstitute(
            PrefUtils.getSESSION(this), req, object : CartService.OnGetCart {
                override fun onGetCart(
                    it: BaseResponseServerless<GetCartApiResponse>, status: Int
                ) {
                    closeProgress()
                }

                override fun onError() {
                    closeProgress()
                }

            })
    }

    /**
     * Loads the bookable dates for the stored session. On a 2xx reply it keeps the open dates,
     * labels them, selects the first, fills the date list and loads that date's slots. Each
     * successful load sets bookSlotDate back to the first open date, replacing an earlier pick.
     */
    private fun availableDateSlots() {
        CheckoutService.getAvailableDates(PrefUtils.getSESSION(this@CheckOutActivity),
            null,
            allowEmptyCart = false,
            isDynamicDeliveries = true,
            onGetAvailableDates = object : CheckoutService.OnGetAvailableDates {
                override fun onSuccess(
                    response: BaseResponseServerless<List<AvailableDateSlotResponse>>, status: Int
                ) {
                    closeProgress()
                    if (status in 200..299) {
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                        val sdfToDisplay = SimpleDateFormat("EEEE, dd MMM", Locale.ENGLISH)
                        val sdfToDisplay2 = SimpleDateFormat("dd MMM", Locale.ENGLISH)
                        // The list is rebuilt rather than appended to, so a reload does not
                        // duplicate dates.
                        availableDates = emptyList<AvailableDateSlotResponse>().toMutableList()
                        response.details!!.let {
                            if (it.isNotEmpty()) {
                                for (i in it.indices) {
                                    if (it[i].isOpen != 0) {
                                        availableDates.add(it[i])
                                    }
                                }
                            }
                        }
                        // Labels follow the local day. A date parsed as today reads "Today, " plus
                        // day and month, the next day reads "Tomorrow, " plus the same, and later
                        // dates use the full weekday form. isToday on the time minus one day is
                        // true exactly when the date is tomorrow.
                        for (i in availableDates.indices) {
                            val d = sdf.parse(availableDates[i].date)
                            if (DateUtils.isToday(d.time)) {
                                availableDates[i].displayDate = (
                                    "Today, ".plus(
                                        sdfToDisplay2.format(
                                            d
                                        )
                                    )
                                )
                            } else if (DateUtils.isToday(d.time - DateUtils.DAY_IN_MILLIS)) {
                                availableDates[i].displayDate = (
                                    "Tomorrow, ".plus(
                                        sdfToDisplay2.format(
                                            d
                                        )
                                    )
                                )
                            } else availableDates[i].displayDate = (sdfToDisplay.format(d))
                        }
                        // With no open dates, bookSlotDate keeps its previous value, which is
                        // empty at first. Parsing an empty string throws, and the catch shows the
                        // raw string instead.
                        if (availableDates.size > 0) bookSlotDate = availableDates[0].date
                        var date = Date()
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
                        // The date tab is styled as active while the date list is visible.
                        loadDeliveryButton(1)
                        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).adapter =
                            DeliveryDateAdapter(this@CheckOutActivity,
                                availableDates,
                                DeliveryDateClick(this@CheckOutActivity, sdfToDisplay))
                        // Slots load at once for the first open date, so a time is preselected
                        // too.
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

                // A failure only logs; the date list keeps whatever adapter it had.
                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[CHECKOUT_AVAIL_DATES]", t.message.orEmpty())
                    t.printStackTrace()
                }
            })
    }

    /** Click listener for delivery date selection. */
    class DeliveryDateClick internal constructor(
        private val activity: CheckOutActivity,
        private val sdfDay: SimpleDateFormat
    ) : DeliveryDateAdapter.OnDateClick {
       /**
        * Greys both delivery-type labels and stores the tapped date. It then tries each pattern in
        * R.array.date_formats in turn, and the first that parses formats the summary with sdfDay;
        * if none parses, the summary becomes empty. Finally it switches to the time list and loads
        * that date's slots.
        */
       override fun onDateClick(position: Int) {
          activity.findViewById<TfTextView>(R.id.txtDeliveryDateSLOW).setTextAppearance(
              activity.application, R.style.TextUnSelected
          )
          activity.findViewById<TfTextView>(R.id.txtDeliveryDatePDL).setTextAppearance(
              activity.application, R.style.TextUnSelected
          )
          activity.bookSlotDate = (activity.availableDates.get(position) as AvailableDateSlotResponse).date

          var txtDate: String? = ""
          val formats = activity.resources.getStringArray(R.array.date_formats)
          for (i in formats.indices) {
              try {
                  val date = SimpleDateFormat(
                      formats[i], Locale.ENGLISH
                  ).parse(activity.bookSlotDate)
                  txtDate = sdfDay.format(date)
                  break
              } catch (ignored: ParseException) {
              }
          }
          activity.findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
              txtDate

          activity.findViewById<RecyclerView?>(R.id.rvDeliveryDateCheckOut)!!.setVisibility(
                  View.GONE)
          activity.findViewById<RecyclerView?>(R.id.rvDeliveryTimeCheckOut)!!.setVisibility(
                  View.VISIBLE)
          activity.loadDeliveryButton(2)
          activity.getTimeSlot(activity.bookSlotDate)
       }
    }

    /**
     * Any reply, even one with a failed status, first calls availableDateSlots, so the dates load
     * whether or not the balance arrives. A network failure skips them.
     */
    private fun checkWalletBalance() {
        val call = RetroFitService.service.getWalletBalance(
            PrefUtils.getSESSION(this)
        )

        call.enqueue(object : Callback<BaseResponse<GetWalletBalanceResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<GetWalletBalanceResponse>>,
                response: Response<BaseResponse<GetWalletBalanceResponse>>
            ) {
                availableDateSlots()
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        if (response.body()?.details != null && response.body()?.status == "200") {
                            // A non-zero balance selects the wallet and shows its row. If
                            // cartTotal exceeds the balance, the split buttons appear and
                            // walletpeach is selected: a cart of 500.0 with a balance of 120.0
                            // gives an outstanding 380.0. A balance of 600.0 keeps wallet alone
                            // and walletAmount at 0.0. A zero or missing balance hides the wallet
                            // rows and keeps peach.
                            if (response.body()?.details?.balance != null && response.body()?.details?.balance != 0.0) {
                                loadPaymentButton(PaymentMethod.wallet)
                                findViewById<LinearLayout>(R.id.llOneCartWallet_ContactDetails).visibility =
                                    View.VISIBLE
                                findViewById<TfTextView>(R.id.txtWalletBal_Checkout).text =
                                    "R${Functions.formatNumber(response.body()!!.details!!.balance)}"
                                if (cartTotal > response.body()!!.details!!.balance) {
                                    findViewById<LinearLayout>(R.id.llOutStanding).visibility =
                                        View.VISIBLE
                                    findViewById<TfTextView>(R.id.txtPayWalletPeach).visibility =
                                        View.VISIBLE
                                    findViewById<TfTextView>(R.id.txtPayWalletOzow).visibility =
                                        View.VISIBLE
                                    loadPaymentButton(PaymentMethod.walletpeach)
                                    walletAmount = response.body()!!.details!!.balance
                                    // This outstanding figure leaves out tip and donation;
                                    // updateTotalsUI recomputes it with them on the next tip or
                                    // donation change.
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

                            // The same expiry steps as sessionTimedOut, written out inline.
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
                        // A body with no status opens the generic alert; in this case the date
                        // loading has already been started above.
                        if (!isFinishing)
                            Functions.openAlertDialog(this@CheckOutActivity)
                    }
                }
            }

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
     * Sends device name, OS, push token and app version with the account request.
     * responseCallMyAccount handles the reply and closes the progress indicator shown here.
     */
    private fun MyAccountApi() {
        showProgress()
        val req = MyAccountApiReq()
        req.deviceName = Functions.getDeviceName()
        req.deviceOS = Functions.getDeviceOS()
        req.deviceToken = PrefUtils.getFCMToken(this)
        req.appVersion = Functions.getAppVersion()

        val call = RetroFitService.service.getMyAccountAPI(PrefUtils.getSESSION(this), req)

        call.enqueue(responseCallMyAccount)


    }

        /**
         * Loads the cards and rebuilds the list adapter in "CheckOut" mode. Success is judged by
         * the HTTP code. Retrofit has a body only for 2xx codes, so errors arrive in the outer
         * else with the HTTP message.
         */
        private fun getLoyaltyCards() {
                showProgress()
                RetroFitService.serverlessService.getLoyaltyCards(
                        PrefUtils.getSESSION(this@CheckOutActivity)
                ).enqueue(object : Callback<BaseResponse<List<LoyaltyCard>>> {
                        override fun onResponse(
                                call: Call<BaseResponse<List<LoyaltyCard>>>,
                                response: Response<BaseResponse<List<LoyaltyCard>>>
                        ) {
                                if (response.body() != null) {
                                        closeProgress()
                                        if (response.code().toString() == "200") {
                                                cardList = response.body()!!.details as MutableList<LoyaltyCard>
                                                myLoyaltyCardAdapter = MyLoyaltyCardAdapter(this@CheckOutActivity)
                                                findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).layoutManager = LinearLayoutManager(this@CheckOutActivity)
                                                findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).adapter = myLoyaltyCardAdapter
                                                myLoyaltyCardAdapter?.setIsFrom("CheckOut")
                                                myLoyaltyCardAdapter?.setLoyaltyCardList(cardList)
                                                myLoyaltyCardAdapter?.notifyDataSetChanged()

                                        } else if (response.code().toString() == "201") {
                                                Functions.showToast(this@CheckOutActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                                PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                                SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                                // Sign-in opens here with "CheckOut" through the
                                                // two-argument launchActivity.
                                                SignInActivity.launchActivity(this@CheckOutActivity, "CheckOut")
                                                finish()
                                        } else {
                                                Functions.showToast(this@CheckOutActivity, response.message()
                                                                ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                                        }
                                } else {
                                        closeProgress()
                                        Functions.showToast(this@CheckOutActivity, response.message()
                                                        ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                                }

                        }

                        override fun onFailure(call: Call<BaseResponse<List<LoyaltyCard>>>, t: Throwable) {
                                closeProgress()
                                Log.e("GET_LOYALTY_CARDS", t.message.toString())
                        }

                })
        }

        /**
         * Sends the trimmed name, surname and phone from the contact fragment. The callback runs
         * only for a 2xx reply; on 401, other statuses or network errors the order is not created.
         * Copying the field into a local lets Kotlin smart-cast it to non-null.
         */
        private fun updateProfileInfo(callback: () -> Unit) {
                if (!isFinishing) showProgress()

                val contactDetailsFragment = contactDetailsFragment
                if (contactDetailsFragment == null) {
                        callback()
                        return
                }

                val reqObj = UpdateProfileRequest().apply {
                        fname = contactDetailsFragment.getName().trim()
                        sname = contactDetailsFragment.getSurname().trim()
                        phone = contactDetailsFragment.getMobileNumber().trim()
                }

                CustomerService.updateProfile(

                        this,
                        PrefUtils.getSESSION(this),
                        reqObj,

                        object : CustomerService.OnUpdateProfile {

                                override fun onSuccess(response: BaseResponseServerless<UserEditResponse>, status: Int) {

                                        closeProgress()

                                        // Any status from 200 to 299 counts as success.
                                        when (status) {

                                                in 200..299 -> callback()

                                                401 -> {

                                                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                                                        // On 401 sign-in opens with "edit_profile", and the
                                                        // toast is shown after finish().
                                                        SignInActivity.launchActivity(this@CheckOutActivity, "edit_profile", false)

                                                        finish()

                                                        Functions.showToast(
                                                                this@CheckOutActivity,
                                                                response.message ?: getString(R.string.session_time_out),
                                                                MDToast.TYPE_ERROR
                                                        )

                                                }

                                                else -> {

                                                        if (!isFinishing) {

                                                                Functions.showToast(
                                                                        this@CheckOutActivity,
                                                                        response.message
                                                                                ?: "Something went wrong, couldn't update account information",
                                                                        MDToast.TYPE_ERROR
                                                                )
                                                        }
                                                }
                                        }
                                }

                                override fun onError(t: Throwable) {

                                        if (!isFinishing) {
                                                closeProgress()
                                        }

                                        Log.e("[CHECKOUT_UPDATE_PROF]", t.message ?: "")
                                        t.printStackTrace()

                                }
                        }
                )
        }

        /**
         * A blank date is replaced with today's date in yyyy-MM-dd, formatted in the default
         * locale. A 2xx reply with slots picks the first slot and fills the time list. A reply
         * with no slots hides the list and returns the user to the date tab.
         */
        internal fun getTimeSlot(dateOriginal: String) {
                var date = dateOriginal

                // If the incoming date is blank, use today
                if (date.isBlank()) {
                        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                        date = today
                }

                CheckoutService.getSlotsServerless(
                        PrefUtils.getSESSION(this),
                        date,
                        false,
                        true,
                        null,
                        object : CheckoutService.OnGetSlots {
                                @Throws(ParseException::class)
                                override fun onSuccess(response: BaseResponseServerless<List<TimeSlotResponse>>, status: Int) {

                                        closeProgress()

                                        when (status) {
                                                in 200..299 -> {
                                                        if (response.details != null && response.details!!.isNotEmpty()) {

                                                                timeSlotResponseList = response.details!!.toMutableList()

                                                                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                                                                val format = SimpleDateFormat("EEEE, dd MMM")
                                                                // The header date comes from bookSlotDate, or from the
                                                                // date requested when bookSlotDate is blank, so the
                                                                // slots and the shown day can disagree if the two
                                                                // differ; both the default selection and every later
                                                                // tap format this same firstDate.
                                                                val firstDate = dateFormat.parse(if (bookSlotDate.isBlank()) date else bookSlotDate)

                                                                // The first slot is preselected: bookSlotTime and
                                                                // timeSlot both take its timestamp, and the summary
                                                                // reads the weekday date followed by the slot's from
                                                                // and to times.
                                                                if (timeSlotResponseList.size > 0) {
                                                                        bookSlotTime = timeSlotResponseList[0].timestamp.toString()
                                                                        timeSlot = timeSlotResponseList[0].timestamp

                                                                        findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                                                                "${format.format(firstDate)}, ${timeSlotResponseList[0].delivery_from} - ${timeSlotResponseList[0].delivery_to}"
                                                                }

                                                                // DeliveryTimeClick receives the same header date,
                                                                // so taps show it with the tapped slot's times.
                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).adapter =
                                                                        DeliveryTimeAdapter(
                                                                                this@CheckOutActivity,
                                                                                timeSlotResponseList,
                                                                                DeliveryTimeClick(this@CheckOutActivity, format, firstDate)
                                                                        )

                                                        } else {

                                                                // ---------- NO SLOTS AVAILABLE ----------
                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE

                                                                // Show correct message depending on the date
                                                                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                                                                // The message depends on whether the requested date
                                                                // equals today's date, both compared as yyyy-MM-dd
                                                                // text.
                                                                if (date == today) {
                                                                        Functions.showToast(
                                                                                this@CheckOutActivity,
                                                                                "Sorry, there's no time slots available for today",
                                                                                MDToast.TYPE_INFO
                                                                        )
                                                                } else {
                                                                        Functions.showToast(
                                                                                this@CheckOutActivity,
                                                                                "Sorry, there's no time slots available for the selected day",
                                                                                MDToast.TYPE_INFO
                                                                        )
                                                                }

                                                                // Switch to Delivery Date tab
                                                                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.white))
                                                                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)

                                                                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.green))
                                                                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)

                                                                // Styles the tabs as loadDeliveryButton(1) does, but
                                                                // keeps the current row listeners.
                                                                findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.VISIBLE
                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE
                                                        }
                                                }

                                                // Expiry for the slot call arrives as HTTP 401.
                                                401 -> {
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
                                                }

                                                else -> {
                                                        if (!isFinishing) {
                                                                Functions.showToast(
                                                                        this@CheckOutActivity,
                                                                        response.message ?: "Something went wrong, couldn't get the next available slot",
                                                                        MDToast.TYPE_ERROR
                                                                )
                                                        }
                                                }
                                        }
                                }

                                // A failure only logs; the current selection stays unchanged.
                                override fun onError(t: Throwable) {
                                        closeProgress()
                                        Log.e("[CART_FRAG_GET_SLOTS]", t.message ?: "")
                                        t.printStackTrace()
                                }
                        }
                )
        }

        /** Click listener for delivery time slot selection. */
        class DeliveryTimeClick internal constructor(
            private val activity: CheckOutActivity,
            private val sdfDay: SimpleDateFormat,
            private val deliveryDate: Date
        ) : DeliveryTimeAdapter.OnTimeClick {
           /**
            * Stores the tapped slot's timestamp in both bookSlotTime and timeSlot and writes the
            * summary from the fixed deliveryDate and the slot's times. It then flips the date and
            * time card, closing it when open, and posts the scroll so it runs after the view
            * update.
            */
           override fun onTimeClick(position: Int) {
              activity.bookSlotTime = "" + (activity.timeSlotResponseList.get(position) as TimeSlotResponse).timestamp
              activity.timeSlot = (activity.timeSlotResponseList.get(position) as TimeSlotResponse).timestamp
              activity.findViewById<TextView?>(R.id.txtDeliveryDateTimeDescription)!!.setText(
                      (sdfDay.format(deliveryDate) + ", " + (activity.timeSlotResponseList.get(
                              position) as TimeSlotResponse).delivery_from) +
                      " - " + (activity.timeSlotResponseList.get(position) as TimeSlotResponse).delivery_to)
              activity.toggleDeliveryDateTimeView()
              val v: NestedScrollView = activity.findViewById<NestedScrollView>(R.id.scrollv)
              v.post({ activity.findViewById<NestedScrollView?>(R.id.scrollv)!!.fullScroll(130) })
           }
        }

    /**
     * Runs only when the intent carries "shoppingListName". launchActivity always puts that extra,
     * so it can also be an empty string. The order id links the saved list to the new order, and a
     * "200" reply needs no further action.
     */
    private fun saveShoppingListList() {
        val shoppingListName = intent.getStringExtra("shoppingListName")
        if (shoppingListName != null) {
            val orderToWishlistReq = OrderToWishlistReq(orderId, shoppingListName)

            RetroFitService.service.getOrderToWishlistFront(
                PrefUtils.getSESSION(this),
                orderToWishlistReq
            )
                .enqueue(object : Callback<BaseResponse<Any>> {
                    override fun onResponse(
                        call: Call<BaseResponse<Any>>,
                        response: Response<BaseResponse<Any>>
                    ) {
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
                            if (!this@CheckOutActivity.isFinishing) {
                                Functions.openAlertDialog(this@CheckOutActivity)
                            }
                            Log.e("ECONNRESET", "ECONNRESET")
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                        t.printStackTrace()
                        Log.e("getOrderToWishlistFront", "" + t)
                    }
                })

        }
    }

    /**
     * Opens the checkout SDK for the checkout id from the payment reply, with the brands from
     * Functions.getPaymentBrands and the provider mode constant. It also sets a shopper result URL
     * built from R.string.callback plus "://callback", always stores payment details and requires
     * the total amount. Request code 242 must match the check in onActivityResult.
     */
    private fun initPeachSDK(it: PeachBaseResponse<PeachResponse>) {
        Log.e("[CHECKOUT_ID]", "CheckoutID: ${it.details.id}");
        val checkoutSettings = CheckoutSettings(
            it.details.id,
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
        // The order id is added as an intent extra.
        intent.putExtra("orderId",orderId.toString())
        startActivityForResult(intent, 242)
    }

    /**
     * Resets all six method buttons to green text on a transparent background, hides the four
     * detail panels and records the method, then highlights the choice. The split methods
     * highlight two buttons, the split button and the wallet button, and show the wallet panel.
     * ipay also opens a warning dialog each time it is selected.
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
                // OK closes the warning; a tap outside closes it too.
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
     * 1 marks the date tab active and replaces the time row's listener with one that needs a
     * chosen date before showing the time list. 2 marks the time tab active and replaces the date
     * row's listener with one that shows the date list. Any other value changes nothing, and
     * neither branch loads data.
     */
    internal fun loadDeliveryButton(position: Int) {
        when (position) {
            1 -> {
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setTextColor(resources.getColor(R.color.white))
                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.green))
                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)
                findViewById<LinearLayout>(R.id.llDeliveryTime).setOnClickListener {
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
     * Builds the order request from this screen's fields and sends it. A 2xx reply stores the
     * order id, fills paymentReq, saves the shopping list and starts payment. 401 signs out, 426
     * asks for an app update, and any other status shows a toast.
     */
    internal fun createOrder() {
        if (!isFinishing)
            showProgress()

        val createOrderRequest = CreateOrderRequestServerless().apply {
            hasChat = true
            allowExpensiveSubs = true
            timeslot = this@CheckOutActivity.timeSlot
            // The address's instructions, then the driver's note as its section sums it up (leave at
            // my door or call on arrival, and the note).
            deliveryInstruction = (findViewById<TfEditText>(R.id.edtDeliveryinstructions).text.toString() + "\n\n" + findViewById<TextView>(R.id.txtDescDriverNotes).text).trim()
            // Precedence makes this `refundOption ?: (1 > 0)`, so with no substitute fragment
            // the refund goes to the wallet; otherwise the fragment's own value is passed straight
            // through.
            refundToWallet = substituteFragment?.refundOption?:1 >0
            // Donation, charity id and tip are copied as they stand now, so changes made after
            // this point do not reach the order.
            this.charityAmount = this@CheckOutActivity.charityAmount
            charityID = this@CheckOutActivity.charityID
            tip = this@CheckOutActivity.tippedAmount
            isDynamicDeliveries = true
        }
        OrdersService.createOrder(applicationContext, PrefUtils.getSESSION(this), createOrderRequest,object  : OrdersService.OnCreateOrder{
            override fun onCreateOrder(it: BaseResponseServerless<CreateOrderResponse>, status: Int) {
                closeProgress()
                when (status) {
                    in 200..299 -> {
                        // The order id must be stored before the payment request is filled, since
                        // orderID is read back through orderId; the `!!` throws if a 2xx
                        // response carries no details.
                        orderId = it.details!!.orderID.toLong()
                        paymentReq.orderID = orderId.toString()
                        paymentReq.order_amount = it.details!!.netAmount
                        paymentReq.paymentType = paymentMethod.toString()
                        // The shopping list is saved only after the order exists, because
                        // OrderToWishlistReq is built from orderId, which is still 0 before
                        // this point.
                        saveShoppingListList()
                        // Payment uses the same method whose name was just stored in paymentType.
                        clickListner(paymentMethod)
                    }
                    401 -> {
                        Functions.showToast(this@CheckOutActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        /*Expire session*/
                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
                        SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                        finish()
                    }
                    // 426 shows a dialog that only its UPDATE button closes; that button opens the
                    // store.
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
                        if (!this@CheckOutActivity.isFinishing) {
                            Functions.showToast(this@CheckOutActivity, it.message ?: "Something went wrong, couldn't place your order", MDToast.TYPE_ERROR)
                        }
                    }
                }
            }
            // A network failure only logs. No order id is stored, so payment does not start.
            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[CREATE_ORDER_+_ORDER]", t.message?:"")
                t.printStackTrace()
            }
        })
    }

    /**
     * Only request code 242, the checkout SDK started by initPeachSDK, is handled. Result 100
     * sends notifyReq to makePeachNotify and completes the purchase on "200". 101 shows the
     * shopper-cancel message, 102 logs and shows the error from the SDK extra, and other result
     * codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("[RECEIVED_DATA]", "$requestCode :: $resultCode")
        super.onActivityResult(requestCode, resultCode, data)
        // Result of the Peach Payments checkout screen
        if (requestCode == 242) {
            when (resultCode) {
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
                                    // A null body fails both status checks and falls to the else
                                    // branch, whose message then becomes "An unexpected error
                                    // occurred".
                                    val peachNotifyResponse = response.body()
                                    when {
                                        peachNotifyResponse?.status == "200" -> {

                                            logpostCheckoutEvent(
                                                Gson().toJson(SharedPrefManager.getCartData(this@CheckOutActivity)),
                                                orderId.toString(),
                                                "product",
                                                PrefUtils.getCartItem(this@CheckOutActivity),
                                                false
                                            )
                                            sendPurchaseAnalytic(orderId, cartTotal)

                                            // The same confirmation path as the wallet branch in
                                            // clickListner.
                                            OrderConfirmationActivity.launchActivity(
                                                this@CheckOutActivity,
                                                orderId,
                                                cartTotal.toString(),
                                                paymentMethod.toString()
                                            )

                                        }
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
                        101 -> {
                            val mssg = getString(R.string.shopper_cancel)
                            Functions.showToast(
                                this@CheckOutActivity ,
                                mssg,
                                MDToast.TYPE_ERROR
                            )

                        }
                        102 -> {
                            // The error is read from the SDK's result extra; its info, message and
                            // code are logged, and the toast shows the error object's text.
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


    /**
     * Here pos is the address type id to mark as selected, and it shadows the field of the same
     * name. On "200" with types, the building-name row follows the default address's type, and the
     * adapter is replaced with one whose taps update the address type.
     */
    private fun getAddressType(pos: Int) {
        if (Functions.isConnected(this)) {

            val call = RetroFitService.service.getAddressesType()

            call.enqueue(object : Callback<BaseResponse<List<GetAddressesTypeResponse>>> {
                override fun onResponse(call: Call<BaseResponse<List<GetAddressesTypeResponse>>>, response: Response<BaseResponse<List<GetAddressesTypeResponse>>>) {
                    if (response.body() != null) {
                            if ((response.body() as BaseResponse<*>?)!!.status != null) {
                                if ((response.body() as BaseResponse<*>?)?.status.equals("200") && (response.body() as BaseResponse<*>?)?.details != null && ((response.body() as BaseResponse<*>?)!!.details as List<*>).isNotEmpty()) {

                                        getAddressesTypeList = (response.body() as BaseResponse<*>).details as MutableList<GetAddressesTypeResponse>

                                        addressType = customerAdd.addressType

                                        // Only the exact text "Home" hides the building row. Any
                                        // other type, such as "Office", shows the row with the
                                        // label "Office Details *".
                                        if (addressType.equals("Home")) {
                                            findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.GONE
                                        } else {
                                            findViewById<LinearLayout>(R.id.llBuldingName).visibility = View.VISIBLE
                                            findViewById<TfTextView>(R.id.txtBuldingType).text = addressType + " Details *"
                                        }

                                        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
                                            GetAddressesTypeEditAdapter(this@CheckOutActivity, getAddressesTypeList, pos,
                                                // Keeps the building details row in step with the chosen address type
                                                AddressTypeClick(this@CheckOutActivity))


                                    } else if ((response.body() as BaseResponse<*>?)?.status.equals("201")) {
                                        // On "201" the screen finishes before the expiry toast is
                                        // shown.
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
                                if (!isFinishing) {
                                    Functions.openAlertDialog(this@CheckOutActivity)
                                }
                            }
                    } else {
                        val mssg = getString(R.string.something_went_wrong)
                        Functions.showToast(this@CheckOutActivity, mssg, MDToast.TYPE_ERROR)
                    }
                }

                // A failure only logs, and the tap-ignoring adapter from initViews remains.
                override fun onFailure(call: Call<BaseResponse<List<GetAddressesTypeResponse>>>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("getAddressesType", "$t")
                }
            })
        } else {
            val mssg = getString(R.string.internet_connection)
            Functions.showToast(this, mssg, MDToast.TYPE_INFO)
        }
    }

    /** Click listener for address type selection. */
    class AddressTypeClick internal constructor(
       private val activity: CheckOutActivity
    ) : GetAddressesTypeEditAdapter.OnItemClick {
       /**
        * Stores the tapped id and name; a null name is stored as "", which is not "Home", so the
        * building row shows.
        */
       override fun onItemClick(addressTypeID: Int, name: String?) {
          activity.addressTypeID = addressTypeID
          activity.addressType = name ?: ""
          if (activity.addressType != "Home") {
             activity.findViewById<LinearLayout?>(R.id.llBuldingName)!!.setVisibility(View.VISIBLE)
             activity.findViewById<TfTextView?>(R.id.txtBuldingType)!!
                .setText(name + " Details *")
          } else {
             activity.findViewById<LinearLayout?>(R.id.llBuldingName)!!.setVisibility(View.GONE)
          }
       }
    }


    /**
     * Logs a purchase to the app events logger, valued at cartTotal in ZAR, with the given
     * content, id, type, item count and a 0 or 1 payment-info flag. appEventsLogger is set in
     * initViews, so this must not run before onCreate.
     */
    fun logpostCheckoutEvent(
        contentData: String,
        contentId: String,
        contentType: String,
        numItems: Int,
        paymentInfoAvailable: Boolean
    ) {
        val totalBD = cartTotal
        val parameters = Bundle()
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems)
        parameters.putInt(
            AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE, if (paymentInfoAvailable) 1 else 0
        )
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "ZAR")
        appEventsLogger!!.logPurchase(BigDecimal.valueOf(totalBD), Currency.getInstance("ZAR"), parameters)
    }

    /**
     * Reports the completed checkout with the coupon and fee details from the intent. A separate
     * tip event is sent only when the tip is not zero.
     */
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

        if (tippedAmount != 0) {
            SegmentAnalytics.userTipped(this, tippedAmount)
        }
    }

    /**
     * Redraws the loyalty list with its current data when the screen restarts; onResume follows
     * and reloads the cards.
     */
    override fun onRestart() {
        super.onRestart()
        findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).adapter?.notifyDataSetChanged()
    }

    companion object {

        /**
         * Builds, but does not show, a cancelable dialog with msg in the layout's text view. The
         * first Dialog assigned is replaced by builder.create(). The button lambda reads the
         * variable when clicked, so it dismisses the created dialog.
         */
        fun apiCallErrorDialog(msg: String, context: Context, activity: Activity): Dialog {

            val builder: AlertDialog.Builder =
                AlertDialog.Builder(context)
            var alert_dialog_buy_now = Dialog(context)
            val factory: LayoutInflater = activity.layoutInflater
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


        /**
         * Puts every value under the extra keys that initViews and saveShoppingListList read;
         * renaming a key on one side only makes that value fall back to its default. Nothing
         * happens when activity is null.
         */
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
            activity?.let {
                val intent = Intent(activity, CheckOutActivity::class.java)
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
