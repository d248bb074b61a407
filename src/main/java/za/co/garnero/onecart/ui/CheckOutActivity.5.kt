package za.co.garnero.onecart.ui

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsLogger
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.GetAddressesTypeEditAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.ContactDetailsFragment
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.CustomerAddresses
import za.co.garnero.onecart.model.responseModels.GetAddressesTypeResponse
import za.co.garnero.onecart.model.responseModels.LoyaltyCard

class CheckOutActivity : BaseActivity() {

    /**
     * Constant names are lowercase and may be matched by name elsewhere, so renaming them can
     * break lookups by string.
     */
    enum class PaymentMethod { wallet, peach, walletpeach,ipay,walletipay }


    private var customerAdd: CustomerAddresses = CustomerAddresses()
    private var getAddressesTypeList: MutableList<GetAddressesTypeResponse> = mutableListOf()
    private var cardList: MutableList<LoyaltyCard> = mutableListOf()
    private var cartTotal: Double = 0.0
    private var deliveryFeeTotal: Double = 0.0
    private var serviceFeeTotal: Double = 0.0
    private var charityAmount: Double = 0.0
    private var shouldExpandAddressView = false
    private var leaveAtMyDoorDelivery = ""
    /**
     * Drives the "leave at my door" toggle instead of reading the radio button, so each tap flips
     * the state whatever the button currently shows.
     */
    private var shouldUncheckNextTime = false
    private var couponDiscount = 0.0
    private var substituteFragment : SubstituteRefundFragment?= null
    private var contactDetailsFragment: ContactDetailsFragment ?= null
    private var appEventsLogger: AppEventsLogger? =null
    private var couponName ="";


    // Toggles the "leave at my door" option on and off with each tap
    private fun actionListner(act: CheckOutActivity,ctx:View){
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
     * Checks fields in a fixed order and reports only the first empty one. Text is trimmed first,
     * so whitespace-only input counts as empty. Each failure sets shouldExpandAddressView so the
     * address section can be reopened for the user to correct.
     */
    private fun validateDeliveryAddress():Boolean {

        // The building name is required only while its layout is shown. A hidden layout skips the
        // check even if the field is blank.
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
     * The selected state is kept in the view tag: 1 is selected, 0 is not. An unset tag is null,
     * which is not equal to 0, so the first call on an untagged view takes the else branch and
     * marks it unselected.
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
     * Same tag scheme as toggleNoTipBtn. Each tip button toggles on its own, and none of these
     * methods clears the others.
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
     * Sends every card in cardList as {"carddata":[{"cardID":..,"cardNumber":..}]}. An empty list
     * still sends an empty array. Without a connection it only shows a toast and sends nothing.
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
        // The payload is built with org.json and then reparsed into a Gson JsonObject, because
        // that is the type the Retrofit call takes.
        val gsonObject: JsonObject = JsonParser().parse(params.toString()).getAsJsonObject()
        val callBack = RetroFitService.getService()
            .frontAPIGetUpdateLoyaltyData(PrefUtils.getSESSION(this),gsonObject)
        callBack.enqueue(object : Callback<BaseResponse<Any>> {
            override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        // Status "200" is success and needs no action. "201" means the session
                        // expired. Any other status shows the server's message.
                        if (response.body()?.status != "200") {
                            if (response.body()?.status == "201") {

                                // Clears the session flag, cached cart and address before opening
                                // sign-in with the "checkout" source, then finishes this screen.
                                // Return stops any further handling of the response.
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

            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                closeProgress()
                Log.e("getUpdateLoyaltydata", "" + t.printStackTrace())
            }
        })
    }

    private fun initViews() {
        contactDetailsFragment = ContactDetailsFragment(this)
        val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
        ft.add(R.id.flContactDeatils, contactDetailsFragment!!)
        ft.commit()

        appEventsLogger = AppEventsLogger.newLogger(this);

        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

        // Peach is the payment button shown by default, before anything else is loaded.
        loadPaymentButton(PaymentMethod.peach)
        // charityAmount is still 0.0 here, so cartTotal equals the intent extra. For example,
        // 250.0 is shown as "R" plus the formatted 250.0. A missing extra shows 0.0.
        cartTotal = intent.getDoubleExtra("cartTotal", 0.0) + charityAmount
        // Missing string extras fall back to "", so later code never sees null for these values.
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
        // The span bounds are fixed character offsets into the literal above. Any edit to that
        // text, including the line break, shifts them, so they must be recounted.
        spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.green)), 16, 39, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannable.setSpan(yellowSpan, 104, 124, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).layoutManager = LinearLayoutManager(this, LinearLayout.HORIZONTAL, false)

        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter =
                (GetAddressesTypeEditAdapter(this, getAddressesTypeList,
                        customerAdd.addressTypeID, object : GetAddressesTypeEditAdapter.OnItemClick {
                    override fun onAddressTypeItemClick(getAddressesTypeResponse: GetAddressesTypeResponse, position: Int) {
                        // The ID is stored on customerAdd before the list is redrawn, so the saved
                        // selection and the highlighted item stay in step.
                        customerAdd.addressTypeID = getAddressesTypeResponse.ID
                        (findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter as GetAddressesTypeEditAdapter).setSelectedIndex(position)
                        findViewById<RecyclerView>(R.id.rvAddressesType_checkout).adapter?.notifyDataSetChanged()
                    }
                }))


        substituteFragment = SubstituteRefundFragment(this,1)
        val ft2: FragmentTransaction = supportFragmentManager.beginTransaction()
        ft2.add(R.id.flSubstitute,substituteFragment!!)
        ft2.commit()

        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.visibility = View.VISIBLE
        findViewById<TextView>(R.id.txtSubstituteOptionDescription)?.setText(substituteFragment!!.substituteOption)


        toggleDeliveryDateTimeView()
        toggleDeliveryDateTimeView()
        configureAlcoholDisclaimerView()
    }

    private fun configureAlcoholDisclaimerView() {
        val cartData = SharedPrefManager.getCartData(this)
        // With no cached cart, or no flag on it, the alcohol disclaimer is hidden.
        val hasAlcoholProduct = cartData?.hasAlcoholItem ?: false


        findViewById<CardView>(R.id.alcoholCardView).visibility =if(hasAlcoholProduct) View.VISIBLE else View.GONE
        if(hasAlcoholProduct) {
            findViewById<TfTextView>(R.id.alcoholTitleTextView).setText(cartData?.alcoholMessage?.title)
            findViewById<TfTextView>(R.id.alcoholDescriptionTextView).setText(cartData?.alcoholMessage?.text)
        }


    }

}
