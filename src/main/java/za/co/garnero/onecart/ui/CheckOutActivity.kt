package za.co.garnero.onecart.ui

import android.content.DialogInterface
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.facebook.appevents.AppEventsLogger
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.MyLoyaltyCardAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.ContactDetailsFragment
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.NotifyReq
import za.co.garnero.onecart.model.reqPojo.PaymentReq
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.ContactDetail
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel

class CheckOutActivity : BaseActivity() {

    var timeSlotResponseList: MutableList<TimeSlotResponse> = ArrayList()
    var availableDates: MutableList<AvailableDateSlotResponse> = ArrayList()
    private var orderId: Long = 0
    private var timeSlot: Long = 0

    var customerDetail = ContactDetail()
    var customerAdd = CustomerAddresses()

    var getAddressesTypeList = mutableListOf<GetAddressesTypeResponse>()

    private var cartTotal = 0.0
    private var deliveryFeeTotal = 0.0
    private var serviceFeeTotal = 0.0

    private var walletAmount = 0.0
    /**
     * Tips are whole numbers, unlike the other money fields, which are doubles.
     */
    private var tippedAmount = 0
    private var charityAmount = 0.0

    private var couponDiscount = 0.0
    private var couponName = ""

    private var bookSlotDate = ""
    private var bookSlotTime = ""

    private var addressType = ""
    /**
     * -1 means no address type has been picked yet; valid positions start at 0.
     */
    private var pos = -1
    private var addressTypeID = 0

    private var paymentReq = PaymentReq()

    private var cardList: List<LoyaltyCard> = ArrayList()


    private var scannedLoyaltyCardNum = ""

    private var leaveAtMyDoorDelivery = ""
    private var notifyReq = NotifyReq()
    /**
     * Card payment through peach is assumed until the wallet balance or the user's choice changes
     * it.
     */
    private var paymentMethod: PaymentMethod = PaymentMethod.peach

    private var data = ""


    /**
     * The five ways an order can be paid: wallet alone, one of two card gateways alone, or the
     * wallet balance combined with one of those gateways.
     */
    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    private var charityDetails: SanityCharityResponseModel? = null
    private var charityID = 0
    private var myLoyaltyCardAdapter: MyLoyaltyCardAdapter? = null

    private var contactDetailsFragment: ContactDetailsFragment? = null
    private var substituteFragment: SubstituteRefundFragment? = null

    /**
     * Set when a toggle should be undone on its next tap instead of being applied.
     */
    private var shouldUncheckNextTime = false
    /**
     * Decides whether the address form opens expanded once the default address loads; otherwise
     * only the one-line summary shows.
     */
    private var shouldExpandAddressView = false

    /**
     * @property appEventsLogger instance of facebook app events logger
     */
    private var appEventsLogger: AppEventsLogger? = null

    // Fills the contact details and the default delivery address from the account response
    private val responseCallMyAccount: Callback<BaseResponse<GetMyAccount_APIResponse?>?> =
        object : Callback<BaseResponse<GetMyAccount_APIResponse?>?> {
            override fun onResponse(
                call: Call<BaseResponse<GetMyAccount_APIResponse?>?>,
                response: Response<BaseResponse<GetMyAccount_APIResponse?>?>
            ) {
                closeProgress()
                // A null body (an HTTP error or an unparsable reply) is ignored without a message;
                // only the progress indicator is closed.
                if (response.body() != null) {
                    // The server reports its outcome in the body's status string: "200" is
                    // success, "201" an expired session, "203" a message the user must
                    // acknowledge.
                    if (response.body()?.status != null && response.body()?.status == "200") {

                        if (response.body()!!.details != null) {
                            // The wallet balance is fetched again only after a successful account
                            // response, so the payment split is based on a live session.
                            checkWalletBalance()

                            if (response.body()!!.details!!.contact_detail != null) {
                                customerDetail = response.body()!!.details!!.contact_detail!!
                                // contactDetailsFragment must already be attached before this
                                // callback runs; a null fragment throws here.
                                contactDetailsFragment!!.setName(customerDetail.fname)
                                contactDetailsFragment!!.setSurname(customerDetail.sname)
                                contactDetailsFragment!!.setMobileNumber(customerDetail.phone)
                                contactDetailsFragment!!.setAlternativeNumber(customerDetail.altPhone)

                                // Contact fields the fragment accepts as complete collapse into a
                                // one-line summary of name, surname and phone; otherwise the
                                // summary is hidden and the card stays as it is.
                                if (contactDetailsFragment!!.isDataValid) {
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

                            // A missing or empty address list clears every address field, so
                            // nothing from an earlier session stays in the form.
                            if (response.body()?.details?.customerAddresses != null && !response.body()!!.details!!.customerAddresses
                                    .isEmpty()
                            ) {
                                // Every address flagged isDefault "1" is applied in turn, so if
                                // more than one is flagged, the last one in the list wins.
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
                                        // The address type is resolved before validation so
                                        // validateDeliveryAddress sees the type of this address.
                                        getAddressType(customerAdd.addressTypeID)
                                        validateDeliveryAddress()
                                        // Expanded shows the full form with the header button
                                        // reading "Close"; collapsed shows only address1 in the
                                        // summary with the unselected tab background.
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

                                        // Each field filled in by the server is locked against
                                        // editing and each empty one is left open for the user to
                                        // complete; suburb is the exception below.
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

                                        if (findViewById<TfEditText>(R.id.edtSuburb).text
                                                .toString().trim().isEmpty()
                                        ) {
                                            // Suburb stays editable whether it came back empty or
                                            // filled.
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
                                findViewById<TfEditText>(R.id.edtAddress).setText("")
                                findViewById<TfEditText>(R.id.edtBuildingType).setText("")
                                findViewById<TfEditText>(R.id.edtSuburb).setText("")
                                findViewById<TfEditText>(R.id.edtProvince).setText("")
                                findViewById<TfEditText>(R.id.edtPostalcode).setText("")
                                findViewById<TfEditText>(R.id.edtDeliveryinstructions).setText("")
                            }
                        }
                    } else if (response.body()?.status != null && response.body()?.status == "201") {
                        // An expired session drops the cached cart and saved address and marks the
                        // session invalid before sign-in opens, so the next login does not reuse
                        // stale checkout data.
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
                        // "checkout" tells the sign-in screen where the user came from; this
                        // activity finishes so Back cannot return to a checkout with no session.
                        SignInActivity.launchActivity(this@CheckOutActivity, "checkout", false)
                        finish()
                    } else if (response.body()?.status != null && response.body()?.status == "203") {
                        // The server's message is shown in a dialog that cannot be cancelled, by
                        // Back or by tapping outside; "UPDATE" only dismisses it.
                        val builder = AlertDialog.Builder(this@CheckOutActivity)
                        builder.setMessage(response.body()!!.message)
                            .setCancelable(false)
                            .setPositiveButton("UPDATE", DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                        val alert = builder.create()
                        alert.setCanceledOnTouchOutside(false)
                        alert.setCancelable(false)
                        alert.show()
                    } else if (response.body()?.status == null) {
                        // A body with no status shows the generic alert, but not while the
                        // activity is finishing, when its window may already be going away.
                        if (!isFinishing)
                            Functions.openAlertDialog(this@CheckOutActivity)
                    }
                }
            }

            // A network failure only hides the progress indicator and logs; the form keeps
            // whatever it already showed.
            override fun onFailure(call: Call<BaseResponse<GetMyAccount_APIResponse?>?>, t: Throwable) {
                closeProgress()
                t.printStackTrace()
                Log.e("MyAccountApi", "" + Unit)
            }
        }

}
