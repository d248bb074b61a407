package za.co.garnero.onecart.ui

import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import tookan.tookantrack.utils.TProgressDialog

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.responseModels.sanity.SanityAmountResponseModel
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel
import za.co.garnero.onecart.model.responseModels.sanity.SanityResultResponseModel
import za.co.garnero.onecart.ui.dynamicCharity.CharityAmountAdapter

class CheckOutActivity : BaseActivity() {

    private var charityDetails: SanityCharityResponseModel? = null
    var charityAmount: Double = 0.0
    private var tippedAmount: Int = 0
    private var walletAmount: Double = 0.0
    private var cartTotal: Double = 0.0
    private var substituteFragment: SubstituteRefundFragment? = null

    enum class PaymentMethod {
        wallet,
        peach,
        walletpeach,
        ipay,
        walletipay
    }

    /**
     * Returns before a layout manager or adapter is attached while the charity data is still
     * missing, so the list stays empty until data arrives. The theme colour falls back to an empty
     * string.
     */
    private fun configureAmountsAdapter() {
        val themeColor: String = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // Nothing to show until the charity amounts have been loaded
        val amounts: List<SanityAmountResponseModel> = charityDetails?.result?.firstOrNull()?.amounts ?: return
        val adapter: CharityAmountAdapter = CharityAmountAdapter(this, themeColor, amounts, object : CharityAmountAdapter.OnClick {
            override fun onClick(donationAmount: Double) {
                // The "no donation" button is returned to its unselected look whenever a specific
                // amount is picked. It is the reverse of its own click handler further down.
                findViewById<TextView>(R.id.txtNoDonation).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.btn_gray_rectangle_border)
                findViewById<TextView>(R.id.txtNoDonation).setTextColor(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
                // The donation is stored before the totals refresh, and the list is then redrawn
                // so only the newly chosen amount shows as selected.
                charityAmount = donationAmount
                updateTotalsUI()
                findViewById<TextView>(R.id.txtCharitySelection).text = "R" + Functions.formatNumber(charityAmount)
                findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter?.notifyDataSetChanged()
            }
        })

        findViewById<RecyclerView>(R.id.charityAmountRecyclerView).layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.charityAmountRecyclerView).adapter = adapter
    }

    private fun getRemoteSanityDetails() {
        // Sanity GROQ query for active charities. Only the first result is ever used, for its
        // theme colour, amounts and messages. The projected names imageURL, amounts and messages
        // must match the response model fields, or those fields come back null.
        val call: Call<SanityCharityResponseModel> = RetroFitService.getSanityService().getCharityDetails("*[_type == 'charity' && isActive == true] { id, title, isActive, themeColor, \"imageURL\": imageURL.asset->{url}, \"amounts\": charityAmounts[]->{amount, description, \"imageURL\": imageURL.asset->{url}, \"selectedImageURL\": selectedImageURL.asset->url}, \"messages\": charityMessages[]->{body}}")
        call.enqueue(object : Callback<SanityCharityResponseModel> {
            override fun onFailure(call: Call<SanityCharityResponseModel>, t: Throwable) {
                t.printStackTrace()
                // This logs the Unit object, not the throwable; the stack trace above carries the
                // actual error.
                Log.e("Charity Data", "" + Unit)
                handleResponseFailure()
            }

            override fun onResponse(call: Call<SanityCharityResponseModel>, response: Response<SanityCharityResponseModel>) {
                if (response.body() != null) {
                    // The status code is compared as text. A non-null body with any code other
                    // than 200 or 201 only shows the response message; no failure dialog appears
                    // and the progress dialog is not dismissed here.
                    if (response.code().toString().equals("200")) {
                        charityDetails = response.body()
                        val sanityResponse: SanityResultResponseModel? = response.body()?.result?.firstOrNull()

                        // A 200 with an empty result list counts as a failure too, so the error
                        // dialog covers both transport errors and "no active charity".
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
     * Dismisses the progress dialog first so it does not sit above the error dialog. The dialog
     * can only be closed through OK, which also resets the donation to zero, so a failed charity
     * load never leaves a stale donation in the totals.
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

    private fun getCharityDescription(): String {
        val descriptions = StringBuilder()
        // Each message body is followed by a blank line; trim removes the last trailing break.
        // With no messages this returns an empty string.
        charityDetails?.result?.firstOrNull()?.messages?.forEach {
            descriptions.append("${it.body}\n\n")
        }

        return descriptions.toString().trim()
    }

    /**
     * Both labels are recalculated from the four stored amounts on every call. Any change to the
     * donation, tip, wallet or cart must call this, or the labels keep the old figures.
     */
    private fun updateTotalsUI() {
        val cartTotalDouble: Double = cartTotal
        val charityAmountDouble: Double = charityAmount

        // The outstanding amount can go negative when the wallet covers more than the cart,
        // donation and tip together, e.g. cart 100, donation 10, tip 5, wallet 150 gives -35. The
        // total stays 115 because the wallet is only subtracted from the outstanding amount.
        val outStandingAmount: Double = cartTotalDouble + charityAmountDouble + tippedAmount - walletAmount
        // Worked example: cart 100.00, donation 10.00, tip 5 gives a total of 115.00. The tip is
        // an Int, so it adds whole rand only.
        val theTotalAmount: Double = cartTotalDouble + charityAmountDouble + tippedAmount

        findViewById<TfTextView>(R.id.txtCartTotal_Checkout).text = "R" + Functions.formatNumber(theTotalAmount)
        findViewById<TfTextView>(R.id.txtOutStanding_Checkout).text = "R" + Functions.formatNumber(outStandingAmount)
    }

    private fun actionListner() {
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

        findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).setOnClickListener {
            if (findViewById<CardView>(R.id.substituteRefundFragment).visibility == View.VISIBLE) {
                findViewById<TfTextView>(R.id.txtEditSubstitutionOptions).text = "Edit"
                findViewById<CardView>(R.id.substituteRefundFragment).visibility = View.GONE
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = View.VISIBLE
                // This throws if the substitution fragment was never assigned, because of the
                // non-null assertion.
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

        findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).setOnClickListener {
            if (findViewById<CardView>(R.id.loyaltyCardsCardView).visibility == CardView.VISIBLE) {
                findViewById<TfTextView>(R.id.txtLoyaltyCards_Edit).text = "+"
                findViewById<CardView>(R.id.loyaltyCardsCardView).visibility = CardView.GONE
                findViewById<LinearLayout>(R.id.llLoyaltyCards).background = ContextCompat.getDrawable(this@CheckOutActivity, R.drawable.tab_order_unselected_rectangle)
                // Both branches set the same next-section label, so expanding or collapsing this
                // section always shows the same prompt.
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

        // Donations need the sign-in layout shown and a positive cart total before the section
        // expands. When the layout is hidden, the sign-in dialog is shown instead, and continuing
        // from it hides that layout.
        findViewById<TextView>(R.id.donateCollapseBtn).setOnClickListener {
            if(findViewById<LinearLayout>(R.id.donateSignInLayout).visibility == LinearLayout.VISIBLE) {
                // With an empty cart the section stays collapsed and only a warning appears, so no
                // donation can be picked against a zero total.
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

        // Choosing "no donation" sets the donation back to zero, recalculates the totals and
        // redraws the amount list so no amount stays highlighted.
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
            // The background changes below go to txtNotNow, txt5, txt10 and txt20, while the tags
            // go to the txtTip views, so the highlight and the selection tag are kept on separate
            // views.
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
                // Any non-empty text becomes the tip at once, before Save is pressed. toInt throws
                // on text that is not a whole number or is too large for an Int.
                if (s.toString().length > 0) {
                    tippedAmount = s.toString().toInt()
                    updateTotalsUI()
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                    // Tag 1 marks the custom amount as unsaved, so the next click on this button
                    // falls into the tag 1 branch below.
                    findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
                } else {
                    findViewById<TextView>(R.id.txtEnterYourAmount).text = "Enter own amount"
                }
            }
        })

        (findViewById<TextView>(R.id.txtEnterYourAmount) as? TextView)?.setOnClickListener { view ->
            if(view.tag == 0) {
                // Throws if the field is empty or holds text that is not a whole number.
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

        findViewById<AppCompatImageView>(R.id.imgCloseCheckOut).setOnClickListener { view ->
            onBackPressed()
        }

        findViewById<TfTextView>(R.id.txtProceed_CheckOut).setOnClickListener { view ->
            if (findViewById<CardView>(R.id.contactDetailsCard).visibility == 0) {
                // A guest, with no valid session, must supply a first name, last name and a valid
                // +27 mobile number; any failure returns and leaves the following sections
                // unchecked. The card is collapsed before validation, so it stays collapsed even
                // when a check fails.
                if (!PrefUtils.isSessionValid(this@CheckOutActivity)) {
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
                        if (Functions.isValidMobile(findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim(), "+27")) {
                            findViewById<TextView>(R.id.txtContactDetailsDescription).text = findViewById<TextView>(R.id.txtFirstNameContactDetails).text.toString().trim() + " " +
                                    findViewById<TextView>(R.id.txtLastNameContactDetails).text.toString().trim() + " - " + findViewById<TextView>(R.id.txtContactNumberContactDetails).text.toString().trim()
                        } else {
                            showToast(getString(R.string.mobile_error_msg))
                            return@setOnClickListener
                        }
                    }
                } else {
                    // With a valid session, the checked payment radio decides the method; when
                    // none is checked, card payment is used.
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
                // The address form is checked only while the bottom delivery container is hidden.
                // Missing fields show a toast, but the card is still collapsed and nothing stops
                // the flow.
                if (findViewById<LinearLayout>(R.id.bottomDeliveryContainer).visibility == 8) {
                    findViewById<TfTextView>(R.id.txtDelivery_Address_Edit).text = "Edit"
                    findViewById<CardView>(R.id.addressCardView).visibility = 8
                    findViewById<LinearLayout>(R.id.llDeliveryAddressLabel).background = ContextCompat.getDrawable(this, R.drawable.tab_order_unselected_rectangle)
                    findViewById<AppCompatImageView>(R.id.img_location_ic).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))

                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "View Drivers Note"
                    findViewById<TextView>(R.id.txtDeliveryAddressDescription).visibility = 0
                    findViewById<TextView>(R.id.txtDeliveryAddressDescription).text = findViewById<TfEditText>(R.id.edtAddress).text

                    if (findViewById<TfEditText>(R.id.edtHouseNumber).text.isEmpty()) { showToast("Please enter your house number") } else if (findViewById<TfEditText>(R.id.edtStreetName).text.isEmpty()) {
                        showToast("Please enter your street name")

                    } else if (findViewById<TfEditText>(R.id.edtSuburb).text.isEmpty()) { showToast("Please enter your suburb") } else if (findViewById<TfEditText>(R.id.edtCity).text.isEmpty()) {
                        showToast("Please enter your city")
                    } else if (findViewById<TfEditText>(R.id.edtPostalCode).text.isEmpty()) {
                        showToast("Please enter your postal code")
                    }
                } else {
                    findViewById<TextView>(R.id.txtProceedToNextSection).text = "Delivery Date & Time"
                    findViewById<AppCompatImageView>(R.id.imgDeliveryAddressMap).setColorFilter(ContextCompat.getColor(this, R.color.green))
                    findViewById<LinearLayout>(R.id.bottomDeliveryContainer).visibility = 8
                    findViewById<LinearLayout>(R.id.topDeliveryContainer).visibility = 0
                    findViewById<LinearLayout>(R.id.bottomDriversNoteContainer).visibility = 0
                }
            } else if (findViewById<CardView>(R.id.deliveryDateTimeCard).visibility == 0) {
                var allowNext: Boolean = true

                findViewById<TfTextView>(R.id.txtEditDeliveryDateTime).text = "Edit"
                findViewById<CardView>(R.id.deliveryDateTimeCard).visibility = 8
                findViewById<LinearLayout>(R.id.llDeliveryDate).setBackgroundResource(R.drawable.bg_layout_edtext)

                findViewById<TfEditText>(R.id.edtTimeSlot).setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(this, R.drawable.ic_chevron_down_gray), null)
                findViewById<AppCompatImageView>(R.id.imgDeliveryDateTime).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))

                findViewById<TextView>(R.id.txtProceedToNextSection).text = "Substitutes & Refunds"
                findViewById<TextView>(R.id.txtDescDeliveryDateTime).text = findViewById<TfEditText>(R.id.edtDeliveryInstruction).text.toString()
                findViewById<TextView>(R.id.txtDescDeliveryDateTime).visibility = 0

                // A custom slot needs a time, and a date as well whenever the date row is visible.
                // An upcoming slot needs a chosen slot, and its chevron turns red to show the
                // missing choice.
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

                // An empty driver note blocks moving on here with no toast, even though the date
                // and time checks passed.
                if (findViewById<TfEditText>(R.id.edtDriverNote).text.isEmpty()) {
                    allowNext = false
                }

                if (allowNext) {
                    // In this step the door note comes first and the leave-at-door label after it;
                    // the driver-note step below puts the label first.
                    if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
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
                // Throws if the substitution fragment was never assigned.
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).text = substituteFragment!!.getSubstituteOption()
                findViewById<TextView>(R.id.txtSubstituteOptionDescription).visibility = 0
                findViewById<AppCompatImageView>(R.id.imgSubstitutesAndRefunds).setColorFilter(ContextCompat.getColor(this@CheckOutActivity, R.color.black))
            } else if (findViewById<CardView>(R.id.driverNoteCard).visibility == 0) {
                var allowNext: Boolean = true

                // The note is required only for leave-at-door; call-on-arrival may proceed with an
                // empty note.
                if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
                    if (findViewById<TfEditText>(R.id.edtDriverNote).text.isEmpty()) {
                        allowNext = false
                        Functions.showToast(this@CheckOutActivity, "Please add Drivers Note", MDToast.TYPE_ERROR)
                    }

                    // The scroll runs after a one-second delay so the toast is shown and the
                    // layout has settled before moving to the note field.
                    if (!allowNext) {
                        findViewById<ScrollView>(R.id.scrollView).postDelayed({
                            findViewById<ScrollView>(R.id.scrollView).smoothScrollTo(0, findViewById<TfEditText>(R.id.edtDriverNote).top)
                        }, 1000)
                    }
                }

                if (allowNext) {
                    if (findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).isChecked) {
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
            }
        }

        findViewById<LinearLayout>(R.id.llDeliveryDate).setOnClickListener { view ->
            Functions.openDatePickerDialog(this, object : Functions.DateListener {
                override fun onDateSet(year: Int, month: Int, dayOfMonth: Int) {
                    // The picker month is zero-based, so one is added: year 2024, month 0, day 5
                    // gives "2024-01-05".
                    findViewById<TextView>(R.id.txtDeliveryDate).text = "$year-${Functions.addZeroToSingleDigit(month + 1)}-${Functions.addZeroToSingleDigit(dayOfMonth)}"
                }

                override fun onDateCancel(action: String?) { }
            }, true, true, "", Functions.getCurrentDate("yyyy-MM-dd", Calendar.getInstance()), "")
        }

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

        // Only the leave-at-door radio restyles these two options and shows the note container;
        // choosing the other option does not reverse it here.
        findViewById<RadioButton>(R.id.rbLeaveAtMyDoor).setOnClickListener { view ->
            findViewById<LinearLayout>(R.id.llCallFirst).background = ContextCompat.getDrawable(this, R.drawable.bg_yellow_stroke)
            findViewById<LinearLayout>(R.id.llLeaveAtMyDoor).background = ContextCompat.getDrawable(this, R.drawable.bg_red_solid)
            findViewById<LinearLayout>(R.id.llDriverNoteContainer).visibility = 0
        }
    }
}
