package za.co.garnero.onecart.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.ContactDetailsFragment
import za.co.garnero.onecart.fragments.SubstituteRefundFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.model.reqPojo.BookSlotReq
import za.co.garnero.onecart.model.responseModels.sanity.SanityCharityResponseModel

class CheckOutActivity : BaseActivity() {

    private var timeSlot: Long = 0
    private var tippedAmount: Int = 0
    private var charityDetails: SanityCharityResponseModel? = null
    private var charityID: Int = 0
    private var charityAmount: Double = 0.0
    private var bookSlotDate: String = ""
    private var bookSlotTime: String = ""

    private var contactDetailsFragment: ContactDetailsFragment? = null
    private var substituteFragment: SubstituteRefundFragment? = null

    private var paymentMethod: PaymentMethod = PaymentMethod.peach

    private fun onLoyaltyCardsToggle(view: View) {
        // The loyalty card list is fetched again each time the section opens, so it is current
        // whenever it is shown.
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

    private fun onNoDonationClicked(v: View) {
        // With no charity data the colour string is empty and parseColor receives "#" alone, which
        // throws IllegalArgumentException.
        val themeColor = charityDetails?.result?.firstOrNull()?.themeColor ?: ""
        // mutate() gives this view its own drawable, so changing the stroke does not alter other
        // views that share the same background resource.
        val drawable = findViewById<TextView>(R.id.txtNoDonation).background.mutate() as GradientDrawable
        drawable.setStroke(2, Color.parseColor("#$themeColor"))
        findViewById<TextView>(R.id.txtNoDonation).setTextColor(Color.parseColor("#$themeColor"))
        // A charity ID of 0 together with a zero amount marks "no donation"; totals are recomputed
        // and the amounts adapter rebuilt so no amount stays highlighted.
        charityAmount = 0.0
        charityID = 0
        findViewById<TextView>(R.id.txtCharitySelection).setText(R.string.not_now)
        updateTotalsUI()
        configureAmountsAdapter()
    }

    private fun onTipNotNowClicked(v: View) {
        // After this, "not now" is tagged 0 and the toggle below switches it on, the same pattern
        // the preset handlers use where tag 0 before the toggle leaves it selected.
        if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1)
            findViewById<TextView>(R.id.txtTipNotNow).tag = 0

        // Each preset is forced to tag 1 and toggled, which the other handlers use to leave it
        // deselected, so only "not now" stays chosen.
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

    private fun onTipFifteenClicked(v: View) {
        // The toggle runs first so the tag read below is the state after this click; tag 1 means
        // fifteen is now selected.
        toggleFifteenTipBtn()
        if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
            // Selecting a preset sets "not now" to 1 before its toggle to switch it off;
            // deselecting sets 0 so "not now" becomes the active choice with a zero tip.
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
        // The other presets are deselected and the own-amount field is cleared and hidden, so at
        // most one tip source is active at a time.
        findViewById<TextView>(R.id.txtTipThirty).tag = 1
        toggleThirtyTipBtn()
        findViewById<TextView>(R.id.txtTipSixty).tag = 1
        toggleSixtyTipBtn()
        findViewById<EditText>(R.id.edtEnterTipAmount)?.setText("")
        findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
        findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
    }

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

    private fun onEnterOwnAmountClicked(v: View) {
        // Tag 1 on the button means the own-amount field is open and its value can be saved
        if (findViewById<TextView>(R.id.txtEnterYourAmount).tag == 1) {
            // Tag 1 means the field is open and Save was offered; a blank field leaves the button
            // in that state so nothing is saved.
            if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
                val enteredTippedAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toDouble()
                // The minimum is 5 rand; returning here keeps the field open and the button at
                // Save so the user can correct the amount.
                if (enteredTippedAmount < 5) {
                    Functions.showToast(this, "Enter a minimum tip of R5", MDToast.TYPE_ERROR)
                    return
                }
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Edit your R${Functions.formatNumber(enteredTippedAmount)} tip"
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 0
                findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.GONE
            }
        } else {
            // The button becomes Save only if the field already has text; otherwise it keeps its
            // label and tag 0 until the next click.
            if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
                findViewById<TextView>(R.id.txtEnterYourAmount).text = "Save"
                findViewById<TextView>(R.id.txtEnterYourAmount).tag = 1
            }
            findViewById<LinearLayout>(R.id.llEnterOwnAmount)?.visibility = View.VISIBLE
            // Setting each preset's tag to 1 before its toggle call is how the other handlers
            // deselect a button, so opening the own-amount field clears all presets.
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

    private fun onContinueClicked(view: View) {
        // Segment
        SegmentAnalytics.addedPaymentMethod(this, "${paymentMethod}")
        // The mobile number is sent to analytics only when the contact fragment exists and the
        // number is not blank.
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

        val enteredTipAmount: Int?
        if (findViewById<EditText>(R.id.edtEnterTipAmount) != null && !findViewById<EditText>(R.id.edtEnterTipAmount)?.text.toString().isNullOrBlank()) {
            enteredTipAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toInt()
            tippedAmount = findViewById<EditText>(R.id.edtEnterTipAmount).text.toString().toInt()
            updateTotalsUI()
        } else {
            enteredTipAmount = null
        }

        // The preset tags are checked before the typed amount, so a selected preset wins over any
        // text in the own-amount field; a typed tip only counts when every preset and "not now"
        // tag is unset, and then only from 5 up.
        if (findViewById<TextView>(R.id.txtTipFifteen).tag == 1) {
            tippedAmount = 15
        } else if (findViewById<TextView>(R.id.txtTipThirty).tag == 1) {
            tippedAmount = 30
        } else if (findViewById<TextView>(R.id.txtTipSixty).tag == 1) {
            tippedAmount = 60
        } else if (findViewById<TextView>(R.id.txtTipNotNow).tag == 1) {
            tippedAmount = 0
        } else if (enteredTipAmount != null && enteredTipAmount >= 5) {
            tippedAmount = enteredTipAmount
        } else {
            Functions.showToast(this, "Enter a minimum tip of R5", MDToast.TYPE_ERROR)
            return
        }

        // Unlike the null check above, this line assumes the contact fragment has been created; if
        // it is null it throws instead of returning.
        if (!contactDetailsFragment!!.isDataValid()) {
            contactDetailsFragment!!.showInvalidToast()
            return
        }

        // Each check returns on failure before showProgress, so a failed validation never leaves a
        // progress indicator showing.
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

        if (!validateDeliveryAddress()) {
            return
        }

        // The substitute choice is saved before the order is created so the order uses the current
        // selection.
        substituteFragment?.apply {
            updateSubstitute(this.getSubstituteOption())
        }

        if (!isFinishing) {
            showProgress()
        }

        // Create order
        val req = BookSlotReq()
        req.setTimeslot(timeSlot)
        req.setMallID(0)
        req.setAllowExpensiveSubs(0)
        req.setDynamicDeliveries("true")

        updateProfileInfo(CreateOrderCallback(this))
    }

    private fun onDeliveryDateClicked(view: View) {
        findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.VISIBLE
        findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE
        loadDeliveryButton(1)
        availableDateSlots()
    }

    private fun onDeliveryTimeClicked(view: View) {
        // Time slots are loaded for the chosen date, so a time cannot be picked before a date
        // exists.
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
}
