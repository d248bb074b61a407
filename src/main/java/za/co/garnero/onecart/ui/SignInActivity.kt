/*
 * Runs the sign-in screen: guest access, email/password, Facebook and Google sign-in. When the FCM
 * token arrives and no session is valid, it starts a guest login. Every other sign-in path ends in
 * onLoginCallback, which chains profile, then addresses, then the store lookup. With no default
 * address, the user is sent to add a location. Otherwise nearestStoresAPI looks up the store for
 * that address, and responseCallbackNearStore saves the store details (after a cart-delete dialog
 * when the mall changes) and opens the dashboard. GPS callbacks fill latitude/longitude, and a
 * local broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package za.co.garnero.onecart.ui

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.rallevan.GetCurrentLocation
import com.rallevan.interfaces.DialogClickListener
import com.rallevan.interfaces.GpsOnListener
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.android.synthetic.main.activity_sign_in.*

import org.json.JSONException

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MakeCartDeleteDialog
import za.co.garnero.onecart.fcm.PushBroadCastReceiver
import za.co.garnero.onecart.helper.CheckGPSDialog
import za.co.garnero.onecart.helper.Coordinates
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PermissionDeniedDialog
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

/**
 * Acts as the GpsOnListener for the GetCurrentLocation created in initMethod, so its GPS status,
 * permission and location callbacks land in the three overrides below.
 */
class SignInActivity : BaseActivity(), GpsOnListener {
    internal var pushBroadcastReceiver: PushBroadCastReceiver? = null
    /**
     * onActivityResult checks for this request code to spot the Google result; every other request
     * code is forwarded to the Facebook callbackManager.
     */
    private val RC_SIGN_IN = 7
    /**
     * Created in initMethod and replaced on each Facebook attempt; onActivityResult dereferences
     * it with !!, so it must be set before any non-Google result arrives.
     */
    private var callbackManager: CallbackManager? = null
    private var mGoogleSignInClient: GoogleSignInClient? = null
    /**
     * Only cleared here, by signOut's completion listener; the Google account used for login is
     * passed to handleSignInResult directly instead.
     */
    var account: GoogleSignInAccount? = null

    private var mFirebaseAnalytics: FirebaseAnalytics? = null
    /**
     * True only for email/password attempts and false for Facebook and Google; onLoginCallback
     * reads it on failure to decide whether to turn the email and password fields red.
     */
    private var isManualLogin: Boolean = false
    var getCurrentLocation: GetCurrentLocation? = null
    /**
     * Filled by gpsLocationFetched; only index 1 is ever read.
     */
    var splitLatlong: List<String> = ArrayList()
    /**
     * Set by each nearestStoresAPI call, so only the latest request's callback survives; it runs
     * only when the store response is accepted and onChangeAddress proceeds.
     */
    internal var nearestStoreSuccessCallback: Runnable? = null

    /**
     * Stay 0.0 until a non-null fix arrives; the nearest-store flow saves them as coordinates even
     * if no fix came.
     */
    var latitude = 0.0
    var longitude = 0.0
    /**
     * A false status offers the GPS dialog, whose positive button asks for a location again; a
     * true status does nothing.
     */
    override fun gpsStatus(_status: Boolean) {
        if (!_status) {
            CheckGPSDialog(this).showDialog(object : DialogClickListener {
                override fun positiveListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                    getCurrentLocation!!.getCurrentLocation()
                }

                override fun negativeListener(context: Activity, dialog: Dialog) {
                    dialog.dismiss()
                }
            })
        }
    }

    /**
     * Only status 1 shows the permission-denied dialog; any other value is ignored.
     */
    override fun gpsPermissionDenied(deviceGpsStatus: Int) {
        if (deviceGpsStatus == 1) {
            permissionDeniedByUser()
        }
    }

    override fun gpsLocationFetched(location: Location?) {
        if (location != null) {
            latitude = location.latitude
            longitude = location.longitude

            val latlang = LatLng(latitude, longitude)
            val latlang11 = latlang.toString()
            // Strips the parentheses from LatLng's text form and splits on the colon. For example,
            // "lat/lng: (-26.2,28.0)" becomes ["lat/lng", " -26.2,28.0"], so index 1 holds both
            // numbers with a leading space.
            splitLatlong = latlang11.replace("(", "").replace(")", "").split(":")

            // Saves the "lat,lng" half as one string.
            PrefUtils.setLatLong(this@SignInActivity, splitLatlong[1])


        } else Functions.showToast(
                this@SignInActivity,
                getString(R.string.unable_to_find_location),
                MDToast.TYPE_INFO
        )
    }

    /**
     * The token listener runs later, asynchronously; layout, location and click listeners are set
     * up at once, without waiting for it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        setContentView(R.layout.activity_sign_in)

        setUpBroadCast()

        // Taken before the request so the log below can report how long the token took, e.g. 1000
        // to 1350 gives "350ms".
        val preGetToken = System.currentTimeMillis()
        FirebaseMessaging.getInstance().token.addOnSuccessListener {
            PrefUtils.setFCMToken(this, it)

            val postGetToken = System.currentTimeMillis()
            Log.i("[FIREBASE_TOKEN]","got token in ${postGetToken - preGetToken}ms")

            // Guest login runs only when there is no valid session and the screen is still open,
            // so a returning user with a session skips it.
            if(!PrefUtils.isSessionValid(this) && ! isFinishing){
                showProgress()
                CustomerService.guestLogin(this, object : CustomerService.OnLogin {
                    override fun onSuccess(response: BaseResponseServerless<LoginResponse>, status: Int) {
                        closeProgress()

                        // On 2xx only the analytics event is sent; 426 blocks the screen with an
                        // update prompt; any other status shows the server message or a fallback
                        // text.
                        if(status in 200..299){
                            SegmentAnalytics.trackLogin(this@SignInActivity, "Guest Sign In")
                        }else if(status == 426){
                            // Both the builder and the created dialog are made non-cancelable, and
                            // outside touches are ignored, so the only way out is UPDATE, which
                            // opens the store page.
                            val forceUpdateDialog = AlertDialog.Builder(this@SignInActivity)
                            forceUpdateDialog.setMessage(response.message).setCancelable(false)
                                .setPositiveButton("UPDATE") { dialog, _ ->
                                    dialog.dismiss()
                                    Functions.redirectToPlayStore(this@SignInActivity)
                                }.create().apply {
                                    setCanceledOnTouchOutside(false)
                                    setCancelable(false)
                                }.show()
                        }else if(! isFinishing) {
                            Functions.showToast(this@SignInActivity,
                                response.message ?: "Something went wrong, couldn't set up your guest access",
                                MDToast.TYPE_ERROR)
                        }
                    }

                    // Network errors only close the progress and log; the user sees no message.
                    override fun onError(t: Throwable) {
                        closeProgress()
                        Log.e("[SIGN_IN_GUEST]", t.message ?: "")
                        t.printStackTrace()
                    }
                })
            }
        }//End of token

        setShowBackMessage(false)
        initMethod()
        actionListner()
    }

    /**
     * Starts location, prepares the Facebook callback manager and the Google client, then wires
     * the email/password button.
     */
    private fun initMethod() {
        getCurrentLocation = GetCurrentLocation(this)
        getCurrentLocation!!.getContinuousLocation(false)
        getCurrentLocation!!.getCurrentLocation()
        callbackManager = CallbackManager.Factory.create()
        // Asks Google for an ID token (for the server client id) and the email; handleSignInResult
        // rejects any account whose idToken is null.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.server_client_id))
                .requestEmail()
                .build()
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        btnSignIn.setOnClickListener { view ->

            Functions.hideKeyPad(this, view)

            // Checks run in order: connectivity, empty email, email format, empty password. The
            // first failure shows a toast and returns, so at most one message appears per tap.
            if (!Functions.isConnected(this)) {
                Functions.showToast(
                        this,
                        getString(R.string.internet_connection),
                        MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            if (edtSignInEmail.text.toString().trim().isEmpty()) {
                Functions.showToast(
                        this,
                        getString(R.string.please_enter_email),
                        MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            if (!Functions.emailValidation(edtSignInEmail.text.toString().trim())) {
                Functions.showToast(
                        this,
                        getString(R.string.please_enter_valid_email),
                        MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            if (edtSignInPassword.text.toString().trim().isEmpty()) {
                Functions.showToast(
                        this,
                        getString(R.string.please_enter_pass),
                        MDToast.TYPE_INFO
                )
                return@setOnClickListener
            }

            //====== Sign In Event =======
            val params = Bundle()
            // Logged before the request is made, so it counts attempts, not successful logins.
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, "SignIn_Android")
            mFirebaseAnalytics?.logEvent(FirebaseAnalytics.Event.LOGIN, params)
            //=============================

            if(! isFinishing) {
                showProgress()
            }

            // Set before the call so a failed response highlights the input fields; the Segment
            // event below also fires right away, not after a response.
            isManualLogin = true
            CustomerService.login(
                this,
                edtSignInEmail.text.toString(),
                edtSignInPassword.text.toString(),
                onLoginCallback
            )

            SegmentAnalytics.trackLogin(this, "Manual Sign In")
        }
    }

    /**
     * Its positive button asks GetCurrentLocation for a location again, and its negative button
     * only closes the dialog.
     */
    private fun permissionDeniedByUser() {

        PermissionDeniedDialog(this).showDialog(object : DialogClickListener {
            override fun positiveListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
                getCurrentLocation!!.getCurrentLocation()
            }

            override fun negativeListener(context: Activity, dialog: Dialog) {
                dialog.dismiss()
            }
        })
    }

    /**
     * Shows the dashboard, identifies the user to Segment and finishes this screen, so code after
     * it keeps running on a finishing activity.
     */
    internal fun openDashboard() {
        DashboardActivity.launchActivity(
            this,
            "dashboard"
        )
        SegmentAnalytics.identifyUser(this)
        finish()
    }

    /**
     * The callback is stored in a field, not passed to Retrofit, so responseCallbackNearStore can
     * run it later.
     */
    internal fun nearestStoresAPI(nearestStoresReq: NearestStoresReq, successCallback: Runnable? = null){
        nearestStoreSuccessCallback = successCallback
        RetroFitService.service.getNearestStores(nearestStoresReq).enqueue(responseCallbackNearStore)
    }

    //********************** on success Login Callback **************************
    val onLoginCallback = object:CustomerService.OnLogin{
        // The progress is closed first on every path. Success reopens it for each of the next
        // steps (profile, then addresses), since each factory callback closes it again.
        override fun onSuccess(response: BaseResponseServerless<LoginResponse>, status: Int) {
            closeProgress()

            if(status in 200..299){
                if (! isFinishing) {
                    showProgress()
                }

                // Uses the session string read from PrefUtils; the lambda runs only on a 2xx
                // profile response with details.
                CustomerService.getProfile(this@SignInActivity, PrefUtils.getSESSION(this@SignInActivity), onGetProfileFactory { user ->
                    Functions.showToast(
                        this@SignInActivity,
                        "Welcome ${user.fname} ${user.sname}!!",
                        MDToast.TYPE_SUCCESS
                    )

                    // Reopened because the profile callback closed it; the address callback closes
                    // it again.
                    if(! isFinishing) {
                        showProgress()
                    }

                    AddressService.getAddresses(this@SignInActivity, PrefUtils.getSESSION(this@SignInActivity), onGetAddressesFactory {addresses ->
                        val defAddress = addresses.find { add -> add.isDefault != 0 }

                        // find takes the first address whose isDefault is non-zero, e.g. values
                        // [0, 1, 1] pick the second. An empty list or all zeros lands here: the
                        // saved address is cleared, the dashboard opens, the receiver is
                        // unregistered, the add-location screen is launched after it and the cart
                        // data is cleared.
                        if(defAddress == null){
                            PrefUtils.setADDRESS(this@SignInActivity, "")
                            openDashboard()
                            LocalBroadcastManager.getInstance(this@SignInActivity)
                                .unregisterReceiver(pushBroadcastReceiver!!)
                            AddLocationActivity.launchActivity(this@SignInActivity, "login")
                            SharedPrefManager.setCartData(this@SignInActivity, null)

                        }else{
                            // With a connection, the store lookup uses the default address's
                            // coordinates, and the Runnable saves address1 only once a store is
                            // accepted. Offline, the dashboard opens without saving an address.
                            if (Functions.isConnected(this@SignInActivity)) {
                                nearestStoresAPI(NearestStoresReq().apply {
                                    lat = defAddress.latitude.toString()
                                    long = defAddress.longitude.toString()
                                }, Runnable{
                                    PrefUtils.setADDRESS(
                                        this@SignInActivity,
                                        defAddress.address1
                                    )
                                })

                            }else{
                                openDashboard()
                                Functions.showToast(this@SignInActivity, getString(R.string.internet_connection), MDToast.TYPE_INFO)
                            }
                        }

                    })


                })


            }else{

                // Same force-update prompt as the guest login. Other failures show the message,
                // and only email/password attempts also get the red field styling.
                if(status == 426){
                    val forceUpdateDialog = AlertDialog.Builder(this@SignInActivity)
                    forceUpdateDialog.setMessage(response.message).setCancelable(false)
                        .setPositiveButton("UPDATE") { dialog, _ ->
                            dialog.dismiss()
                            Functions.redirectToPlayStore(this@SignInActivity)
                        }.create().apply {
                            setCanceledOnTouchOutside(false)
                            setCancelable(false)
                        }.show()

                }else if(! isFinishing) {
                    Functions.showToast(this@SignInActivity, response.message ?: "Something went wrong, couldn't login to your account", MDToast.TYPE_ERROR)

                    if(isManualLogin){
                        // The email and password click listeners in actionListner set these two
                        // card backgrounds again.
                        txtusenameWrong.visibility = View.VISIBLE
                        cardViewItem.setBackgroundResource(R.drawable.btn_personalize_transparent_redcolor_rectangle)
                        cardview1.setBackgroundResource(R.drawable.btn_personalize_transparent_redcolor_rectangle)
                        edtSignInEmail.setTextColor(resources.getColor(R.color.dark_red))
                        edtSignInPassword.setTextColor(resources.getColor(R.color.dark_red))
                    }

                }

            }

        }

        // Only closes the progress and logs; no message reaches the user.
        override fun onError(t: Throwable) {
            closeProgress()
            Log.e("[SIGN_IN_LOGIN]", t.message ?: "")
            t.printStackTrace()
        }

    }

    /**
     * Wraps a success lambda in an OnGetProfile. A 2xx response passes the non-null-asserted
     * details to the lambda. A 401 ends the session: it marks it invalid, clears cart and address,
     * relaunches sign-in in a cleared task and finishes. Any other status shows a toast if the
     * screen is open.
     */
    private fun onGetProfileFactory(successCallback: (UserResponse) -> Unit): CustomerService.OnGetProfile {
        return object : CustomerService.OnGetProfile {
            override fun onSuccess(response: BaseResponseServerless<UserResponse>, status: Int) {
                closeProgress()

                if(status in 200..299){
                    successCallback(response.details!!)
                }else if(status == 401){
                    PrefUtils.setSessionValid(this@SignInActivity, false)
                    SharedPrefManager.setCartData(this@SignInActivity, null)
                    PrefUtils.setADDRESS(this@SignInActivity, "")
                    // This is the companion launchActivity below, with isNewActivity false.
                    launchActivity(
                        this@SignInActivity,
                        "signin",
                        false
                    )
                    finish()

                    Functions.showToast(this@SignInActivity, response.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                }else if(! isFinishing){
                    Functions.showToast(this@SignInActivity, response.message ?: "Something went wrong, couldn't get your account information", MDToast.TYPE_ERROR)
                }

            }

            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[SIGN_IN_GET_PROFILE]", t.message ?: "")
                t.printStackTrace()
            }

        }
    }

    /**
     * Same status handling as onGetProfileFactory, but it hands the address list to the lambda.
     */
    internal fun onGetAddressesFactory(successCallback: (List<Address>) -> Unit): AddressService.OnGetAddresses{
        return object : AddressService.OnGetAddresses {
            override fun onSuccess(response: BaseResponseServerless<List<Address>>, status: Int) {
                closeProgress()

                if(status in 200..299){
                    successCallback(response.details!!)

                }else if(status == 401){
                    PrefUtils.setSessionValid(this@SignInActivity, false)
                    SharedPrefManager.setCartData(this@SignInActivity, null)
                    PrefUtils.setADDRESS(this@SignInActivity, "")
                    launchActivity(
                        this@SignInActivity,
                        "signin",
                        false
                    )
                    finish()

                    Functions.showToast(this@SignInActivity, response.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                }else if(! isFinishing){
                    Functions.showToast(this@SignInActivity, response.message ?: "Something went wrong, couldn't get your addresses", MDToast.TYPE_ERROR)
                }
            }

            override fun onError(t: Throwable) {
                closeProgress()
                Log.e("[SIGN_IN_GET_ADDRESSES]", t.message ?: "")
                t.printStackTrace()
            }
        }
    }

    //========= Get Cart Api ==========
    internal fun getCartAPI(){
        // Both 2xx and any status other than 401 call realizeChangeListeners. A 401 clears the
        // session the same way the profile and address callbacks do.
        CartService.getCartServerless(this, PrefUtils.getSESSION(this), object: CartService.OnGetCart{
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                if(status in 200..299){
                    realizeChangeListeners()

                }else if(status == 401){
                    Functions.showToast(this@SignInActivity, it.message ?: getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(this@SignInActivity, false)
                    SharedPrefManager.setCartData(this@SignInActivity, null)
                    PrefUtils.setADDRESS(this@SignInActivity, "")
                    launchActivity(
                        this@SignInActivity,
                        "signin",
                        false
                    )
                    finish()

                }else{
                    realizeChangeListeners()
                }
            }

            // Errors are ignored, so a failed cart fetch has no visible effect.
            override fun onError() { }

        })
    }

    /**
     * Handles the nearest-store reply. Status "200" with a non-empty list accepts the first store,
     * and "201" is treated as an expired session. Any other status shows the body's message. A
     * missing status opens the generic alert, and a missing body shows "something went wrong".
     */
    val responseCallbackNearStore = object : Callback<BaseResponse<List<NearestStoresRes>>> {
        override fun onFailure(call: Call<BaseResponse<List<NearestStoresRes>>>, t: Throwable) {
            // A network failure still opens the dashboard, but without saving any store, distance
            // or mall data.
            openDashboard()
            Log.e("NearPlaceStores", "${t.printStackTrace()}")
        }

        override fun onResponse(
                call: Call<BaseResponse<List<NearestStoresRes>>>,
                response: Response<BaseResponse<List<NearestStoresRes>>> ) {

            if(response.body() != null){
                if (response.body()?.status != null) {

                    val data = response.body()?.details

                    // The status is compared as a string, and only the first entry of details is
                    // used in the steps below.
                    if (response.body()?.status == "200" && data != null && data.isNotEmpty()) {

                        // Runs the pending success callback (saving the address), then stores the
                        // first store's distance, duration and mallID. It reports the distance for
                        // the cart, saves the device coordinates, requests the cart and opens the
                        // dashboard.
                        val changeAddressListener = object : MakeCartDeleteDialog.OnChangeAddress {
                                        override fun onChangeAddress() {

                                            nearestStoreSuccessCallback?.run()

                                            val storeDistanceReq = StoreDistanceReq().apply {
                                                cartID = PrefUtils.getCARTID(this@SignInActivity)
                                                distance = response.body()!!.details!![0].distance
                                                duration = response.body()!!.details!![0].duration
                                            }

                                            PrefUtils.setStoreDistance(this@SignInActivity, response.body()!!.details!![0].distance.toString())
                                            PrefUtils.setStoreDuration(this@SignInActivity, response.body()!!.details!![0].duration)
                                            // The reply is ignored on both success and failure;
                                            // nothing waits on this call.
                                            RetroFitService.service.getStoreDistance(storeDistanceReq)
                                                    .enqueue(object:Callback<BaseResponse<Any>>{
                                                        override fun onFailure(call: Call<BaseResponse<Any>>, t: Throwable) {
                                                        }

                                                        override fun onResponse(call: Call<BaseResponse<Any>>, response: Response<BaseResponse<Any>>) {
                                                        }
                                                    })


                                            PrefUtils.setMallId(this@SignInActivity, response.body()!!.details!![0].mallID.toString())

                                            // These are the device's GPS fields, not the default
                                            // address's coordinates, so they are 0.0,0.0 if no fix
                                            // arrived.
                                            val latLng = Coordinates(latitude,longitude)
                                            SharedPrefManager.setCoordinates(this@SignInActivity,latLng)

                                            // The cart request is not awaited; openDashboard
                                            // finishes this screen right after enqueueing it.
                                            getCartAPI()
                                            openDashboard()

                                        }

                                    }

                        // The dialog appears only when the cart holds items and the saved mall
                        // differs from the new store's. For example, 3 items with saved mall "12"
                        // and new mallID 15 show the dialog, while 0 items or a matching mall go
                        // straight on.
                        if (PrefUtils.getCartItem(this@SignInActivity) != 0) {
                            if (PrefUtils.getMallId(this@SignInActivity) != data[0].mallID.toString()) {
                                MakeCartDeleteDialog(this@SignInActivity, changeAddressListener)
                            } else {
                                changeAddressListener.onChangeAddress()
                            }
                        } else {
                            changeAddressListener.onChangeAddress()
                        }
                    } else if (response.body()?.status == "201") {
                        // Unlike the 401 paths above, this also clears the stored session string
                        // before relaunching sign-in.
                        PrefUtils.setSessionValid(this@SignInActivity, false)
                        SharedPrefManager.setCartData(this@SignInActivity, null)
                        PrefUtils.setADDRESS(this@SignInActivity, "")
                        PrefUtils.setSESSION(this@SignInActivity, "")
                        launchActivity(
                            this@SignInActivity,
                            "signin",
                            false
                        )
                        finish()

                        Functions.showToast(this@SignInActivity, getString(R.string.session_time_out), MDToast.TYPE_ERROR)

                    } else {
                        Functions.showToast(
                            this@SignInActivity,
                            response.body()!!.message,
                            MDToast.TYPE_ERROR
                        )
                    }
                } else if (! isFinishing) {
                    Functions.openAlertDialog(this@SignInActivity)
                }
            }else{
                Functions.showToast(this@SignInActivity, getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
            }
        }

    }

    /**
     * Wires the social login buttons, navigation links, field highlighting and the password
     * show/hide toggle.
     */
    private fun actionListner() {

        llSignUpGoogle_Login.setOnClickListener {
            GoolgleSignIn()
        }

        llSignUpFacebook_Login.setOnClickListener {
            FBSignIn()
        }

        txtForgotPassword.setOnClickListener {
            ForgotPasswordActivity.startActivity(this)
        }

        // Tapping email gives cardViewItem the transparent rectangle and cardview1 white, and the
        // password listener swaps them, so only one card is highlighted at a time.
        edtSignInEmail.setOnClickListener {
            edtSignInEmail.isCursorVisible = true
            cardViewItem.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            cardview1.setBackgroundResource(R.drawable.white_rectangle)
        }

        edtSignInPassword.setOnClickListener {
            edtSignInPassword.isCursorVisible = true
            cardview1.setBackgroundResource(R.drawable.btn_personalize_transparent_rectangle)
            cardViewItem.setBackgroundResource(R.drawable.white_rectangle)
        }

        txtRegiNewAcc.setOnClickListener {
            //================== Sign up Screen ================
            SignUpActivity.launchActivity(this, true)
        }

        txtPasswordVisibility.setOnClickListener {
            // The label's own text holds the state. "SHOW" reveals the password and switches to
            // "HIDE"; any other text masks it and switches to "SHOW".
            if (txtPasswordVisibility.text.toString() == "SHOW") {
                edtSignInPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
                txtPasswordVisibility.text = "HIDE"
            } else {
                edtSignInPassword.transformationMethod = PasswordTransformationMethod.getInstance()
                txtPasswordVisibility.text = "SHOW"
            }
        }

    }

    /**
     * Zero animations make the transition instant.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Functions.fireIntent(this@SignInActivity, false)
        overridePendingTransition(0, 0)
    }

    /**
     * Each attempt replaces the callbackManager, and onActivityResult forwards the Facebook result
     * to the one registered here. Offline, a toast is shown and nothing starts.
     */
    private fun FBSignIn() {

        if (Functions.isConnected(this)) {

            LoginManager.getInstance().logInWithReadPermissions(this, listOf("email"))

            callbackManager = CallbackManager.Factory.create()
            LoginManager.getInstance().registerCallback(
                    callbackManager,
                    object : FacebookCallback<LoginResult> {

                        override fun onSuccess(loginResult: LoginResult) {

                            val accessToken = loginResult.accessToken
                            // Disconnects from Facebook first, then builds "first last" from the
                            // Graph reply, falling back to "" when the reply has no JSON. For
                            // example, "Ann" and "" give "Ann ". The login sends the access token
                            // from loginResult, not anything from the Graph reply.
                            val request =
                                    GraphRequest.newMeRequest(accessToken){ jasonObject, response ->

                                        try {
                                            disconnectFromFacebook()

                                            val firstName: String = response?.jsonObject?.getString("first_name")?:""
                                            val lastname: String = response?.jsonObject?.getString("last_name")?:""
                                            var fullname = "";
                                            fullname = "$firstName $lastname";

                                            if(! isFinishing) {
                                                showProgress()
                                            }

                                            isManualLogin = false
                                            CustomerService.facebookLogin(
                                                this@SignInActivity,
                                                loginResult.accessToken.token,
                                                fullname,
                                                onLoginCallback
                                            )

                                            SegmentAnalytics.trackLogin(this@SignInActivity, "Facebook Sign In")

                                        } catch (e: JSONException) {
                                            e.printStackTrace()
                                            // Only this exact message shows the email toast; other
                                            // JSON errors are just printed.
                                            if (e.message.toString() == "No value for email") {
                                                Functions.showToast(
                                                        this@SignInActivity,
                                                        getString(R.string.required_proper_email),
                                                        MDToast.TYPE_INFO
                                                )
                                                disconnectFromFacebook()
                                            }
                                        }
                                    }
                            val parameters = Bundle()
                            // Limits the Graph request to these fields; only the names are read
                            // above.
                            parameters.putString("fields", "id,email,first_name,last_name")
                            request.parameters = parameters

                            request.executeAsync()

                        }

                        override fun onCancel() {
                            Log.e("Cancel", "fb")
                        }

                        // Clears the current token and starts a new Facebook login at once, so an
                        // error retries instead of stopping.
                        override fun onError(exception: FacebookException) {
                            AccessToken.setCurrentAccessToken(null)
                            LoginManager.getInstance().logInWithReadPermissions(this@SignInActivity, listOf("email"))

                        }
                    })
        } else {
            Functions.showToast(
                    this,
                    getString(R.string.internet_connection),
                    MDToast.TYPE_INFO
            )
            return
        }

    }

    /**
     * The result comes back through onActivityResult under RC_SIGN_IN; the client must have been
     * built by initMethod.
     */
    private fun GoolgleSignIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Google results are read from the intent with a completion listener. Anything else goes
        // to Facebook's manager, so callbackManager must be non-null here.
        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            task.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    handleSignInResult(task.result!!)
                } else {
                    Functions.showToast(this, getString(R.string.unable_to_login_google), MDToast.TYPE_ERROR)
                }
            }


        } else {
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * signOut runs asynchronously, and the account passed in is used right away, with its ID token
     * and name already in hand.
     */
    private fun handleSignInResult(account: GoogleSignInAccount) {
        signOut()

        if(! isFinishing) {
            showProgress()
        }

        // Both the token and the display name must be present. The progress shown just above is
        // closed on the failure branch.
        if (account.idToken != null && account.displayName != null) {
            isManualLogin = false
            CustomerService.googleLogin(this, account.idToken!!, account.displayName ?: "", onLoginCallback)

            SegmentAnalytics.trackLogin(this, "Google Sign In")
        }else{
            closeProgress()
            Functions.showToast(this, getString(R.string.unable_to_login_google), MDToast.TYPE_ERROR)
        }
    }

    /**
     * Skips sign-out if the Google client was never built; on completion it only clears the
     * account field.
     */
    private fun signOut() {
        if (mGoogleSignInClient != null)
            mGoogleSignInClient!!.signOut().addOnCompleteListener(this) { this.account = null }
    }

    /**
     * Does nothing without a current token. Otherwise it sends a blocking DELETE for the app's
     * permissions, and its callback then logs out of the LoginManager.
     */
    fun disconnectFromFacebook() {
        if (AccessToken.getCurrentAccessToken() == null)
            return

        GraphRequest(
                AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE,
                { LoginManager.getInstance().logOut() }).executeAndWait()

    }

    //======================= SetUp Broadcast Receiver ===============
    private fun setUpBroadCast() {
        // The receiver must be kept in the field, because onDestroy unregisters this same instance
        // with !!.
        pushBroadcastReceiver = PushBroadCastReceiver()
        val intentFilter = IntentFilter("")
        LocalBroadcastManager.getInstance(this).registerReceiver(
                pushBroadcastReceiver!!,
                intentFilter
        )
    }

    /**
     * Relies on setUpBroadCast having run in onCreate; the receiver is non-null asserted here.
     */
    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver!!)
        super.onDestroy()
    }

    /**
     * FROM is the extra key for the caller's tag, which is also logged on launch.
     */
    companion object {
        private val FROM = "isFrom"

        fun launchActivity(
            activity: BaseActivity,
            isFrom: String,
            isNewActivity: Boolean = true){

            val intentLogin = Intent(activity, SignInActivity::class.java)
            intentLogin.putExtra(FROM, isFrom)
            Log.e("[SIGN_IN_FROM]", "FROM: $isFrom")
            // These flags clear the existing task and start a new one, so the sign-in screen
            // becomes the only activity in it.
            intentLogin.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            Functions.fireIntent(activity, intentLogin, isNewActivity)
        }
    }

}
