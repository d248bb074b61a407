package za.co.garnero.onecart.ui

import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.DeliveryTimeAdapter
import za.co.garnero.onecart.adapter.MyLoyaltyCardAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.ContactDetailsFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.UpdateProfileRequest
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.LoyaltyCard
import za.co.garnero.onecart.model.responseModels.TimeSlotResponse
import za.co.garnero.onecart.model.responseModels.UserEditResponse
import za.co.garnero.onecart.model.serviceController.CheckoutService
import za.co.garnero.onecart.model.serviceController.CustomerService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CheckOutActivity : BaseActivity() {

        var myLoyaltyCardAdapter: MyLoyaltyCardAdapter? = null

        var timeSlotResponseList: List<TimeSlotResponse> = ArrayList()

        private var cardList: MutableList<LoyaltyCard> = ArrayList()

        private fun getLoyaltyCards() {
                showProgress()
                RetroFitService.getServerlessService().getLoyaltyCards(
                        PrefUtils.getSESSION(this@CheckOutActivity)
                ).enqueue(object : Callback<BaseResponse<List<LoyaltyCard>>> {
                        override fun onResponse(
                                call: Call<BaseResponse<List<LoyaltyCard>>>,
                                response: Response<BaseResponse<List<LoyaltyCard>>>
                        ) {
                                // A null body covers any non-success reply from Retrofit, so the
                                // status checks below only run when a body was parsed.
                                if (response.body() != null) {
                                        closeProgress()
                                        // The status code is compared as text; 200 loads the cards
                                        // and 201 is treated as an expired session.
                                        if (response.code().toString() == "200") {
                                                // The cast assumes the parsed details list is
                                                // mutable; a null details value would fail here.
                                                cardList = response.body()!!.details as MutableList<LoyaltyCard>
                                                myLoyaltyCardAdapter = MyLoyaltyCardAdapter(this@CheckOutActivity)
                                                // The layout manager and adapter are recreated on
                                                // each successful load, replacing any earlier list.
                                                findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).layoutManager = LinearLayoutManager(this@CheckOutActivity)
                                                findViewById<RecyclerView>(R.id.rvLoyalityCardCheckout).adapter = myLoyaltyCardAdapter
                                                myLoyaltyCardAdapter?.setIsFrom("CheckOut")
                                                myLoyaltyCardAdapter?.setLoyaltyCardList(cardList)
                                                myLoyaltyCardAdapter?.notifyDataSetChanged()

                                        } else if (response.code().toString() == "201") {
                                                Functions.showToast(this@CheckOutActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                                PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                                // Clearing the cart and address with the session
                                                // forces a fresh state after the user signs in
                                                // again.
                                                SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                                PrefUtils.setADDRESS(this@CheckOutActivity, "")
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

                        // Failures only close progress and log; the card list keeps its previous
                        // contents.
                        override fun onFailure(call: Call<BaseResponse<List<LoyaltyCard>>>, t: Throwable) {
                                closeProgress()
                                Log.e("GET_LOYALTY_CARDS", t.message.toString())
                        }

                })
        }

        private var contactDetailsFragment: ContactDetailsFragment? = null

        /**
         * Runs callback only after the profile is saved with a 2xx status; on 401 or other errors
         * it is never run, so whatever it guards does not proceed.
         */
        private fun updateProfileInfo(callback: () -> Unit) {
                if (!isFinishing) showProgress()

                val contactDetailsFragment = contactDetailsFragment
                // Without the contact fragment there is nothing to save, so the step is skipped
                // and callback runs at once; the progress shown above stays open in that case.
                if (contactDetailsFragment == null) {
                        callback()
                        return
                }

                // Names and phone are trimmed so stray spaces from input fields are not sent to
                // the server.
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

                                        when (status) {

                                                in 200..299 -> callback()

                                                // Session expiry here relaunches sign-in with
                                                // "edit_profile" and finishes this screen; the toast
                                                // is shown after finish using the activity as
                                                // context.
                                                401 -> {

                                                        PrefUtils.setSessionValid(this@CheckOutActivity, false)
                                                        SharedPrefManager.setCartData(this@CheckOutActivity, null)
                                                        PrefUtils.setADDRESS(this@CheckOutActivity, "")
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

                                        // Progress is closed only while the activity is alive, to
                                        // avoid touching a dialog of a finishing screen.
                                        if (!isFinishing) {
                                                closeProgress()
                                        }

                                        Log.e("[CHECKOUT_UPDATE_PROF]", t.message ?: "")
                                        t.printStackTrace()

                                }
                        }
                )
        }

        internal fun getTimeSlot(dateOriginal: String) {
                var date = dateOriginal

                // If the incoming date is blank, use today
                if (date.isBlank()) {
                        // Formats in the device's default time zone, for example 2024-03-05 style,
                        // which is the same format the slot request and the later comparison use.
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
                                // The parse of bookSlotDate can throw; nothing here catches it, so
                                // a malformed value escapes from the callback.
                                @Throws(ParseException::class)
                                override fun onSuccess(response: BaseResponseServerless<List<TimeSlotResponse>>, status: Int) {

                                        // Progress is closed on every server reply, even though
                                        // this method never shows it itself; it relies on a caller
                                        // having shown it.
                                        closeProgress()

                                        when (status) {
                                                in 200..299 -> {
                                                        if (response.details != null && response.details!!.isNotEmpty()) {

                                                                // A mutable copy is stored so the adapter and later
                                                                // reads share one list that this screen owns.
                                                                timeSlotResponseList = response.details!!.toMutableList()

                                                                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                                                                val format = SimpleDateFormat("EEEE, dd MMM")
                                                                // The header date comes from bookSlotDate, not the
                                                                // date requested, so the slots and the shown day can
                                                                // disagree if the two differ; both the default
                                                                // selection and every later tap format this same
                                                                // firstDate.
                                                                val firstDate = dateFormat.parse(bookSlotDate)

                                                                // Always true here because the enclosing check
                                                                // already required a non-empty list.
                                                                if (timeSlotResponseList.size > 0) {
                                                                        // The first slot returned is preselected, so a
                                                                        // booking time exists even if the user never taps a
                                                                        // slot; bookSlotTime keeps it as a string and
                                                                        // timeSlot keeps the raw timestamp.
                                                                        bookSlotTime = timeSlotResponseList[0].timestamp.toString()
                                                                        timeSlot = timeSlotResponseList[0].timestamp

                                                                        findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                                                                "${format.format(firstDate)}, ${timeSlotResponseList[0].delivery_from} - ${timeSlotResponseList[0].delivery_to}"
                                                                }

                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).adapter =
                                                                        DeliveryTimeAdapter(
                                                                                this@CheckOutActivity,
                                                                                timeSlotResponseList,
                                                                                object : DeliveryTimeAdapter.OnTimeClick {
                                                                                        override fun onTimeClick(timeSlotResponse: TimeSlotResponse) {
                                                                                                bookSlotTime = timeSlotResponse.timestamp.toString()
                                                                                                timeSlot = timeSlotResponse.timestamp

                                                                                                findViewById<TextView>(R.id.txtDeliveryDateTimeDescription).text =
                                                                                                        "${format.format(firstDate)}, ${timeSlotResponse.delivery_from} - ${timeSlotResponse.delivery_to}"
                                                                                        }
                                                                                }
                                                                        )

                                                        } else {

                                                                // ---------- NO SLOTS AVAILABLE ----------
                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE

                                                                // Show correct message depending on the date
                                                                val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
                                                                // Compares the formatted strings, so a blank input
                                                                // that was replaced with today gives the "today"
                                                                // message; both sides use the same "yyyy-MM-dd"
                                                                // pattern and the device's default time zone.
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
                                                                // With no slots for the chosen day, the view moves
                                                                // back to the date tab so another day can be picked,
                                                                // and the time list stays hidden.
                                                                findViewById<TfTextView>(R.id.btnDeliveryDate_Checkout).setBackgroundResource(R.drawable.btn_todayspecial_rectangle)

                                                                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setTextColor(resources.getColor(R.color.green))
                                                                findViewById<TfTextView>(R.id.btnDeliveryTime_Checkout).setBackgroundResource(R.drawable.transparent_rectangle)

                                                                findViewById<RecyclerView>(R.id.rvDeliveryDateCheckOut).visibility = View.VISIBLE
                                                                findViewById<RecyclerView>(R.id.rvDeliveryTimeCheckOut).visibility = View.GONE
                                                        }
                                                }

                                                // An expired session clears the session flag, the
                                                // cart and the stored address before sending the
                                                // user to sign in; the screen is finished so back
                                                // does not return to a stale checkout.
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
                                                        // Errors are shown only while the activity is still
                                                        // alive, since a toast tied to a finishing activity
                                                        // is not wanted.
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

                                // Network failures are only logged; no message is shown to the
                                // user.
                                override fun onError(t: Throwable) {
                                        closeProgress()
                                        Log.e("[CART_FRAG_GET_SLOTS]", t.message ?: "")
                                        t.printStackTrace()
                                }
                        }
                )
        }

}
