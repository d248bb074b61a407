/*
 * Decides which screen the app opens after launch, using push-notification extras, Branch
 * deep-link parameters and cached session, address and mall data. onCreate saves notification data
 * and reads the intent, runs guestLoginIfNeeded, and then posts mRunnable on the main looper after
 * whatever is left of a 1 s or 7 s delay. The Branch callback in onStart fills the navigation
 * fields that mRunnable reads. mRunnable either launches a screen directly or first calls
 * getHomeApi or vendorsRequest. Their results then pass through homeResponseCallback,
 * findMatchingStore or onSuccess before the splash finishes. The fields are shared state between
 * these steps, so anything set before the runnable fires steers the redirect.
 */
package za.co.garnero.onecart.ui

import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import io.branch.referral.Branch
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.addressDialog.AddAddressDialog
import za.co.garnero.onecart.helper.Functions.fireIntent
import za.co.garnero.onecart.helper.Functions.hideStatusBar
import za.co.garnero.onecart.helper.Functions.isConnected
import za.co.garnero.onecart.helper.Functions.redirectToPlayStore
import za.co.garnero.onecart.helper.Functions.showToast
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.HomeApiReq
import za.co.garnero.onecart.model.reqPojo.deals.DealsPerVendorReq
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.Coupon
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.model.responseModels.LoginResponse
import za.co.garnero.onecart.model.responseModels.RatingTipPushNotification
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.model.responseModels.notifications.DisplayableNotification
import za.co.garnero.onecart.model.serviceController.CustomerService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.onboarding.OnBoardingActivity
import za.co.garnero.onecart.ui.profile.ProfileActivity
import za.co.garnero.onecart.ui.profile.oneCartWallet.MyOneCartWalletActivity
import za.co.alletro.dash.model.responseModels.notifications.OrdersNotification

/**
 * Serves as the Glide listener for the splash GIF and as the deals-per-vendor listener, so both
 * results come back to methods of this activity.
 */
class SplashActivity : BaseActivity(), RequestListener<Drawable?>, ProductService.DealsPerVendorListener {

    //variables
    private var vendorID = 0
    /**
     * IDs parsed from deep-link parameters; each stays 0 when its key is absent.
     */
    private var productID = 0
    private var recipeID = 0
    private var orderID = 0
    private var categoryID = 0
    /**
     * Compared as an exact, case-sensitive string in mRunnable; it is set by the Branch callback,
     * by an orderStatus notification or by a rating push.
     */
    private var navigationType = ""
    private var searchText = ""
    /**
     * Only when this is true and navigationType is non-empty does mRunnable take the deep-link
     * branch instead of the session and address checks.
     */
    private var isNavigation = false
    /**
     * Set by a viewCategory link; it makes findMatchingStore open the store at categoryID. It is
     * reset after use.
     */
    private var isViewCategoryDeepLink = false

    /**
     * Either 0 or RATE_TIP_PUSH_NOTIFICATION; onCreate uses it to turn the path into "rateTip".
     */
    private var intentType = 0
    private var ratingTipPushModel: RatingTipPushNotification? = null
    /**
     * Set true at the end of onCreate and false in onNewIntent; the Branch callback posts
     * mRunnable only while it is false.
     */
    private var redirecting: Boolean = false

    /**
     * Kept as a field so that onDestroy can remove a pending mRunnable.
     */
    private var mDelayHandler: Handler? = null
    /**
     * Performs the redirect once the splash delay ends. It reads the navigation fields only when
     * it runs, so values set by the Branch callback before then are used.
     */
    private val mRunnable: Runnable = Runnable {

        // Skips all navigation if the activity is already closing, for example after a redirect
        // that already ran.
        if (!isFinishing) {
            when {

                // First case: a deep link or notification chose a target screen.
                isNavigation && (navigationType.isNotEmpty()) -> {
                    when (navigationType) {
                        "viewProduct" -> {
                            val storeList = SharedPrefManager.getMallHome(this)
                            if (storeList != null) {

                                var vendorForStore : StoreServerless? = null
                                if (storeList?.isNotEmpty() == true){
                                    // Only the stores of the first cached mall-home entry are
                                    // scanned, and the loop does not break, so the last store with
                                    // a matching vendor is kept. With vendorID 12 and stores for
                                    // vendors 5 and 12, the store for 12 is chosen.
                                    for (dVendor in if (storeList.isNotEmpty()) storeList[0].stores else emptyList()) {
                                        if (dVendor.vendorID == vendorID) {
                                            vendorForStore = dVendor
                                        }
                                    }
                                }

                                // On a match, the dashboard and then the product page open with
                                // that store's storeID. Otherwise the address dialog is given
                                // getHomeApi, whose response opens the product with storeID 0 if
                                // still no store matches.
                                if (vendorForStore != null) {
                                    DashboardActivity.launchActivity(this, "dashboard")
                                    ProductPageActivity.launchActivity(this, productID, vendorID, vendorForStore.storeID)
                                }else{
                                    AddAddressDialog(this, false){
                                        getHomeApi()
                                    }
                                }

                            } else {
                                AddAddressDialog(this, false){
                                    getHomeApi()
                                }
                            }
                        }
                        "searchStore" -> {
                            val storeList = SharedPrefManager.getMallHome(this)
                            // The cache is used only for a positive vendorID; otherwise the link
                            // falls back to global search.
                            if (storeList != null && vendorID > 0) {
                                var vendorForStore : StoreServerless? = null

                                if (storeList?.isNotEmpty() == true){
                                    for (dVendor in if (storeList.isNotEmpty()) storeList[0].stores else emptyList()) {
                                        if (dVendor.vendorID == vendorID) {
                                            vendorForStore = dVendor
                                        }
                                    }
                                }

                                if (vendorForStore != null) {
                                    // A single-item list makes findMatchingStore take its
                                    // searchStore branch, which sets the home store and opens the
                                    // store page.
                                    findMatchingStore(mutableListOf(vendorForStore))
                                } else {
                                    DashboardActivity.launchActivity(this, "globalSearch")
                                    finish()
                                }
                            } else {
                                DashboardActivity.launchActivity(this, "globalSearch")
                                finish()
                            }
                        }
                        "viewStore" -> {
                            // A cached mall home is searched as for the other links: only the
                            // stores of its first entry.
                            val mallHome = SharedPrefManager.getMallHome(this)
                            if (mallHome != null) {
                                // An empty cached list gives an empty store list, so
                                // findMatchingStore finds no match, shows the unavailable toast
                                // and opens the dashboard.
                                findMatchingStore(mallHome.firstOrNull()?.stores ?: emptyList())
                            } else {
                                // Without a cached mall home, the user is asked for an address
                                // only when no mall id is saved; otherwise the home data is
                                // fetched directly.
                                if (PrefUtils.getMallId(this).isEmpty()) {
                                    AddAddressDialog(this,false){
                                        getHomeApi()
                                    }
                                } else {
                                    getHomeApi()
                                }
                            }
                        }
                        "viewDeals" -> {
                            if (vendorID.toString().isEmpty() && vendorID == 0) {
                                DashboardActivity.launchActivity(this, "dashboard")
                                finish()
                            }else if (PrefUtils.getMallId(this).isNotEmpty()) {
                                vendorsRequest()
                            }else {
                                AddAddressDialog(this, false){
                                    vendorsRequest()
                                }
                            }
                        }
                        "viewCategory"->{
                            // The category is applied later, in findMatchingStore, after
                            // getHomeApi has loaded the stores.
                            if (PrefUtils.getMallId(this).isEmpty()) {
                                AddAddressDialog(this,false){
                                    getHomeApi()
                                }
                            }else getHomeApi()
                        }
                        "currentOrders" -> {
                            // Orders need a valid session for a real user; anyone else is sent to
                            // sign-in.
                            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
                                DashboardActivity.launchActivity(this, "order1")
                                finish()
                            }else{
                                SignInActivity.launchActivity(this, "home", false)
                                finish()
                            }
                        }
                        "refer" -> {
                            if (PrefUtils.getMallId(this).isEmpty()) {
                                // Unlike the other links, the dialog here gets true as its second
                                // argument.
                                AddAddressDialog(this,true){
                                    getHomeApi()
                                }
                            }else getHomeApi()
                        }
                        "rateTip" -> {
                            // The dashboard is launched first and the review screen second, with
                            // the order id and tip flag from the push.
                            DashboardActivity.launchActivity(this, "splash")
                            val orderId = ratingTipPushModel!!.orderID
                            ReviewRatingActivity.launchActivity(this, orderId, "splash", ratingTipPushModel!!.needsToTip)
                            finish()
                        }
                        "recipe" -> {
                            // Recipe links open only the dashboard; recipeID is not passed on.
                            DashboardActivity.launchActivity(this, "dashboard")
                            finish()
                        }
                        "Wallet" -> {
                            // The wallet deep-link flag is saved before any check, so it is also
                            // set when the user is sent to sign-in.
                            PrefUtils.setIsWalletDeepLink(this,true)
                            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
                                // The wallet opens at once only when a mall home is cached and a
                                // positive vendorID came with the link; otherwise it opens through
                                // the address dialog.
                                if (SharedPrefManager.getMallHome(this) != null && vendorID > 0) {
                                    launchWalletActivity()
                                }else{
                                    AddAddressDialog(this,false){
                                        launchWalletActivity()
                                    }
                                }
                            }else {
                                SignInActivity.launchActivity(this, "home", false)
                                finish()
                            }
                        }
                        else -> {
                            // Types that no branch above handles, such as "current-order", end
                            // here.
                            DashboardActivity.launchActivity(this, "dashboard")
                            finish()
                        }
                    }
                }

                    // Second case, with no deep link: a valid session for a real user, or for
                    // anyone with a saved address.
                    PrefUtils.isSessionValid(this) && (PrefUtils.isRealUser(this) || PrefUtils.getADDRESS(this) != "")-> {
                    if (PrefUtils.getADDRESS(this) == "") {
                            // Reached only by a real user without an address; the splash is left
                            // open under the location screen.
                            AddLocationActivity.launchActivity(this,"login")
                    }else {
                        DashboardActivity.launchActivity(this, "dashboard")
                        finish()
                    }
                }
                else -> {
                    // Third case, with no valid session: a first run without an address gets
                    // onboarding until shownDealsOnBoarding is true, and the address screen after
                    // that.
                    if (PrefUtils.getADDRESS(this) == "") {
                        if (!PrefUtils.shownDealsOnBoarding(this)) {
                            OnBoardingActivity.launchActivity(this)
                            finish()
                        }else{
                            AddressActivity.launchActivity(this)
                            finish()
                        }
                    } else {
                        DashboardActivity.launchActivity(this, "dashboard")
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Starts the dashboard, profile and wallet screens in that order, then closes the splash.
     */
    private fun launchWalletActivity(){
        DashboardActivity.launchActivity(this, "dashboard")
        ProfileActivity.launchActivity(this)
        MyOneCartWalletActivity.launchActivity(this)
        finish()
    }

    /**
     * The result comes back through this activity's onSuccess or onError as a
     * DealsPerVendorListener.
     */
    internal fun vendorsRequest() {
        val vendorReq = DealsPerVendorReq()
        vendorReq.mallID = 0
        val session = PrefUtils.getSESSION(this)
        ProductService.getDealsPerVendor(session, vendorReq, this)
    }

    /**
     * Fills the navigation fields from Branch link parameters, then schedules the redirect if
     * onCreate has not done so.
     */
    val branchReferralInitListener = Branch.BranchReferralInitListener { referringParams, error ->
        if (error == null) {
            if (referringParams != null) {
                // Logs every parameter key and value before parsing.
                val keys: Iterator<String> = referringParams.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val value = referringParams[key]
                    Log.e("[NEDBANK_LOGIN_DATA]", "$key = $value")
                }
                try {
                    // JSONObject.getBoolean throws when the key is missing or not a boolean; the
                    // catch below handles that, so no navigation fields are set in that case.
                    if (referringParams.getBoolean("+clicked_branch_link")) {
                        Log.e("[NEDBANK_LOGIN]", "Nedbank login detected")

                        if (referringParams.has("type")) {
                            isNavigation = true
                            // Maps the link's "type" to navigationType and reads the IDs that this
                            // type needs; for most types a missing ID key leaves the field at its
                            // old value.
                            when (referringParams["type"].toString()) {
                                "viewStore" -> {
                                    navigationType = "viewStore"
                                    if (referringParams.has("vendorID")) vendorID =
                                        referringParams["vendorID"].toString().toInt()
                                }
                                "viewDeals" -> {
                                    navigationType = "viewDeals"
                                    if (referringParams.has("vendorID")) vendorID =
                                        referringParams["vendorID"].toString().toInt()
                                }
                                "searchStore" -> {
                                    navigationType = "searchStore"
                                    if (referringParams.has("vendorID")) vendorID =
                                        referringParams["vendorID"].toString()
                                            .toInt()
                                    if (referringParams.has("searchText")) {
                                        searchText = referringParams["searchText"].toString()
                                        // Saved to preferences so the search text outlives this
                                        // activity.
                                        PrefUtils.setSearchText(this, searchText)
                                    }
                                }
                                "viewProduct" -> {
                                    navigationType = "viewProduct"
                                    // These keys are read without has() checks, so a missing key
                                    // throws into the catch, with navigationType already set.
                                    productID = referringParams["productID"].toString().toInt()
                                    vendorID = referringParams["vendorID"].toString().toInt()
                                }
                                "recipe" -> {
                                    navigationType = "recipe"
                                    if (referringParams.has("recipeID")) {
                                        recipeID = referringParams["recipeID"].toString().toInt()
                                    }
                                }
                                "viewCategory" -> {
                                    navigationType = "viewCategory"
                                    if (referringParams.has("vendorID")) {
                                        vendorID = referringParams["vendorID"].toString().toInt()
                                    }
                                    if (referringParams.has("categoryID")) {
                                        categoryID = referringParams["categoryID"].toString().toInt()
                                    }
                                    // Marks the link so that findMatchingStore builds a store
                                    // whose root category is categoryID.
                                    isViewCategoryDeepLink = true
                                }
                                "refer" -> {
                                    navigationType = "refer"
                                    // The referral code is stored for later; navigation for
                                    // "refer" only reloads the home data and opens the dashboard.
                                    if (referringParams.has("ref_code")) PrefUtils.setReferralCode(this, referringParams["ref_code"].toString())
                                }
                                "current-order" -> {
                                    // No case in mRunnable matches this string, so its default
                                    // branch opens the dashboard.
                                    navigationType = "current-order"
                                    if (referringParams.has("orderID")) {
                                        orderID = referringParams["orderID"].toString().toInt()
                                    }
                                }
                                else -> {
                                    // Unknown types are kept as they are and also end in
                                    // mRunnable's default branch.
                                    navigationType = referringParams["type"].toString()
                                    Log.e("DEEP_LINK_NAVIGATION", "Unknown deep-link path")
                                }
                            }
                        }

                    }
                } catch (ex: Exception) {
                    // Catches JSONException from missing keys and NumberFormatException from
                    // toInt; fields set before the throw keep their values, and the scheduling
                    // below still runs.
                    ex.printStackTrace()
                }

                // Because onCreate sets redirecting, this posts only after onNewIntent has cleared
                // it, which avoids a second redirect for the same launch.
                if (!redirecting) {
                    mDelayHandler = Handler(Looper.getMainLooper())
                    mDelayHandler!!.postDelayed(mRunnable, (1 * 1000).toLong())
                }
            }
        }
    }

    /**
     * Fetches the mall home with the session and sends the result to homeResponseCallback, which
     * chooses the final screen for the pending navigationType.
     */
    internal fun getHomeApi() {
            if (isConnected(this)) {
                val request = HomeApiReq()
                val header = PrefUtils.getMallId(this)
                request.mallID = header
                request.categoryID = ""
                request.perpage = 10
                request.sort = "asc"
                request.start = 1
                // Avoids showing a progress view on an activity that is closing.
                if (!isFinishing) {
                    showProgress()
                }
                RetroFitService.serverlessService.getMallHome(PrefUtils.getSESSION(this)).enqueue(homeResponseCallback)
            }
            else {
                // When offline, only a toast is shown and no screen is launched, so the splash
                // stays up.
                showToast(
                    this,
                    resources.getString(R.string.internet_connection),
                    MDToast.TYPE_INFO
                )
            }
    }

    /**
     * Caches the mall home and routes the pending deep link, or signs out on 401 and falls back to
     * the dashboard on other errors.
     */
    private val homeResponseCallback = object : Callback<BaseResponseServerless<List<GetMallHome>>> {
            override fun onResponse(
                call: Call<BaseResponseServerless<List<GetMallHome>>>,
                response: Response<BaseResponseServerless<List<GetMallHome>>>
            ) {
                // Progress is closed before any branch, because each branch may launch a screen
                // and finish.
                closeProgress()
                if (response.code() in 200..299) {

                    // The cache is written even when details is null, so a later getMallHome read
                    // reflects this response.
                    SharedPrefManager.setMallHome(this@SplashActivity, response.body()?.details)
                        var matchingStore : StoreServerless? = null
                    if (response.body()?.details != null) {
                        // As with the cached scan, only the first entry's stores are searched, and
                        // the last match wins.
                        for (dVendor in if (response.body()!!.details!!.isNotEmpty()) response.body()!!.details!![0].stores else emptyList()) {
                            if (dVendor.vendorID == vendorID) {
                                matchingStore = dVendor
                            }
                        }

                        // Product links open even without a store match, using storeID 0.
                        if (navigationType == "viewProduct") {
                            DashboardActivity.launchActivity(this@SplashActivity, "dashboard")
                            ProductPageActivity.launchActivity(this@SplashActivity, productID, vendorID, if (matchingStore != null) matchingStore.storeID else 0 )
                            finish()
                            return
                        }

                        // Referral links only needed the mall data refreshed and go straight to
                        // the dashboard.
                        if (navigationType == "refer"){
                                    DashboardActivity.launchActivity(this@SplashActivity, "dashboard")
                                    finish()
                                    return
                        }

                        // A match goes through findMatchingStore so that viewCategory and
                        // viewStore share its routing; no match gives an error toast and the
                        // dashboard.
                        if (matchingStore != null) {
                            findMatchingStore(mutableListOf(matchingStore))
                        } else {
                            showToast(
                                this@SplashActivity,
                                "Something went wrong trying to get stores!",
                                MDToast.TYPE_ERROR, MDToast.LENGTH_LONG)
                            DashboardActivity.launchActivity(this@SplashActivity, "dashboard")
                            finish()
                        }
                    }
                }
                else if (response.code() == 401) {
                    // A 401 clears the session flag, cart and address before sign-in, so a later
                    // launch starts from the no-session case.
                    PrefUtils.setSessionValid(this@SplashActivity, false)
                    SharedPrefManager.setCartData(this@SplashActivity, null)
                    PrefUtils.setADDRESS(this@SplashActivity, "")
                    SignInActivity.launchActivity(this@SplashActivity, "home", false)
                    finish()
                    showToast(
                        this@SplashActivity,
                        getString(R.string.session_time_out),
                        MDToast.TYPE_ERROR
                    )
                } else {
                    // Other status codes log the error body and fall back to the dashboard.
                    closeProgress()
                    Log.e("HomeApi", "" + response.errorBody()?.string())
                    DashboardActivity.launchActivity(this@SplashActivity, "dashboard")
                    finish()
                }
            }

            override fun onFailure(call: Call<BaseResponseServerless<List<GetMallHome>>>, t: Throwable) {
                closeProgress()
                // A cancelled call is not logged but still falls back to the dashboard.
                if (!call.isCanceled) {
                    t.printStackTrace()
                    Log.e("HomeApi", "" + t.message)
                }
                DashboardActivity.launchActivity(this@SplashActivity, "dashboard")
                finish()
            }
        }

    public override fun onStart() {
        super.onStart()
        // Starts the Branch session on every start, passing the intent's data URI so that
        // branchReferralInitListener receives its parameters.
        Branch.sessionBuilder(this).withCallback(branchReferralInitListener).withData(intent?.data).init()
    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that getIntent returns the new one.
        setIntent(intent)
        // Cleared so that the next Branch callback schedules a redirect for this new intent.
        redirecting = false

        // Only an explicit true "branch_force_new_session" extra re-initialises Branch, and only
        // after the guest-login check has finished.
        if (intent != null && intent.hasExtra("branch_force_new_session") &&
                intent.getBooleanExtra("branch_force_new_session", false)) {
            guestLoginIfNeeded(callback = {
                Branch.sessionBuilder(this).withCallback(branchReferralInitListener).reInit()
            })
        }
    }

    /**
     * Records notification data, picks the splash style and delay, and schedules mRunnable once
     * guestLoginIfNeeded calls back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        hideStatusBar(this)
        setContentView(R.layout.activity_splash)

        setIntent(intent)

        val couponData: Coupon?

        displayableNotification( intent )

        showBackMessage = false
        // An orders push is stored with its event, order and delivery task ids; a missing extra
        // becomes an empty string.
        if (intent.hasExtra("event")) {
            val ordersNotification = OrdersNotification()
            ordersNotification.event = intent.getStringExtra("event") ?: ""
            ordersNotification.orderID = intent.getStringExtra("orderID") ?: ""
            ordersNotification.deliveryTaskID =
                intent.getStringExtra("deliveryTaskID") ?: ""
            PrefUtils.setNotificationData(this, ordersNotification)
        }

        // Both needsToTip and orderID extras must be present to count as a rating push.
        val needsToTipPush = intent.getStringExtra("needsToTip")
        val orederIDPush = intent.getStringExtra("orderID")
        if (needsToTipPush != null && orederIDPush != null) {
            Log.v("[RATING_TIP_PUSH]", "Rating push notification received")
            ratingTipPushModel = RatingTipPushNotification(
                orederIDPush,
                "",
                needsToTipPush
            )
            Log.v("[RATING_TIP_RESPONSE]", ratingTipPushModel.toString())
            intentType = RATE_TIP_PUSH_NOTIFICATION
        }

        // A rating push always maps to "rateTip"; anything else uses the "type" extra, which may
        // be null.
        val activityPath: String? = when {
            intentType > 0 -> {
                if (intentType == RATE_TIP_PUSH_NOTIFICATION) "rateTip" else intent.getStringExtra("type")
            }
            else -> {
                intent.getStringExtra("type")
            }
        }

        // Matched case-insensitively. If the title or message is missing, null is saved as the
        // coupon data.
        if (activityPath != null && activityPath.equals("coupon", true)) {
            val title = intent.getStringExtra("Title")
            val body = intent.getStringExtra("Message")
            couponData =
                    if (title != null && body != null) Coupon(activityPath, title, body) else null
            PrefUtils.setCouponData(this, couponData)
        }

        // An order-status push is routed like a deep link to the current orders screen.
        if (activityPath != null && activityPath.equals("orderStatus", true)) {
            isNavigation = true
            navigationType = "currentOrders"
        }

        // A launch counts as a deep link when its data string contains the fixed link prefix or
        // when the push type is "deeplink".
        val isDeepLinkActivity = when {
            intent.dataString != null -> intent.dataString!!.contains("https://links.shop.example/")
            else -> false
        } || (activityPath != null && activityPath.equals("deeplink", true))

        // A signed-in launch without a deep link uses the static logo and a 1 s delay. Deep links
        // and signed-out launches show the GIF for up to 7 s, which leaves time for the Branch
        // callback.
        if (PrefUtils.isSessionValid(this) && !isDeepLinkActivity) {
            var delay = (1 * 1000)
            val start = System.currentTimeMillis()
            // The time spent in guest login counts toward the delay: if it took 300 ms, the
            // runnable is posted after 700 ms; if it took 1500 ms, coerceAtLeast makes the delay
            // 0.
            guestLoginIfNeeded(callback = {
                if (activityPath == "rateTip") {
                    // Rating pushes set their navigation here and skip the wait entirely.
                    isNavigation = true
                    navigationType = activityPath
                    delay = 0
                }
                mDelayHandler = Handler(Looper.getMainLooper())
                mDelayHandler!!.postDelayed(mRunnable, (delay - (System.currentTimeMillis() - start)).coerceAtLeast(0))
            })
        }else{
            // Hides the static logo so that the GIF view below is shown instead.
            findViewById<AppCompatImageView>(R.id.splashLogo).visibility = View.GONE
            Glide.with(this)
                .load(R.drawable.onecart_splash)
                .listener(this)
                .into(findViewById<ImageView>(R.id.splashImageView))
            // Same remaining-time calculation with SPLASH_DELAY: a 2000 ms guest login leaves 5000
            // ms.
            val start = System.currentTimeMillis()
            guestLoginIfNeeded(callback =  {
                mDelayHandler = Handler(Looper.getMainLooper())
                mDelayHandler!!.postDelayed(mRunnable, (SPLASH_DELAY - (System.currentTimeMillis() - start)).coerceAtLeast(0))
            })
        }
        // Set last, so that the Branch callback treats the redirect as already scheduled.
        redirecting = true
    }

    /**
     * Saves a title and body push for later display; nothing is saved unless both extras are
     * present.
     */
    private fun displayableNotification(intent: Intent) {
        val title = intent.extras?.getString("title")
        val body = intent.extras?.getString("body")
        if (title != null && body != null) {
            val displayableNotification = DisplayableNotification(title, body)
            PrefUtils.setDisplayableNotificationData(this, displayableNotification)
        }
    }

    /**
     * Returning true marks the failure as handled, so Glide does not set an error drawable on the
     * view; the failure is only logged.
     */
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
        Log.e("[GLIDE_EXCEPTION]", e?.message ?: "")
        e?.printStackTrace()
        return true
    }

    /**
     * Makes the splash GIF play once instead of looping; returning false lets Glide put it into
     * the view.
     */
    override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
        if (resource is GifDrawable) {
            resource.setLoopCount(1)
        }
        return false
    }

    /**
     * Removes a pending redirect so that mRunnable cannot launch screens after the activity is
     * destroyed.
     */
    public override fun onDestroy() {
        if (mDelayHandler != null) {
            mDelayHandler!!.removeCallbacks(mRunnable)
        }
        super.onDestroy()
    }

    companion object {
        /**
         * Upper bound in milliseconds for the GIF splash, reduced by any time spent in guest
         * login.
         */
        private const val SPLASH_DELAY = (7 * 1000).toLong()

        /**
         * Value that intentType takes for a rating push.
         */
        private const val RATE_TIP_PUSH_NOTIFICATION = 3

        /**
         * Ignores a null activity; otherwise it starts this splash through fireIntent.
         */
        fun launchActivity(activity: BaseActivity?) {
            if (activity != null) {
                fireIntent(activity, SplashActivity::class.java, true, true)
            }
        }
    }

    /**
     * Finds the first store whose vendorID matches and opens its store page, building a
     * category-specific store for viewCategory links.
     */
    internal fun findMatchingStore(dVendorList: List<StoreServerless>) {
        var isMatched = false
        for (dVendor in dVendorList) {
            if (dVendor.vendorID == vendorID) {
                isMatched = true
                if (navigationType == "searchStore") {
                    PrefUtils.setHomeStore(this, dVendor)
                    DashboardActivity.launchActivity(this, "storePage")
                    finish()
                }else{

                    // For a category link, the saved home store is a copy of the matched store
                    // whose rootCategoryID is the linked categoryID, for example 40.
                    if (isViewCategoryDeepLink){

                        // Only the listed fields are copied into the new StoreServerless; the
                        // others keep their defaults.
                        val storeServerless = StoreServerless()
                        storeServerless.bannerImg = dVendor.bannerImg
                        storeServerless.storeID = dVendor.storeID
                        storeServerless.imageURL = dVendor.imageURL
                        storeServerless.instorePricing = dVendor.instorePricing
                        storeServerless.latitude = dVendor.latitude
                        storeServerless.longitude = dVendor.longitude
                        storeServerless.locationID = dVendor.locationID
                        storeServerless.mallID = dVendor.mallID
                        storeServerless.vendorID = dVendor.vendorID
                        storeServerless.slug = dVendor.slug
                        storeServerless.rootCategoryID = categoryID
                        PrefUtils.setHomeStore(this, storeServerless)

                        DashboardActivity.launchActivity(this, "storePage")
                        // Reset so that a later match is not treated as a category link.
                        isViewCategoryDeepLink = false
                        finish()
                    }else {
                        //defaults to storePage
                        PrefUtils.setHomeStore(this, dVendor)
                        DashboardActivity.launchActivity(this, "storePage")
                        finish()
                    }
                }
                break
            }
        }
        // With no match, searchStore falls back to global search and other links show the
        // unavailable-area toast and open the dashboard.
        if (!isMatched) {
            if (navigationType == "searchStore") {
                DashboardActivity.launchActivity(this, "globalSearch")
                finish()
            }else{
                showToast(
                    this,
                    "Unfortunately this store isn't available in your area",
                    MDToast.TYPE_ERROR, MDToast.LENGTH_LONG)
                DashboardActivity.launchActivity(this, "dashboard")
                finish()
            }
        }
    }

    /**
     * Handles the deals-per-vendor result for a viewDeals link.
     */
    override fun onSuccess(response: BaseResponseServerless<List<DealVendor>>, status: Int) {
        if (status in 200..299) {
            var isVendorFound = false
            // A null details list is treated as empty, which leads to the not-found branch.
            for (vendor in response.details ?: emptyList()) {
                if (vendor.vendorID == vendorID) {
                    isVendorFound = true
                    PrefUtils.setDeepLinkedDealsVendor(this, vendor)
                    DashboardActivity.launchActivity(this, "categorisedDeals")
                    finish()
                }
            }
            // An unmatched vendor opens the general deals screen after the toast.
            if (!isVendorFound) {
                showToast(
                    this,
                    "Unfortunately this store isn't available in your area",
                    MDToast.TYPE_ERROR, MDToast.LENGTH_LONG)
                DashboardActivity.launchActivity(this, "deals")
                finish()
            }
        } else if (status == 401) {
            showToast(
                this,
                response.message ?: resources.getString(R.string.session_time_out),
                MDToast.TYPE_ERROR
            )
            PrefUtils.setSessionValid(this, false)
            SharedPrefManager.setCartData(this, null)
            PrefUtils.setADDRESS(this, "")
            SignInActivity.launchActivity(this, "home", false)
            finish()
        } else {
            // Other statuses open the dashboard unless the activity is already closing.
            if (!isFinishing) {
                DashboardActivity.launchActivity(this, "dashboard")
                finish()
            }
        }
    }

    /**
     * Any failure of the deals request falls back to the dashboard with a generic toast.
     */
    override fun onError(t: Throwable) {
        showToast(this, "Something went wrong!", MDToast.TYPE_ERROR, MDToast.LENGTH_LONG)
        DashboardActivity.launchActivity(this, "dashboard")
        finish()
    }

    /**
     * Runs callback at once when a guest login is not needed, or after a guest login attempt. A
     * 426 or another non-2xx status never runs it, so no redirect is scheduled.
     */
    fun guestLoginIfNeeded(callback: () -> Unit) {
        // A closing activity skips the login and runs callback at once.
        if (this@SplashActivity.isFinishing) {
            callback()
            return
        }
        // A valid session is reused for a real user, or for a guest whose session is not near
        // expiry; a guest near expiry gets a new guest login.
        if (PrefUtils.isSessionValid(this) && (PrefUtils.isRealUser(this) || !PrefUtils.isSessionNearExpiry(this, null))) {
            callback()
            return
        }
        CustomerService.guestLogin(this, object: CustomerService.OnLogin{

            // A network failure is logged, and the callback still runs so that the redirect is
            // scheduled and the splash does not stay shown.
            override fun onError(t: Throwable) {
                Log.e("[SPLASH_SCREEN_GUEST]", t.message?: "")
                t.printStackTrace()
                callback()
            }

            override fun onSuccess(
                response: BaseResponseServerless<LoginResponse>,
                status: Int
            ) {
                when (status) {
                    in 200..299 -> {
                        // callback runs before the analytics event, so the redirect is scheduled
                        // first.
                        callback()
                        SegmentAnalytics.trackLogin(this@SplashActivity, "Guest Sign In")
                    }
                    // HTTP 426 Upgrade Required shows a dialog that cannot be dismissed, whose
                    // only button calls redirectToPlayStore; the splash stays up behind it.
                    426 -> {
                        val dialogClickListener: DialogInterface.OnClickListener =
                            DialogInterface.OnClickListener { dialog, which ->
                                dialog.dismiss()
                                redirectToPlayStore(this@SplashActivity)
                            }
                        val builder = AlertDialog.Builder(this@SplashActivity)
                        builder.setMessage(response.message).setCancelable(false)
                            .setPositiveButton("UPDATE", dialogClickListener)
                        val dialog: AlertDialog = builder.create()
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.setCancelable(false)
                        dialog.show()
                    }
                    else -> {
                        // Other statuses show the server's message, or a default one, but leave
                        // the splash without a scheduled redirect.
                        if (!this@SplashActivity.isFinishing) {
                            showToast(
                                this@SplashActivity,
                                response.message ?: "Something went wrong, couldn't set up your guest access",
                                MDToast.TYPE_ERROR
                            )
                        }
                    }
                }
            }
        })
    }
}
