/*
 * Collects an email address and a one-time code to finish an account sign-up, using the password,
 * names and phone handed over in the launching Intent. The email field's validity gates the OTP
 * button, and the OTP button's enabled state plus a non-empty code gate the sign-up button; text
 * watchers re-run both checks on every edit. Sign-up then chains asynchronous calls: register,
 * fetch the profile, fetch addresses, look up the nearest store for the default address, then
 * record distance, mall and cart before opening the dashboard. Each step shows progress before its
 * call and closes it in its callback, and a 401 clears session, cart and address before sending
 * the user to sign-in.
 */
package za.co.garnero.onecart.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.facebook.appevents.AppEventsLogger
import java.util.Date
import kotlinx.android.synthetic.main.activity_email_verification.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.NearestStoresReq
import za.co.garnero.onecart.model.reqPojo.StoreDistanceReq
import za.co.garnero.onecart.model.responseModels.Address
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.EmptyBodyResponse
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.model.serviceController.AddressService
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CustomerService

class EmailVerificationActivity : BaseActivity() {

    /**
     * Created in onCreate; the safe call in logCompletedRegistrationEvent means nothing is logged
     * while it is still null.
     */
    private var appEventsLogger: AppEventsLogger? = null

    /**
     * Filled from Intent extras in getExtras and left null when the launcher omitted one; the
     * sign-up click asserts all four are non-null with !!.
     */
    private var password: String? = null
    private var fname: String? = null
    private var lname: String? = null
    private var phone: String? = null

    /**
     * Order matters: the layout must be set before any synthetic view access, extras are read
     * before the click listeners can use them, and button states are computed once before the
     * watchers exist, so the initially empty fields leave both buttons disabled.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_email_verification)
        initialiseAnalytics()
        getExtras()
        setOTPButtonState()
        setSignUpButtonState()
        addButtonListeners()
        addInputFieldListeners()
    }

    private fun initialiseAnalytics() {
        appEventsLogger = AppEventsLogger.newLogger(this)
    }

    /**
     * A missing extra only produces an error toast; the activity stays open and the fields stay
     * null.
     */
    private fun getExtras() {
        password = intent.getStringExtra(PASSWORD_EXTRA)
        fname = intent.getStringExtra(FNAME_EXTRA)
        lname = intent.getStringExtra(LNAME_EXTRA)
        phone = intent.getStringExtra(PHONE_EXTRA)
        if (password == null || fname == null || lname == null || phone == null) {
            Functions.showToast(
                this,
                "Password, first name, surname and phone is required",
                MDToast.TYPE_ERROR,
                1
            )
        }
    }

    /**
     * Disabled with a grey tint when the trimmed email is empty or fails
     * Functions.emailValidation; enabled with the default tint restored by nulling the tint list.
     * Both branches refresh the sign-up button because its state reads this button's isEnabled.
     * Example: an email of three spaces trims to empty, so both buttons end up disabled.
     */
    private fun setOTPButtonState() {
        if (edtSignUpEmail.text.toString().trim().isEmpty() || !Functions.emailValidation(edtSignUpEmail.text.toString().trim())) {
            btnGenerateOTP.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.agent_name_color))
            btnGenerateOTP.isEnabled = false
            setSignUpButtonState()
        } else {
            btnGenerateOTP.backgroundTintList = null
            btnGenerateOTP.isEnabled = true
            setSignUpButtonState()
        }
    }

    /**
     * Sign-up needs both a non-empty trimmed OTP and an enabled OTP button, so an invalid email
     * keeps sign-up disabled even when a code is typed. The disabled look is a filled background
     * with white text and grey tint; the enabled look is a transparent background with green text.
     */
    private fun setSignUpButtonState() {
        if (edtOTP.text.toString().trim().isEmpty() || !btnGenerateOTP.isEnabled) {
            btnSignUp.setBackgroundResource(R.drawable.btn_sign_in_rectangle)
            btnSignUp.setTextColor(ContextCompat.getColor(this, R.color.white))
            btnSignUp.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.agent_name_color))
            btnSignUp.isEnabled = false
        } else {
            btnSignUp.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            btnSignUp.setTextColor(ContextCompat.getColor(this, R.color.green))
            btnSignUp.backgroundTintList = null
            btnSignUp.isEnabled = true
        }
    }

    /**
     * Repeats the two checks of setOTPButtonState but reports the first failure as a toast;
     * emptiness is tested first, so a blank field gets the "please enter" message rather than the
     * "valid" one.
     */
    private fun verifyEmailFieldWithToasts() : Boolean {
        val email = edtSignUpEmail.text.toString().trim()
        if (email.isEmpty()) {
            val errorMessage = getString(R.string.please_enter_email)
            Functions.showToast(this, errorMessage, MDToast.TYPE_INFO)
            return false
        }
        if (!Functions.emailValidation(email)) {
            val errorMessage = getString(R.string.please_enter_valid_email)
            Functions.showToast(this, errorMessage, MDToast.TYPE_INFO)
            return false
        }

        return true
    }

    private fun addButtonListeners() {
        // Asks the server to email an OTP to the trimmed address; the progress indicator is closed
        // in both callback paths.
        btnGenerateOTP.setOnClickListener {
            if (verifyEmailFieldWithToasts()) {
                showProgress()
                CustomerService.verifyRegistrationEmail(this, edtSignUpEmail.text.toString().trim(), object : CustomerService.OnVerifyEmail{
                    override fun onSuccess(response: BaseResponseServerless<EmptyBodyResponse>, status: Int) {
                        closeProgress()
                        // Any 2xx counts as success; a success toast appears only when the server
                        // sent a message.
                        if (status in 200..299) {
                            if (response.message != null) {
                                Functions.showToast(this@EmailVerificationActivity, response.message, MDToast.TYPE_SUCCESS, 1)
                            }
                        } else {
                            // Skipping the toast while finishing keeps a late callback from
                            // showing UI for an activity that is closing.
                            if (!isFinishing) {
                                Functions.showToast(this@EmailVerificationActivity, response.message ?: "Something went wrong, couldn't generate and send the OTP to your email", MDToast.TYPE_ERROR, 1)
                            }
                        }
                    }

                    // Network failures are only logged, so the user sees the progress indicator
                    // close with no toast.
                    override fun onError(t: Throwable) {
                        closeProgress()
                        Log.e("[VER_EMAIL_SEND_OTP]", t.message ?: "")
                        t.printStackTrace()
                    }
                })
            }
        }

        btnSignUp.setOnClickListener {
            // Only the email validity is re-checked here; an empty OTP is already excluded because
            // the button is disabled then. The stored referral code and the typed OTP go with the
            // registration, and the result arrives at onLoginCallback.
            if (btnGenerateOTP.isEnabled) {
                showProgress()
                CustomerService.register(this, edtSignUpEmail.text.toString().trim(), password!!, fname!!, lname!!, phone!!, PrefUtils.getReferralCode(this), edtOTP.text.toString().trim(), onLoginCallback)
            }
        }
    }

    /**
     * Both watchers act in afterTextChanged; the email watcher goes through setOTPButtonState,
     * which refreshes the sign-up button as well.
     */
    private fun addInputFieldListeners() {
        edtSignUpEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {  }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {  }

            override fun afterTextChanged(s: Editable?) {
                setOTPButtonState()
            }
        })

        edtOTP.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {  }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {  }

            override fun afterTextChanged(s: Editable?) {
                setSignUpButtonState()
            }
        })
    }

    /**
     * Handles the register response. On 2xx it chains profile, addresses and store lookup, reading
     * the session from PrefUtils.getSESSION rather than from the LoginResponse body; 426 forces an
     * update dialog; other statuses show the server message or a fallback.
     */
    private val onLoginCallback = object : CustomerService.OnLogin{
        override fun onSuccess(nullRes: BaseResponseServerless<LoginResponse>, status: Int) {
            // Progress is closed and then shown again because each chained request closes it in
            // its own callback.
            closeProgress()
            if (status in 200..299) {
                if (!isFinishing) {
                    showProgress()
                }

                // onGetProfileFactory shares the 401 and failure handling, so this lambda runs
                // only with a 2xx profile body.
                CustomerService.getProfile(this@EmailVerificationActivity, PrefUtils.getSESSION(this@EmailVerificationActivity), onGetProfileFactory { profileRes ->
                    Functions.showToast(this@EmailVerificationActivity, "Welcome ${profileRes.fname} ${profileRes.sname}!!", MDToast.TYPE_SUCCESS)

                    // Segment identify/track and the Facebook completed-registration event fire
                    // once the profile has been fetched.
                    sendSignUpAnalytic("EmailPassword")
                    val registrationMethod = getString(R.string.android_registration)
                    logCompletedRegistrationEvent(registrationMethod)

                    if (!isFinishing) {
                        showProgress()
                    }

                    AddressService.getAddresses(this@EmailVerificationActivity, PrefUtils.getSESSION(this@EmailVerificationActivity), onGetAddressesFactory { addressesRes ->
                        val address = addressesRes.firstOrNull { it.isDefault != 0 }
                        // With no default address, including an empty list, the stored address and
                        // cart are cleared, the dashboard opens with AddLocationActivity launched
                        // on top using "login", and the early return skips the store lookup.
                        if (address == null) {
                            PrefUtils.setADDRESS(this@EmailVerificationActivity, "")
                            openDashboard()
                            AddLocationActivity.launchActivity(this@EmailVerificationActivity, "login")
                            SharedPrefManager.setCartData(this@EmailVerificationActivity, null)
                            return@onGetAddressesFactory
                        }

                        // The store lookup runs only when connected; offline the user goes
                        // straight to the dashboard with an info toast. Coordinates are sent as
                        // strings.
                        if (Functions.isConnected(this@EmailVerificationActivity)) {
                            val nearestStoresReq = NearestStoresReq()
                            nearestStoresReq.lat = address.latitude.toString()
                            nearestStoresReq.long = address.longitude.toString()
                            // The address line is stored before the lookup is sent, so it is kept
                            // even if the lookup fails.
                            PrefUtils.setADDRESS(this@EmailVerificationActivity, address.address1)
                            RetroFitService.service.getNearestStores(nearestStoresReq)
                                .enqueue(responseCallbackNearStore)
                        } else {
                            openDashboard()
                            Functions.showToast(this@EmailVerificationActivity, getString(R.string.internet_connection), MDToast.TYPE_INFO)
                        }
                    })
                })
            } else if (status == 426) {
                // app update required
                val dialogClickListener =
                    DialogInterface.OnClickListener { dialog, id ->
                        dialog.dismiss()
                        // Here the dialog is dismissed and the user is sent to the Play Store.
                        Functions.redirectToPlayStore(this@EmailVerificationActivity)
                        return@OnClickListener
                    }
                // Both the builder and the dialog are made non-cancelable and outside touches are
                // ignored, so UPDATE is the only way out of the dialog.
                val builder = AlertDialog.Builder(this@EmailVerificationActivity)
                builder.setMessage(nullRes.message)
                    .setCancelable(false)
                    .setPositiveButton("UPDATE", dialogClickListener)
                val alert: AlertDialog = builder.create()
                alert.setCanceledOnTouchOutside(false)
                alert.setCancelable(false)
                alert.show()
            } else {
                // Any other status shows the server message or a fallback, unless the activity is
                // finishing.
                if (!isFinishing) {
                    Functions.showToast(
                        this@EmailVerificationActivity,
                        nullRes.message ?: "Something went wrong, couldn't register an account",
                        MDToast.TYPE_ERROR
                    )
                }
            }
        }

        override fun onError(t: Throwable) {
            closeProgress()
            // Registration errors are only logged after the progress indicator closes.
            Log.e("[VER_EMAIL_REGISTER]", t.message ?: "")
            t.printStackTrace()
        }
    }

    /**
     * Wraps a success lambda in an OnGetAddresses. After closing progress: 2xx passes the asserted
     * non-null details to the lambda; 401 marks the session invalid, clears cart and address,
     * opens SignInActivity and finishes this screen, then toasts the server message or
     * session_time_out; any other status toasts the message or a fallback.
     */
    private fun onGetAddressesFactory(successCallback: (List<Address>) -> Unit): AddressService.OnGetAddresses {
        return object : AddressService.OnGetAddresses {
            override fun onSuccess(response: BaseResponseServerless<List<Address>>, status: Int) {
                closeProgress()
                if (status in 200..299) {
                    successCallback.invoke(response.details!!)
                } else if (status == 401) {
                    PrefUtils.setSessionValid(this@EmailVerificationActivity, false)
                    SharedPrefManager.setCartData(this@EmailVerificationActivity, null)
                    PrefUtils.setADDRESS(this@EmailVerificationActivity, "")
                    SignInActivity.launchActivity(this@EmailVerificationActivity, "signin", false)
                    finish()
                    var message = response.message
                    if (message == null) {
                        message = getString(R.string.session_time_out)
                    }
                    Functions.showToast(
                        this@EmailVerificationActivity,
                        message,
                        MDToast.TYPE_ERROR
                    )
                } else {
                    if (!isFinishing) {
                        Functions.showToast(
                            this@EmailVerificationActivity,
                            response.message ?: "Something went wrong, couldn't get your addresses",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }

            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[VER_EMAIL_GET_ADDRESS]", t.message ?: "")
                t.printStackTrace()
            }
        }
    }

    /**
     * Same pattern as onGetAddressesFactory for the profile request; only the interface, the
     * fallback text and the log tag differ.
     */
    private fun onGetProfileFactory(successCallback: (UserResponse) -> Unit): CustomerService.OnGetProfile {
        return object : CustomerService.OnGetProfile {
            override fun onSuccess(response: BaseResponseServerless<UserResponse>, status: Int) {
                closeProgress()
                if (status in 200..299) {
                    successCallback.invoke(response.details!!)
                } else if (status == 401) {
                    PrefUtils.setSessionValid(this@EmailVerificationActivity, false)
                    SharedPrefManager.setCartData(this@EmailVerificationActivity, null)
                    PrefUtils.setADDRESS(this@EmailVerificationActivity, "")
                    SignInActivity.launchActivity(this@EmailVerificationActivity, "signin", false)
                    finish()
                    var message = response.message
                    if (message == null) {
                        message = getString(R.string.session_time_out)
                    }
                    Functions.showToast(
                        this@EmailVerificationActivity,
                        message,
                        MDToast.TYPE_ERROR
                    )
                } else {
                    if (!isFinishing) {
                        Functions.showToast(
                            this@EmailVerificationActivity,
                            response.message ?: "Something went wrong, couldn't get your account information",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }

            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[SIGN_UP_GET_PROFILE]", t.message ?: "")
                t.printStackTrace()
            }
        }
    }

    /**
     * Callback for getNearestStores. Only the first entry of details is used, so the server's
     * ordering decides the store. The body status is a String compared against "200" and "201".
     */
    val responseCallbackNearStore: Callback<BaseResponse<List<NearestStoresRes>>> =
        object :
            Callback<BaseResponse<List<NearestStoresRes>>> {
            override fun onResponse(            call: Call<BaseResponse<List<NearestStoresRes>>>,
                response: Response<BaseResponse<List<NearestStoresRes>>>
            ) {
                if (response.body() != null) {
                    if (response.body()!!.status != null) {
                        // Success needs status "200" and a non-empty details list; "200" with an
                        // empty list falls through to the last branch and toasts the body message.
                        if (response.body()?.status == "200" && response.body()?.details!=null && response.body()?.details!!.isNotEmpty()) {
                            // The first store's distance and duration are saved in prefs and
                            // posted with the stored cart ID; the getStoreDistance response and
                            // failure are both ignored.
                            val storeDistanceReq = StoreDistanceReq()
                            storeDistanceReq.cartID =
                                PrefUtils.getCARTID(this@EmailVerificationActivity)
                            storeDistanceReq.distance =
                                response.body()?.details!![0]!!.distance
                            storeDistanceReq.duration =
                                response.body()?.details!![0]!!.duration
                            PrefUtils.setStoreDistance(
                                this@EmailVerificationActivity,
                                response.body()?.details!![0]!!.distance.toString()
                            )
                            PrefUtils.setStoreDuration(
                                this@EmailVerificationActivity,
                                response.body()?.details!![0]!!.duration
                            )
                            RetroFitService.service.getStoreDistance(storeDistanceReq)
                                .enqueue(object :
                                    Callback<BaseResponse<Any>> {
                                    override fun onResponse(                    call: Call<BaseResponse<Any>>,
                                        response: Response<BaseResponse<Any>>
                                    ) {
                                    }

                                    override fun onFailure(                    call: Call<BaseResponse<Any>>,
                                        t: Throwable
                                    ) {
                                    }

                                })
                            // The mall ID is stored as a string via toString.
                            PrefUtils.setMallId(
                                this@EmailVerificationActivity,
                                response.body()?.details!![0]!!.mallID.toString()
                            )
                            // The cart request is asynchronous, so the dashboard launch and finish
                            // below happen without waiting for it.
                            getCartApi()

                            val registrationMethod = getString(R.string.android_registration)
                            logCompletedRegistrationEvent(registrationMethod)

                            DashboardActivity.launchActivity(this@EmailVerificationActivity, "dashboard")
                            finish()
                        }
                        else if (response.body()?.status == "201") {
                            PrefUtils.setSessionValid(this@EmailVerificationActivity, false)
                            SharedPrefManager.setCartData(this@EmailVerificationActivity, null)
                            PrefUtils.setADDRESS(this@EmailVerificationActivity, "")
                            SignInActivity.launchActivity(this@EmailVerificationActivity, "signup", false)
                            finish()
                            Functions.showToast(
                                this@EmailVerificationActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                        } else {
                            Functions.showToast(
                                this@EmailVerificationActivity,
                                response.body()!!.message,
                                MDToast.TYPE_ERROR
                            )
                        }
                    } else {
                        // A body with a null status opens Functions.openAlertDialog, skipped while
                        // finishing.
                        if(!isFinishing) {
                            Functions.openAlertDialog(this@EmailVerificationActivity)
                        }
                    }
                } else {
                    // Retrofit leaves body() null for non-2xx HTTP responses, so those end here
                    // with a generic toast.
                    Functions.showToast(
                        this@EmailVerificationActivity,
                        getString(R.string.something_went_wrong),
                        MDToast.TYPE_ERROR
                    )
                }
            }

            // The address callback already closed progress before this lookup, so a failure leaves
            // the user on this screen with only a log entry.
            override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
                t.printStackTrace()
                Log.e("NearPlaceStores", "" + t.message)
            }
        }

    private fun sendSignUpAnalytic(signUpMethod: String) {
        // Date().toString() supplies the timestamp string passed to identifyUser before the
        // sign-up is tracked under the same method name.
        val moddedDate = Date().toString()
        SegmentAnalytics.identifyUser(this, signUpMethod, moddedDate, "")
        SegmentAnalytics.trackSignUp(this, signUpMethod)
    }


    /**
     * Logs Facebook's standard complete-registration event with the method under
     * fb_registration_method.
     */
    fun logCompletedRegistrationEvent(registrationMethod: String) {
        val params = Bundle()
        params.putString("fb_registration_method", registrationMethod)
        appEventsLogger?.logEvent("fb_mobile_complete_registration", params)
    }

    /**
     * Finishing after the launch keeps Back on the dashboard from returning to this screen.
     */
    private fun openDashboard() {
        DashboardActivity.launchActivity(this, "dashboard")
        SegmentAnalytics.identifyUser(this)
        finish()
    }

    /**
     * Fetches the cart with the stored session. Both 2xx and non-401 failures call
     * realizeChangeListeners; 401 toasts first and then follows the session-expiry path; onError
     * does nothing. The reply can arrive after this activity has already called finish().
     */
    private fun getCartApi() {
        CartService.getCartServerless(this@EmailVerificationActivity, PrefUtils.getSESSION(this@EmailVerificationActivity), object : CartService.OnGetCart{
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                if (status in 200..299) {
                    realizeChangeListeners()
                } else if (status == 401) {
                    var message = it.message
                    if (message == null) {
                        message = getString(R.string.session_time_out)
                    }
                    Functions.showToast(this@EmailVerificationActivity, message, MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(this@EmailVerificationActivity, false)
                    SharedPrefManager.setCartData(this@EmailVerificationActivity, null)
                    PrefUtils.setADDRESS(this@EmailVerificationActivity, "")
                    SignInActivity.launchActivity(this@EmailVerificationActivity, "signup", false)
                    finish()
                } else {
                    realizeChangeListeners()
                }
            }

            override fun onError() {  }
        })
    }

    /**
     * Back runs the default handling, then explicitly relaunches SignUpActivity and finishes, so
     * the sign-up form is what the user returns to.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        SignUpActivity.launchActivity(this, false)
        finish()
    }

    /**
     * The keys are private, so only launchActivity writes these extras and only getExtras reads
     * them.
     */
    companion object {
        private const val PASSWORD_EXTRA = "PASSWORD_KEY"
        private const val FNAME_EXTRA = "FNAME_KEY"
        private const val LNAME_EXTRA = "LNAME_KEY"
        private const val PHONE_EXTRA = "PHONE_KEY"

        /**
         * Names and phone are trimmed before they are stored, but the password is passed
         * unchanged, so its leading and trailing spaces are kept.
         */
        fun launchActivity(
            activity: BaseActivity,
            password: String,
            fname: String,
            lname: String,
            phone: String
        ) {
            val mIntent = Intent(activity, EmailVerificationActivity::class.java)
            mIntent.putExtra(PASSWORD_EXTRA, password)
            mIntent.putExtra(FNAME_EXTRA, fname.trim())
            mIntent.putExtra(LNAME_EXTRA, lname.trim())
            mIntent.putExtra(PHONE_EXTRA, phone.trim())
            Functions.fireIntent(activity, mIntent, true)
        }
    }
}
