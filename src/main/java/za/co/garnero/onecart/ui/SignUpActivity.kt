/*
 * Runs the sign-up screen, with three ways in: a form that is checked locally and handed to
 * EmailVerificationActivity, Google sign-in, and Facebook sign-in. Google and Facebook both pass
 * their token to the backend through CustomerService and share onLoginCallback. That callback
 * chains the next steps in order: profile fetch, address fetch, nearest-store lookup,
 * store-distance post, cart fetch, then the dashboard. initMethod must run before any button is
 * used, because Google sign-in dereferences mGoogleSignInClient with !!. onActivityResult sends
 * request code RC_SIGN_IN to the Google path and every other code to the Facebook callbackManager.
 */
package za.co.garnero.onecart.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.firebase.messaging.FirebaseMessaging

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_sign_up.*

import org.json.JSONException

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
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.model.responseModels.NearestStoresRes
import za.co.garnero.onecart.model.responseModels.UserResponse
import za.co.garnero.onecart.model.serviceController.AddressService
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CustomerService
import za.co.garnero.onecart.ui.profile.AccountWebViewActivity

/**
 * Screen where a new user registers by form, Google or Facebook; each network step shows a
 * progress overlay and closes it again in its own callback.
 */
class SignUpActivity : BaseActivity() {
    /**
     * Set in initMethod and replaced with a fresh instance on every Facebook attempt;
     * onActivityResult forwards non-Google results to it with !!, so it must already be set when
     * any activity result arrives.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it to tell
     * Google results from Facebook ones.
     */
    private val RC_SIGN_IN = 7
    private var mGoogleSignInClient: GoogleSignInClient? = null
    private var appEventsLogger: AppEventsLogger? = null
    var account: GoogleSignInAccount? = null
    var currentDate: String = ""

    companion object {
        /**
         * Does nothing when activity is null; a null isNewActivity is treated as true before it is
         * passed to Functions.fireIntent.
         */
        fun launchActivity(activity: BaseActivity?, isNewActivity: Boolean?) {
            activity?.let {
                Functions.fireIntent(
                    activity,
                    SignUpActivity::class.java,
                    isNewActivity ?: true,
                    false
                )
            }
        }

    }

    /**
     * The FCM token request runs asynchronously and does not block setup; initMethod then runs
     * before actionListner so the sign-in clients and logger exist before any click handler can
     * use them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        // Start time in milliseconds; the token listener subtracts it to log how long the token
        // took to arrive.
        val tse = System.currentTimeMillis()
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            PrefUtils.setFCMToken(this, it)
            Log.i("[FIREBASE_TOKEN]", "got token in ${System.currentTimeMillis() - tse}ms")
        }
        setShowBackMessage(false)
        initMethod()
        actionListner()

    }

    /**
     * Creates the app-events logger, the Facebook callback manager and the Google client, then
     * builds the legal text; the Google options ask for an ID token addressed to the server client
     * id plus the email scope.
     */
    private fun initMethod() {
        appEventsLogger = AppEventsLogger.newLogger(this)

        callbackManager = CallbackManager.Factory.create()
        // The ID token is needed later: handleSignInResult refuses an account whose idToken is
        // null, so dropping requestIdToken would make every Google sign-in fail.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.server_client_id))
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)
        // Stores today's date as a day/month/year string with slashes, in the device's default
        // locale.
        currentDate = SimpleDateFormat("dd/MM/yyyy").format(Date())
        setUpTermsAndConditionsText()

    }

    /**
     * Builds one text view holding two tappable links: terms of purchase opens page type 3,
     * privacy policy opens page type 1. Each link is appended with a leading space and then given
     * a span over only its own characters.
     */
    private fun setUpTermsAndConditionsText() {
        val spannableString = SpannableStringBuilder(getString(R.string.terms_conditions_part_1))
        spannableString.append(" " + getString(R.string.terms_of_purchase))
        // The span runs from length minus the link text length up to the end, so the leading space
        // is left out. For example, if part 1 is 10 characters and the link is 7, the length after
        // the append is 18 and the span covers 11..18.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(view: View) {

                    // page type of the terms of purchase
                    AccountWebViewActivity.launchActivity(
                        this@SignUpActivity,
                        3
                    )

                }
            },
            spannableString.length - getString(R.string.terms_of_purchase).length,
            spannableString.length,
            0

        )

        // Part 2 gets no span, so it stays plain text between the two links.
        spannableString.append(" " + getString(R.string.terms_conditions_part_2))

        spannableString.append(" " + getString(R.string.terms_conditions_privacy_click))
        // Same range rule as the first link: at this point the privacy text is the tail of the
        // builder, so the span covers exactly that text.
        spannableString.setSpan(
            object : ClickableSpan() {
                override fun onClick(view: View) {

                    // page type of the privacy policy
                    AccountWebViewActivity.launchActivity(
                        this@SignUpActivity,
                        1
                    )

                }
            },
            spannableString.length - getString(R.string.terms_conditions_privacy_click).length,
            spannableString.length,
            0

        )

        // ClickableSpan only receives taps when the TextView has a LinkMovementMethod; without
        // this line the links would show but do nothing.
        txtTermsAndConditions.movementMethod = LinkMovementMethod.getInstance();
        // SPANNABLE buffer type keeps the clickable spans attached when the text is set.
        txtTermsAndConditions.setText(spannableString, TextView.BufferType.SPANNABLE)
    }

    /**
     * Identifies the user to analytics after the dashboard launch, and finishes so back navigation
     * does not return to sign-up.
     */
    internal fun openDashboard() {
        DashboardActivity.launchActivity(this, "dashboard")
        SegmentAnalytics.identifyUser(this)
        finish()
    }

    /**
     * Wires the three sign-up paths: Google, Facebook and the email form's next-step button.
     */
    private fun actionListner() {
        llSignUpGoogle.setOnClickListener {
            GoolgleSignIn()
        }
        llSignUpFacebook.setOnClickListener {
            FBSignIn()
        }

        // Checks are made in a fixed order and the first one that fails shows its toast and
        // returns, so the user sees one message at a time. Connectivity is checked first, then
        // each field.
        btnNextStep.setOnClickListener {

            // The keypad is hidden before validation, so any toast is not covered by the keyboard.
            Functions.hideKeyPad(this@SignUpActivity, it)
            if (!Functions.isConnected(this)) {
                Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (edtSignUpFirstName.text.toString().trim().isEmpty()) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_FirstName),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (edtSignUpLastName.text.toString().trim().isEmpty()) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_LastName),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (!Regex("(0|\\+([1-9]{1,3}))[0-9]{7,}").matches(
                    edtSignUpPhone.text.toString().trim()
                )
            ) {
                // Reached when the trimmed phone does not fully match the pattern: either 0, or +
                // followed by one to three digits 1-9, then at least seven digits. For example,
                // "0123456789" passes, "+441234567" passes (+44 then seven digits), and "12345678"
                // fails because it starts with neither 0 nor +.
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_phone_number),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (edtSignUpPassword.text.toString().trim().isEmpty()) {
                Functions.showToast(this, getString(R.string.please_enter_pass), MDToast.TYPE_INFO)
                return@setOnClickListener
            } else if (edtSignUpConfirmPassword.text.toString().trim().isEmpty()) {
                Functions.showToast(
                    this,
                    getString(R.string.please_enter_cnf_pass),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (edtSignUpPassword.text.toString()
                    .trim() != edtSignUpConfirmPassword.text.toString().trim()
            ) {
                // Both passwords are compared after trimming, so values that differ only in
                // leading or trailing spaces count as matching.
                Functions.showToast(
                    this,
                    getString(R.string.confirm_password_mismatch),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            } else if (!radio18YearsPlus.isChecked) {
                // The 18-plus radio button must be checked before the form can go on.
                Functions.showToast(
                    this,
                    getString(R.string.please_acknowledge_age),
                    MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            // The progress overlay is skipped when the activity is already finishing. After this,
            // the trimmed values go to EmailVerificationActivity; this handler sends nothing to
            // the backend itself.
            if (!this.isFinishing) {
                showProgress()
            }

            EmailVerificationActivity.launchActivity(
                activity = this,
                password = edtSignUpPassword.text.toString().trim(),
                fname = edtSignUpFirstName.text.toString().trim(),
                lname = edtSignUpLastName.text.toString().trim(),
                phone = edtSignUpPhone.text.toString().trim()
            )
            // Removes sign-up from the back stack once verification has been launched.
            finish()
        }
    }

    /**
     * Wraps a success lambda in an OnGetProfile listener. Progress is closed on every outcome. A
     * 2xx status passes details to the lambda and assumes details is non-null. A 401 clears the
     * session flag, cart data and saved address, then opens sign-in. Any other status shows the
     * server message or a fallback, unless the activity is finishing.
     */
    private fun onGetProfileFactory(successCallback: (profile: UserResponse) -> Unit): CustomerService.OnGetProfile =
        object : CustomerService.OnGetProfile {
            override fun onError(t: Throwable) {
                closeProgress()
                // Network or parsing errors are only logged; the user gets no toast on this path.
                Log.e("[SIGN_UP_GET_PROFILE]", t.message ?: "")
                t.printStackTrace()
            }

            override fun onSuccess(response: BaseResponseServerless<UserResponse>, status: Int) {
                closeProgress()
                when (status) {
                    in 200..299 -> successCallback(response.details!!)
                    401 -> {
                        // On an expired session, the local session, cart and address are cleared
                        // before sign-in opens, so the next screen starts from a logged-out state.
                        PrefUtils.setSessionValid(this@SignUpActivity, false)
                        SharedPrefManager.setCartData(this@SignUpActivity, null)
                        PrefUtils.setADDRESS(this@SignUpActivity, "")
                        SignInActivity.launchActivity(
                            this@SignUpActivity,
                            "signin",
                            false
                        )
                        finish()
                        Functions.showToast(
                            this@SignUpActivity,
                            response.message
                                ?: getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    }

                    else -> {
                        if (!isFinishing) Functions.showToast(
                            this@SignUpActivity,
                            response.message
                                ?: "Something went wrong, couldn't get your account information",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }
        }


    /**
     * Same status handling as onGetProfileFactory, but for the address list, with its own log tag
     * and fallback message.
     */
    internal fun onGetAddressesFactory(successCallback: (addresses: List<Address>) -> Unit): AddressService.OnGetAddresses =
        object : AddressService.OnGetAddresses {
            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[SIGN_UP_GET_ADDRESSES]", t.message ?: "")
                t.printStackTrace()
            }

            override fun onSuccess(response: BaseResponseServerless<List<Address>>, status: Int) {
                closeProgress()
                when (status) {
                    in 200..299 -> successCallback(response.details!!)
                    401 -> {
                        PrefUtils.setSessionValid(this@SignUpActivity, false)
                        SharedPrefManager.setCartData(this@SignUpActivity, null)
                        PrefUtils.setADDRESS(this@SignUpActivity, "")
                        SignInActivity.launchActivity(
                            this@SignUpActivity,
                            "signin",
                            false
                        )
                        finish()
                        Functions.showToast(
                            this@SignUpActivity,
                            response.message
                                ?: getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    }

                    else -> {
                        if (!isFinishing) Functions.showToast(
                            this@SignUpActivity,
                            response.message
                                ?: "Something went wrong, couldn't get your addresses",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }
        }


    /**
     * Shared by the Google and Facebook paths. Progress is closed when each response arrives and
     * opened again before the next request, so the overlay stays up across the chained profile and
     * address calls. Only a 2xx status moves toward the dashboard; 426 blocks with an update
     * dialog, and anything else shows a toast.
     */
    val onLoginCallback =
        object : CustomerService.OnLogin {
            override fun onSuccess(response: BaseResponseServerless<LoginResponse>, status: Int) {
                closeProgress()
                when (status) {
                    in 200..299 -> {
                        if (!isFinishing) {
                            showProgress()
                        }

                        // Sends the session token currently held in PrefUtils; the profile request
                        // starts only after the login response has been handled.
                        CustomerService.getProfile(
                            this@SignUpActivity,
                            PrefUtils.getSESSION(this@SignUpActivity),
                            onGetProfileFactory { profile ->
                                Functions.showToast(
                                    this@SignUpActivity,
                                    "Welcome " + profile.fname + " " + profile.sname + "!!",
                                    MDToast.TYPE_SUCCESS
                                )
                                sendSignUpAnalytic("EmailPassword")
                                logCompletedRegistrationEvent(getString(R.string.android_registration))
                                if (!isFinishing) {
                                    showProgress()
                                }


                                // Addresses are fetched only after the profile succeeded, inside
                                // its success lambda.
                                AddressService.getAddresses(
                                    this@SignUpActivity,
                                    PrefUtils.getSESSION(this@SignUpActivity),
                                    onGetAddressesFactory { addresses ->

                                        val defaultAddress =
                                            try {
                                                // Picks the first address whose isDefault is
                                                // non-zero; for flags [0, 1, 1] that is the second
                                                // entry. first throws NoSuchElementException when
                                                // nothing matches, including an empty list, and the
                                                // catch turns that into null.
                                                addresses.first { it.isDefault != 0 }
                                            } catch (e: NoSuchElementException) {
                                                null
                                            }

                                        // With a default address and a connection, its address1 is
                                        // saved and its coordinates are sent as strings to the
                                        // nearest-store query; responseCallbackNearStore carries
                                        // on from there. With no connection, the dashboard opens
                                        // right away with a connection toast.
                                        if (defaultAddress != null) {
                                            if (Functions.isConnected(this@SignUpActivity)) {
                                                val nearestStoresReq = NearestStoresReq()
                                                nearestStoresReq.lat = defaultAddress.latitude.toString()
                                                nearestStoresReq.long = defaultAddress.longitude.toString()

                                                PrefUtils.setADDRESS(
                                                    this@SignUpActivity,
                                                    defaultAddress.address1
                                                )

                                                val getNearestStores =
                                                    RetroFitService.service
                                                        .getNearestStores(nearestStoresReq)
                                                getNearestStores.enqueue(responseCallbackNearStore)
                                            } else {
                                                openDashboard()
                                                Functions.showToast(
                                                    this@SignUpActivity,
                                                    getString(R.string.internet_connection),
                                                    MDToast.TYPE_INFO
                                                )
                                            }

                                        } else {
                                            // No default address: the saved address and cart data
                                            // are cleared, and AddLocationActivity is launched
                                            // after the dashboard.
                                            PrefUtils.setADDRESS(this@SignUpActivity, "")
                                            openDashboard()
                                            AddLocationActivity.launchActivity(
                                                this@SignUpActivity,
                                                "login"
                                            )
                                            SharedPrefManager.setCartData(this@SignUpActivity, null)
                                        }

                                    })
                            }
                        )
                    }
                    426 -> {
                        // app version is outdated, ask the user to update it
                        val listener = DialogInterface.OnClickListener { dialog, _ ->
                            dialog!!.dismiss()
                            Functions.redirectToPlayStore(this@SignUpActivity)
                        }
                        // The dialog is made non-cancelable on both the builder and the instance,
                        // and touches outside it are ignored, so only UPDATE closes it, which also
                        // opens the Play Store.
                        val alertDialogBuilder = AlertDialog.Builder(this@SignUpActivity)
                        alertDialogBuilder.setMessage(response.message)
                            .setCancelable(false)
                            .setPositiveButton("UPDATE", listener)
                        val alertDialog = alertDialogBuilder.create()
                        alertDialog.setCanceledOnTouchOutside(false)
                        alertDialog.setCancelable(false)
                        alertDialog.show()
                    }
                    else -> {
                        if (!isFinishing) Functions.showToast(
                            this@SignUpActivity,
                            response.message
                                ?: "Something went wrong, couldn't register an account",
                            MDToast.TYPE_ERROR
                        )
                    }
                }
            }

            // Login request failures only close the progress overlay and log the error.
            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[SIGN_UP_REGISTER]", t.message ?: "")
                t.printStackTrace()
            }

        }

    /**
     * Handles the nearest-store response. Status is compared as a string. With "200" and a
     * non-empty list, the first entry's distance, duration and mallID are stored, the distance is
     * posted for the current cart id, the cart is fetched and the dashboard opens. "201" is
     * handled as an expired session. A null status shows an alert dialog, and a null body shows a
     * generic error toast.
     */
    val responseCallbackNearStore = object : Callback<BaseResponse<List<NearestStoresRes>>> {
        override fun onResponse(
            call: Call<BaseResponse<List<NearestStoresRes>>>,
            response: Response<BaseResponse<List<NearestStoresRes>>>
        ) {
            if (response.body() != null) {
                if ((response.body()?.status != null)) {
                    // Takes effect only when the status is "200" and details is a non-empty list;
                    // an empty list falls through to the message toast.
                    if (response.body()?.status == "200" && response.body()?.details != null && !response.body()!!.details!!.isEmpty()) {
                        val storeDistance = StoreDistanceReq()
                        storeDistance.cartID = PrefUtils.getCARTID(this@SignUpActivity)
                        storeDistance.distance = response.body()!!.details!!.get(0).distance
                        storeDistance.duration = response.body()!!.details!!.get(0).duration
                        // Distance is saved as its string form; duration is passed as is.
                        PrefUtils.setStoreDistance(
                            this@SignUpActivity,
                            response.body()!!.details!!.get(0).distance.toString()
                        )
                        PrefUtils.setStoreDuration(
                            this@SignUpActivity,
                            response.body()!!.details!!.get(0).duration
                        )
                        val getFlag =
                            RetroFitService.service.getStoreDistance(storeDistance)
                        // The store-distance post is started and its result is not examined; the
                        // flow goes on to the dashboard without waiting for it.
                        getFlag.enqueue(object : Callback<BaseResponse<Any>> {
                            override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                            }

                            override fun onResponse(
                                call: Call<BaseResponse<Any>>,
                                response: Response<BaseResponse<Any>>
                            ) {

                            }
                        })

                        PrefUtils.setMallId(
                            this@SignUpActivity,
                            response.body()!!.details!!.get(0).mallID.toString()
                        )
                        // The cart fetch is started before the dashboard launches and is not
                        // awaited here; getCartApi handles its own statuses.
                        getCartApi()
                        logCompletedRegistrationEvent(getString(R.string.android_registration))

                        DashboardActivity.launchActivity(this@SignUpActivity, "dashboard")
                        finish()
                    } else if (response.body()?.status.equals("201")) {
                        PrefUtils.setSessionValid(this@SignUpActivity, false)
                        SharedPrefManager.setCartData(this@SignUpActivity, null)
                        PrefUtils.setADDRESS(this@SignUpActivity, "")
                        SignInActivity.launchActivity(this@SignUpActivity, "signup", false)
                        finish()
                        Functions.showToast(
                            this@SignUpActivity,
                            getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                    } else {
                        Functions.showToast(
                            this@SignUpActivity,
                            response.body()!!.message,
                            MDToast.TYPE_ERROR
                        )
                    }
                } else {
                    // The body has no status at all: a generic alert is shown, unless the activity
                    // is already finishing.
                    if (!isFinishing) {
                        Functions.openAlertDialog(this@SignUpActivity)
                    }
                }
            } else {
                Functions.showToast(
                    this@SignUpActivity,
                    getString(R.string.something_went_wrong),
                    MDToast.TYPE_ERROR
                )
            }
        }

        // A transport failure is only logged; no toast is shown and the progress overlay is not
        // closed here.
        override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
            t.printStackTrace()
            Log.e("NearPlaceStores", "" + t)
        }
    }


    /**
     * Logs Facebook's standard completed-registration event with the given method as its
     * parameter; nothing is logged if the logger has not been created yet.
     */
    fun logCompletedRegistrationEvent(registrationMethod: String) {
        val params = Bundle()
        params.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, registrationMethod)
        appEventsLogger?.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
    }

    /**
     * When online, the Facebook login starts with email permission. A new callback manager is then
     * created and the callback registered on it; the login result arrives later through
     * onActivityResult, which forwards it to this manager.
     */
    private fun FBSignIn() {
        if (Functions.isConnected(this)) {
            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))
            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance()
                .registerCallback(callbackManager,
                    object : FacebookCallback<LoginResult> {
                        override fun onSuccess(loginResult: LoginResult) {

                            // On success, a Graph "me" request fetches the fields set below. Its
                            // callback revokes the Facebook session, builds "first last" from the
                            // response, and sends the access token and that name to the backend.
                            // For first "Ann" and last "Lee" the name is "Ann Lee"; a null JSON
                            // object gives a single space.
                            val request =
                                GraphRequest.newMeRequest(
                                    loginResult.accessToken
                                ) { `object`, response ->
                                    try {
                                        // Revokes the app's Facebook permissions and logs out
                                        // before the backend call; the token string was already
                                        // read from loginResult, so it is still available to send.
                                        disconnectFromFacebook()


                                        val nameString =
                                            (response?.jsonObject?.getString(
                                                "first_name"
                                            )
                                                ?: "") + " " + (response?.jsonObject?.getString(
                                                    "last_name"
                                                ) ?: "")
                                        if (!this@SignUpActivity.isFinishing) {
                                            showProgress()
                                        }
                                        // Sends the Facebook access token and the built name to
                                        // the backend; the reply goes through onLoginCallback, the
                                        // same path Google uses.
                                        CustomerService.facebookLogin(
                                            this@SignUpActivity,
                                            loginResult.accessToken.token,
                                            nameString,
                                            onLoginCallback
                                        )
                                        SegmentAnalytics.trackLogin(
                                            this@SignUpActivity,
                                            "Facebook Sign In"
                                        )


                                    } catch (e: JSONException) {
                                        e.printStackTrace()
                                        // org.json's getString throws JSONException when a key is
                                        // absent. Only an exception whose message is exactly "No
                                        // value for email" gets a toast and a disconnect; other
                                        // JSON errors are only printed.
                                        if (e.message.toString().equals("No value for email")) {
                                            Functions.showToast(
                                                this@SignUpActivity,
                                                getString(R.string.required_proper_email),
                                                MDToast.TYPE_INFO
                                            )
                                            disconnectFromFacebook()
                                        }
                                    }
                                }
                            // Asks Graph for id, email, first_name and last_name; the name fields
                            // feed nameString.
                            val parameters = Bundle()
                            parameters.putString(
                                "fields",
                                "id,email,first_name,last_name"
                            )
                            request.parameters = parameters
                            request.executeAsync()
                        }

                        // A cancelled Facebook login is only logged.
                        override fun onCancel() {
                            Log.e("Cancel", "fb")
                        }

                        // On a Facebook error, the current token is cleared and the login is
                        // started again with email permission.
                        override fun onError(error: FacebookException) {
                            AccessToken.setCurrentAccessToken(null)
                            LoginManager.getInstance()
                                .logInWithReadPermissions(
                                    this@SignUpActivity,
                                    listOf("email")
                                )
                        }
                    })
        } else {
            Functions.showToast(
                this@SignUpActivity,
                getString(R.string.internet_connection),
                MDToast.TYPE_INFO
            )
        }
    }

    /**
     * Requires initMethod to have created the client; the result comes back in onActivityResult
     * under RC_SIGN_IN.
     */
    private fun GoolgleSignIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this@SignUpActivity, false)
    }

    /**
     * Google results are matched by request code; every other code goes to the Facebook callback
     * manager.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            // A successful task is assumed to carry a non-null account; a failed task shows the
            // Google login error toast.
            task.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val account = task.result
                    handleSignInResult(account!!)
                } else {
                    Functions.showToast(
                        this,
                        getString(R.string.unable_to_login_google),
                        MDToast.TYPE_ERROR
                    )
                }
            }
        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Signs out of the Google client first, so the next tap shows the account chooser again. The
     * user's ID token and display name are then sent to the backend through onLoginCallback.
     */
    private fun handleSignInResult(account: GoogleSignInAccount) {

        signOut()

        if (!this@SignUpActivity.isFinishing) {
            showProgress()
        }
        // Both the ID token and the display name must be present; if either is missing, no backend
        // call is made and an error toast is shown.
        if (account.idToken != null && account.displayName != null) {
            CustomerService.googleLogin(
                this@SignUpActivity,
                account.idToken!!,
                account.displayName ?: "",
                onLoginCallback
            )
            SegmentAnalytics.trackLogin(this@SignUpActivity, "Google Sign In")

        } else {
            Functions.showToast(
                this@SignUpActivity,
                getString(R.string.unable_to_login_google),
                MDToast.TYPE_ERROR
            )
        }
    }

    /**
     * Identifies the user with the sign-up method and a Date.toString() timestamp, then tracks the
     * sign-up event.
     */
    internal fun sendSignUpAnalytic(method: String) {
        val currentDate = Date().toString()
        SegmentAnalytics.identifyUser(this, method, currentDate, "")
        SegmentAnalytics.trackSignUp(this, method)
    }


    /**
     * Does nothing when the Google client was never created; the completion listener is empty, so
     * the sign-out is not awaited.
     */
    private fun signOut() {
        if (mGoogleSignInClient != null) {
            mGoogleSignInClient!!.signOut()
                .addOnCompleteListener(this) {}
        }

    }


    /**
     * Returns at once when no Facebook token exists. Otherwise it sends DELETE /me/permissions/
     * with executeAndWait, which blocks the calling thread until the request finishes, and logs
     * out of LoginManager in the request's callback.
     */
    fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null) {
            return  // already logged out
        }
        GraphRequest(
            AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
            HttpMethod.DELETE
        ) {
            LoginManager.getInstance().logOut()
        }.executeAndWait()
    }
    /**
     * Fetches the server cart for the current session. A 2xx status and any other status except
     * 401 both end in realizeChangeListeners. A 401 clears the session flag, cart and address,
     * then opens sign-in. onError does nothing.
     */
    private fun getCartApi() {
        CartService.getCartServerless(this, PrefUtils.getSESSION(this), object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                when (status) {
                    in 200..299 -> {


                        realizeChangeListeners()
                    }
                    401 -> {
                        // The toast shows the server message when there is one, and the session
                        // time-out text otherwise.
                        Functions.showToast(
                            this@SignUpActivity, it.message
                                ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@SignUpActivity, false)
                        SharedPrefManager.setCartData(this@SignUpActivity, null)
                        PrefUtils.setADDRESS(this@SignUpActivity, "")
                        SignInActivity.launchActivity(this@SignUpActivity, "signup", false)
                        finish()
                    }
                    else -> {
                        realizeChangeListeners()
                    }
                }
            }

            override fun onError() {}
        })
    }
}
