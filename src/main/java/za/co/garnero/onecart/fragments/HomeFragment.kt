/*
 * Home tab of the shopping app, showing the delivery address, a greeting, a promo banner slider,
 * recipes, a mall picker with its stores and product rows, the delivery fee and the next delivery
 * slot. Each resume rebuilds the adapters in initViews and starts a chain of calls: an optional
 * slot fetch, then the address malls, then the mall home list. That list selects its first mall,
 * whose lists fill the product adapters. Product rows report cart changes through onAddToCart and
 * onRemoveCart, which call the cart service and then refetch the cart to refresh the fee. A
 * main-looper handler drives the banner auto-scroll, and onDestroy clears it and cancels stored
 * calls.
 */
package za.co.garnero.onecart.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.text.DecimalFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.AllStoresAdapter
import za.co.garnero.onecart.adapter.CustomPagerAdapter
import za.co.garnero.onecart.adapter.HorizontalAllProductsServerlessAdapter
import za.co.garnero.onecart.adapter.MallNameListAdapter
import za.co.garnero.onecart.adapter.ShopByRecipeAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.coupon.CouponDialog
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.MyAccountApiReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetCustomerLastOrderIDResponse
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.model.responseModels.GetMyAccount_APIResponse
import za.co.garnero.onecart.model.responseModels.GetRecipesResponse
import za.co.garnero.onecart.model.responseModels.HomeApiResponse
import za.co.garnero.onecart.model.responseModels.LastOrderRatedResp
import za.co.garnero.onecart.model.responseModels.GetAddressMalls
import za.co.garnero.onecart.model.responseModels.ResultX
import za.co.garnero.onecart.model.responseModels.SliderResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CheckoutService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.AddLocationActivity
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.RecipeFullviewActivity
import za.co.garnero.onecart.ui.ReviewRatingActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.ProfileActivity
import za.co.alletro.dash.model.responseModels.sanity.SanityResponse

/**
 * Acts as the mall picker's selection listener and as the cart callback for the three horizontal
 * product adapters it creates with itself as listener.
 */
class HomeFragment : BaseFragment, MallNameListAdapter.SelectedMallListener, HorizontalAllProductsServerlessAdapter.OnModifyCart {
    /**
     * Stored request handles. apiCallCancel cancels whichever of them has already been enqueued
     * before the user leaves the tab.
     */
    private var pagerCall: Call<BaseResponse<List<SliderResponse>>>? = null
    private var myAccount: Call<BaseResponse<GetMyAccount_APIResponse>>? = null
    private var mCall: Call<BaseResponse<HomeApiResponse>>? = null
    private var currentOrderCall: Call<BaseResponse<GetCustomerLastOrderIDResponse>>? = null
    private var recipeCall: Call<GetRecipesResponse>? = null
    /**
     * Assigned in initHomeSlider before resetTimer is added to the pager. resetTimer reads it on
     * every page change, so it must be set before the pager can fire one.
     */
    private lateinit var promoPagerRunnable: Runnable
    /**
     * Replaced on each mall home response, and the same list instance is handed to
     * mallNameListAdapter.mallList. An address-mall error resets it to an empty list.
     */
    var getMallHome = mutableListOf<GetMallHome>()
    /**
     * Bound to the main looper, so the posted auto-page runnables run on the UI thread and can
     * move the ViewPager directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept from onCreateView so that async callbacks and autoPager can look up views. Many of them
     * dereference it with !!.
     */
    var root: View? = null
    /**
     * The last mall passed to onMallSelected. The see-all buttons read its deals, top sellers and
     * stores.
     */
    var currentMall: GetMallHome? = null

    /**
     * Holds at most four recipes once getRecipesApi succeeds, and the home recipe row shows this
     * list.
     */
    var shopByRecipeList: List<ResultX> = ArrayList()
    /**
     * The full recipe response, passed unchanged to the full recipe view from the see-all link.
     */
    var fullRecipeList = GetRecipesResponse()
    var bundle = Bundle()
    var wishListID: List<WishlistOnlyProductIDResponse> = ArrayList()

    /**
     * Formats fees with exactly two decimals, for example 25 becomes "25.00" and 7.5 becomes
     * "7.50".
     */
    val twoDecimalPointsFormatter = DecimalFormat("0.00")

    /**
     * These adapters are rebuilt on every resume in initViews or its helpers. They must exist
     * before onMallSelected runs, which dereferences them with !!.
     */
    var promotedProductsAdapter: HorizontalAllProductsServerlessAdapter? = null
    var topSellersAdapter: HorizontalAllProductsServerlessAdapter? = null
    var mallNameListAdapter: MallNameListAdapter? = null
    var allStoresAdapter: AllStoresAdapter? = null
    var dealsProductsAdapter: HorizontalAllProductsServerlessAdapter? = null

    // Restarts the auto-scroll delay whenever the promo page changes
    private val resetTimer = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        // Both a manual swipe and the automatic move land here. The pending move is dropped and
        // reposted, so the next automatic step always waits a full DELAY after the latest page
        // change. autoPager posts only once, so this repost is what keeps the slider advancing.
        override fun onPageSelected(position: Int) {
            handler.removeCallbacks(promoPagerRunnable)
            handler.postDelayed(promoPagerRunnable, DELAY)
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * Without an activity argument, baseActivity is read from activity when the fragment
     * is constructed.
     */
    constructor() {
        // Android recreates fragments through a public no-argument constructor. Before the
        // fragment is attached, activity returns null, so baseActivity starts out null on this
        // path.
        baseActivity = activity as BaseActivity?
    }

    /**
     * Used by getInstance, so baseActivity is set before any lifecycle method runs.
     */
    constructor(activity: BaseActivity) {
        this.baseActivity = activity
    }

    companion object {
        /**
         * Milliseconds between automatic banner moves, so 5000 gives five seconds.
         */
        private const val DELAY = 5000L
        fun getInstance(baseActivity: BaseActivity): HomeFragment {
            return HomeFragment(baseActivity)
        }
    }


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?,
    ): View? {
        // Inflated without attaching, as the fragment manager adds the view itself. The result is
        // also stored in root for later lookups.
        root = inflater.inflate(R.layout.fragment_home, container, false)
        return root
    }


    /**
     * Sets the address label once when the view is built and wires the click handlers. initViews
     * repeats the label step on each resume.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // An empty stored address hides the label with INVISIBLE, which keeps its layout space,
        // rather than with GONE.
        if (PrefUtils.getADDRESS(baseActivity!!) == "") {
            requireView().findViewById<TextView>(R.id.txtAddressName).setVisibility(View.INVISIBLE)
        } else {
            requireView().findViewById<TextView>(R.id.txtAddressName).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.txtAddressName).text = PrefUtils.getADDRESS(baseActivity!!)
        }
        actionListener()
    }

    override fun onResume() {
        super.onResume()
        // Uses the current mall ID, or the store's mall ID when that is 0. For example, current 0
        // and store 12 gives 12, which is positive, so slots are fetched right away. When both are
        // 0 the flag is false and the fetch waits until getMallHome has chosen a mall.
        val initGetAvailSlots = PrefUtils.getCurrentMallID(baseActivityInstance!!).let { slot ->
            if (slot != 0) slot else PrefUtils.getCurrentMallIDOfStore(baseActivityInstance!!)
        } > 0
        if (initGetAvailSlots)
            availableDateSlots()
        // Runs before getAddressMall so that allStoresAdapter and the product adapters exist when
        // the mall response calls onMallSelected.
        initViews()

        baseActivity!!.realizeChangeListeners()
        // Passes the flag on so getMallHome only fetches slots when this resume did not already
        // fetch them.
        getAddressMall(initGetAvailSlots)
        Log.e("[HOME_FRAGMENT]", "ON RESUME CALLED (CHECK IF REPEATING)!")

    }

    /**
     * Passing null removes every pending runnable and message on this handler, which stops the
     * banner auto-scroll. The stored calls are then cancelled.
     */
    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacksAndMessages(null)
        apiCallCancel()
    }

    /**
     * Stores the selection in preferences, where availableDateSlots later reads it, then pushes
     * the mall's stores and product lists into the adapters.
     */
    override fun onMallSelected(mall: GetMallHome) {
        currentMall = mall
        PrefUtils.setCurrentMallID(baseActivityInstance, mall.mallID)

        // The store mall ID is the first store's mallID, or the mall's own ID when it has no
        // stores. For example, mall 5 with a first store of mallID 9 gives 9, and mall 5 with no
        // stores gives 5.
        PrefUtils.setCurrentMallIDOfStore(baseActivityInstance, if (mall.stores.isNotEmpty()) mall.stores[0].mallID else mall.mallID)

        allStoresAdapter!!.setHomeStoreList(mall.stores)

        // Each section is hidden when its list is empty and refilled otherwise. Its adapter
        // receives a fresh mutable copy of the mall's list. A mall answer that comes after the home tab was left finds no view to set.
        if (mall.topSellers.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.llTopSellersProducts)?.visibility = View.GONE
        } else {
            topSellersAdapter!!.displayProductList = mall.topSellers.toMutableList()
            view?.findViewById<LinearLayout>(R.id.llTopSellersProducts)?.visibility = View.VISIBLE
        }

        if (mall.promotedProducts.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.llPromotedProducts)?.visibility = View.GONE
        } else {
            promotedProductsAdapter!!.displayProductList = mall.promotedProducts.toMutableList()
            view?.findViewById<LinearLayout>(R.id.llPromotedProducts)?.visibility = View.VISIBLE
        }

        if (mall.dealsProducts.isEmpty()) {
            view?.findViewById<LinearLayout>(R.id.llTodaySpecial)?.visibility = View.GONE
        } else {
            dealsProductsAdapter!!.displayProductList = mall.dealsProducts.toMutableList()
            view?.findViewById<LinearLayout>(R.id.llTodaySpecial)?.visibility = View.VISIBLE
        }
    }

    override fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, quantity: Int, price: Double, changeQuantityForProduct: (Int) -> Unit) {
        addToCartApi(productID, position, storeID, productName, productImgURL, quantity, price, changeQuantityForProduct)
    }

    override fun onRemoveCart(productID: Int, storeID: Int, position: Int, productName: String, productImgURL: String, price: Double, removeFromCart: (Int) -> Unit) {
        // Same request data, but removeFromCartApi takes the row position as its last argument.
        removeFromCartApi(productID, storeID, productName, productImgURL, price, removeFromCart, position)
    }

    private fun initViews() {

        // Show a pending coupon once, then clear it
        if (PrefUtils.getCouponData(baseActivity!!) != null) {
            CouponDialog(baseActivity!!, PrefUtils.getCouponData(baseActivity!!))
            PrefUtils.setCouponData(baseActivity!!, null)
        }


        // Repeated on every resume so that an address changed on another screen shows when the
        // user returns.
        if (PrefUtils.getADDRESS(baseActivity!!) == "") {
            requireView().findViewById<TextView>(R.id.txtAddressName).setVisibility(View.INVISIBLE)
        } else {
            requireView().findViewById<TextView>(R.id.txtAddressName).setVisibility(View.VISIBLE)
            requireView().findViewById<TextView>(R.id.txtAddressName).text = PrefUtils.getADDRESS(baseActivity!!)
        }

        // The profile picture is loaded only for a valid session that belongs to a real user. The
        // image view may be absent, hence the nullable lookup.
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            requireView().findViewById<SimpleDraweeView?>(R.id.imgAdmin)?.setImageURI(PrefUtils.getCustomerData(baseActivity!!)?.imageURL)
        }

        // The slider and the recipes are fetched independently of the mall chain started in
        // onResume.
        initHomeSlider()
        getRecipesApi()


        initPromotedProducts()
        initTopSellers()

        // Shows the fee from the cached cart straight away, and getCartApi later overwrites it
        // with fresh data. A missing cart or fee formats 0 as "0.00".
        val cartData = SharedPrefManager.getCartData(baseActivityInstance!!)
        requireView().findViewById<TextView?>(R.id.txtTotalDeliveryFee)?.text = getString(R.string.total_delivery_fee, twoDecimalPointsFormatter.format(cartData?.deliveryFee ?: 0))
        // A new adapter on each resume. Its mall list stays empty until getMallHome assigns
        // getMallHome to it.
        mallNameListAdapter = MallNameListAdapter(baseActivity!!)
        mallNameListAdapter!!.setSelectedMallListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvMallNames).layoutManager = LinearLayoutManager(baseActivity!!, LinearLayoutManager.HORIZONTAL, false).apply { }
        requireView().findViewById<RecyclerView>(R.id.rvMallNames).adapter = mallNameListAdapter

        // Starts without stores, and onMallSelected fills it through setHomeStoreList.
        allStoresAdapter = AllStoresAdapter(baseActivity!!)
        root!!.findViewById<RecyclerView>(R.id.rvTodaySpecials).layoutManager = LinearLayoutManager(baseActivity!!, LinearLayoutManager.HORIZONTAL, false).apply { }
        requireView().findViewById<RecyclerView>(R.id.rvAllStores).adapter = allStoresAdapter

        // Starts with an empty list, and onMallSelected sets displayProductList from the selected
        // mall's deals.
        dealsProductsAdapter = HorizontalAllProductsServerlessAdapter(baseActivity!!, mutableListOf(), 0, "FromHome", this)
        requireView().findViewById<RecyclerView?>(R.id.rvTodaySpecials)?.adapter = dealsProductsAdapter

        root!!.findViewById<RecyclerView>(R.id.rvShopRecipe).layoutManager = LinearLayoutManager(baseActivity!!, LinearLayoutManager.HORIZONTAL, false)
        // Rebuilt from the recipes kept from an earlier response, so returning to the tab shows
        // them until getRecipesApi replaces the adapter.
        root!!.findViewById<RecyclerView>(R.id.rvShopRecipe).adapter = ShopByRecipeAdapter(baseActivity!!, shopByRecipeList, 1)

        // Real signed-in users see the "hi" title with their first name, and everyone else sees
        // the welcome title.
        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            root!!.findViewById<LinearLayout>(R.id.llHomeTitleHi).visibility = View.VISIBLE
            root!!.findViewById<TextView>(R.id.txtUserName_Home).text = PrefUtils.getCustomerData(baseActivity!!)?.fname ?: ""
            root!!.findViewById<LinearLayout>(R.id.llHomeTitleWelcome).visibility = View.GONE
        } else {
            root!!.findViewById<LinearLayout>(R.id.llHomeTitleWelcome).visibility = View.VISIBLE
            root!!.findViewById<LinearLayout>(R.id.llHomeTitleHi).visibility = View.GONE
        }
        // The account call runs for any valid session, while the last-order rating check runs only
        // for real users.
        if (PrefUtils.isSessionValid(baseActivity!!)) {
            myAccountApi()
            if (PrefUtils.isRealUser(baseActivityInstance!!))
                getLastOrderRated()
        }

    }

    private fun initTopSellers() {
        // The nullable lookup skips setup when the layout has no such list. The adapter is still
        // created so that onMallSelected can use it.
        requireView().findViewById<RecyclerView?>(R.id.rvTopsellers2)?.apply { layoutManager = LinearLayoutManager(baseActivity!!, LinearLayoutManager.HORIZONTAL, false).apply { } }

        topSellersAdapter = HorizontalAllProductsServerlessAdapter(baseActivity!!, mutableListOf(), 0, "FromHome", this)

        requireView().findViewById<RecyclerView?>(R.id.rvTopsellers2)?.adapter = topSellersAdapter
    }

    private fun initPromotedProducts() {
        // Same pattern as initTopSellers, but for the promoted products row that onMallSelected
        // fills.
        requireView().findViewById<RecyclerView?>(R.id.rvPromotedProducts)?.apply { layoutManager = LinearLayoutManager(baseActivity!!, LinearLayoutManager.HORIZONTAL, false).apply { } }

        promotedProductsAdapter = HorizontalAllProductsServerlessAdapter(baseActivity!!, mutableListOf(), 0, "FromHome", this)

        requireView().findViewById<RecyclerView?>(R.id.rvPromotedProducts)?.adapter = promotedProductsAdapter
    }

    private fun availableDateSlots() {
        // Same fallback as in onResume: the store's mall ID is used when the current mall ID is 0.
        val currentStoreID = PrefUtils.getCurrentMallID(baseActivityInstance!!).let { slot -> if (slot != 0) slot else PrefUtils.getCurrentMallIDOfStore(baseActivityInstance!!) }
        CheckoutService.getAvailableDates(PrefUtils.getSESSION(baseActivityInstance!!), currentStoreID, true, true, object : CheckoutService.OnGetAvailableDates {

            @Throws(ParseException::class)
            override fun onSuccess(response: BaseResponseServerless<List<AvailableDateSlotResponse>>, status: Int) {
                // The progress indicator is closed for every status before the branch runs.
                baseActivityInstance!!.closeProgress()
                when (status) {
                    in 200..299 -> {
                        // A null or empty details list clears the label.
                        if (response.details != null && response.details.isNotEmpty()) {
                            val dateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                            val dayFormatter = SimpleDateFormat("EEEE, dd MMM", Locale.ENGLISH)
                            var hasSlot = false
                            var timeString = "Next time slot: "
                            // Only the first date that has any slot is used, and from it only its
                            // first slot, so the label shows a single time range.
                            for (slots in response.details) {
                                if (!slots.slots.isNullOrEmpty()) {
                                    // Dates must be in the yyyy-MM-dd form. Parsing gives midnight
                                    // local time, which the day tests below rely on.
                                    val dateSlot = dateFormatter.parse(slots.date)!!
                                    // A slot dated today gives "Today ". A slot dated tomorrow,
                                    // minus 24 hours, falls on today, so it gives "Tomorrow ". Any
                                    // later date gives the weekday name, day and short month. The
                                    // first slot's from and to values are joined with " - " after
                                    // that prefix.
                                    val text = (if (DateUtils.isToday(dateSlot.time)) "Today " else if (DateUtils.isToday(dateSlot.time - 1000 * 60 * 60 * 24)) "Tomorrow " else "${dayFormatter.format(dateSlot)} ") + "${slots.slots[0].delivery_from} - ${slots.slots[0].delivery_to}"
                                    hasSlot = true
                                    timeString += text
                                    break
                                }
                            }
                            // The label is cleared when no date has a slot, so a stale slot from
                            // an earlier resume is not left on screen. An answer that comes after the tab was left finds no view to set.
                            view?.findViewById<TextView?>(R.id.txtNextTimeSlot)?.text = if (hasSlot) timeString else ""
                        } else view?.findViewById<TextView?>(R.id.txtNextTimeSlot)?.text = ""
                    }
                    // Session expired: shows a message, marks the session invalid, clears the cart
                    // and address, opens sign-in and finishes the activity. Many of the calls
                    // below use the same steps.
                    401 -> {
                        Functions.showToast(baseActivityInstance!!, response.message
                                ?: baseActivityInstance!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(baseActivityInstance!!, false)
                        SharedPrefManager.setCartData(baseActivityInstance!!, null)
                        PrefUtils.setADDRESS(baseActivityInstance!!, "")
                        SignInActivity.launchActivity(baseActivityInstance!!, "checkout", false)
                        baseActivityInstance!!.finish()
                    }
                    else -> {
                        // Other statuses show a message only while the activity is not finishing,
                        // so nothing is shown on a closing screen.
                        if (!baseActivityInstance!!.isFinishing)
                            Functions.showToast(baseActivityInstance!!, response.message
                                    ?: "Something went wrong, couldn't get the next available slot", MDToast.TYPE_ERROR)
                    }
                }

            }

            // A failed request only closes the progress indicator and logs, so the label keeps its
            // previous text.
            override fun onError(t: Throwable) {
                baseActivityInstance!!.closeProgress()
                Log.e("[HOME_FRAG_AVAIL_DATES]", t.message ?: "")
                t.printStackTrace()
            }
        })
    }

    private fun getAddressMall(alreadyGotSlots: Boolean) {
        // First step of the mall chain. Its success caches the address locations and then loads
        // the mall home list.
        RetroFitService.serverlessService.GetAddressMalls(PrefUtils.getSESSION(baseActivity!!)).enqueue(object : Callback<BaseResponseServerless<List<GetAddressMalls>>> {
            override fun onResponse(call: Call<BaseResponseServerless<List<GetAddressMalls>>>, response: Response<BaseResponseServerless<List<GetAddressMalls>>>) {
                baseActivity!!.closeProgress()
                if (response.code() in 200..299) {
                    // The details may be null, in which case null is stored as the cached
                    // locations.
                    SharedPrefManager.setAddressLocations(baseActivityInstance!!, (response.body() as BaseResponseServerless<List<GetAddressMalls>?>?)?.details)
                    getMallHome(alreadyGotSlots)
                } else if (response.code() == 401) {
                    Functions.showToast(baseActivity!!, baseActivity!!.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(baseActivity!!, false)
                    SharedPrefManager.setCartData(baseActivity!!, null)
                    PrefUtils.setADDRESS(baseActivity!!, "")
                    SignInActivity.launchActivity(baseActivity!!, "homePage", false)
                    baseActivity!!.finish()
                } else {
                    // On other errors the mall list and cached locations are emptied, and a
                    // default GetMallHome is selected so the stores and product sections are
                    // refreshed from it.
                    getMallHome = mutableListOf()
                    SharedPrefManager.setAddressLocations(baseActivityInstance!!, null)
                    onMallSelected(GetMallHome())
                    // The error body is parsed as the same wrapper type to read its message. A
                    // fixed fallback text is used when the message is null.
                    val responseBase = Gson().fromJson<BaseResponseServerless<List<GetAddressMalls>>>(response.errorBody()?.string(), object : TypeToken<BaseResponseServerless<List<GetAddressMalls>>>() {}.type)
                    Functions.showToast(baseActivity!!, responseBase.message
                            ?: "Something went wrong, couldn't get your nearest malls", MDToast.TYPE_ERROR)
                }
            }

            // On a network failure the mall home call is skipped, so the sections keep whatever
            // they last showed.
            override fun onFailure(call: Call<BaseResponseServerless<List<GetAddressMalls>>>, t: Throwable) {
                baseActivity!!.closeProgress()
                Log.e("[GET_ADDRESS_MALLS]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    private fun getMallHome(alreadyGotSlots: Boolean) {
        RetroFitService.serverlessService.getMallHome(PrefUtils.getSESSION(baseActivity!!)).enqueue(object : Callback<BaseResponseServerless<List<GetMallHome>>> {
            override fun onResponse(call: Call<BaseResponseServerless<List<GetMallHome>>>, response: Response<BaseResponseServerless<List<GetMallHome>>>) {
                baseActivity!!.closeProgress()
                if (response.code() in 200..299) {
                    // Null details become an empty list, so the code below never sees null.
                    getMallHome = (response.body()!! as BaseResponseServerless<List<GetMallHome>?>).details?.toMutableList() ?: mutableListOf()
                    SharedPrefManager.setMallHome(baseActivity!!, getMallHome)

                    // The adapter gets the same list instance that is kept in getMallHome.
                    mallNameListAdapter!!.mallList = getMallHome

                    // The first mall is auto-selected. With no malls, a default GetMallHome is
                    // selected instead.
                    onMallSelected(if (getMallHome.size > 0) getMallHome[0] else GetMallHome())

                    // Runs after onMallSelected has written the mall IDs that availableDateSlots
                    // reads, which covers resumes where no ID was stored yet.
                    if (!alreadyGotSlots)
                        availableDateSlots()

                } else if (response.code() == 401) {
                    Functions.showToast(baseActivity!!, baseActivity!!.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(baseActivity!!, false)
                    SharedPrefManager.setCartData(baseActivity!!, null)
                    PrefUtils.setADDRESS(baseActivity!!, "")
                    SignInActivity.launchActivity(baseActivity!!, "homePage", false)
                    baseActivity!!.finish()
                } else {
                    // The list and its cache are emptied, but unlike in getAddressMall,
                    // onMallSelected is not called, so the sections keep their previous contents.
                    getMallHome = mutableListOf()
                    SharedPrefManager.setMallHome(baseActivity!!, getMallHome)

                    val responseBase = Gson().fromJson<BaseResponseServerless<List<GetMallHome>>>(response.errorBody()?.string(), object : TypeToken<BaseResponseServerless<List<GetMallHome>>>() {}.type)
                    Functions.showToast(baseActivity!!, responseBase.message
                            ?: "Something went wrong, couldn't get your nearest malls", MDToast.TYPE_ERROR)
                }
            }

            override fun onFailure(call: Call<BaseResponseServerless<List<GetMallHome>>>, t: Throwable) {
                baseActivity!!.closeProgress()
                Log.e("[GET_MALL_HOME]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    private fun initHomeSlider() {

        var mQuery: String
        try {
            // Today's date in yyyy-MM-dd form is built into the banner query.
            val start_date = Date()
            val start_date_format = SimpleDateFormat("yyyy-MM-dd")
            val currentDate = start_date_format.format(start_date)

            // Asks for home-type mobile banners whose start date is on or before today and whose
            // end date is on or after today, ordered by rank. The zero-padded yyyy-MM-dd strings
            // compare in the same order as the dates they stand for.
            mQuery = "*[_type == 'banner' && bannerType->codeName == 'home' && startDate <= '" + currentDate + "' && endDate >= '" + currentDate + "' && OS == 'mobile'] | order(rank)" +
                    "| order(rank) {OS, _type, name, imageURL, rank,link, startDate, endDate,_id,mobileType,vendor[]->{id,name}, " +
                    "bannerType->{codeName},'deeplink': {'type': mobileLink[]{ _type },'vendor': mobileLink[].vendor[]->{id,name},'searchText': mobileLink[].searchText,'productID': mobileLink[].productID,'categoryID': mobileLink[].categoryID}}"
        } catch (e: Exception) {
            e.printStackTrace()
            // If building the query throws, an empty query is sent.
            mQuery = ""
        }
        RetroFitService.sanityService.getHomeSliderImages(mQuery).enqueue(object : Callback<SanityResponse?> {
            override fun onResponse(call: Call<SanityResponse?>, response: retrofit2.Response<SanityResponse?>) {
                if (response.body() != null) {
                    // The status code is compared as text, and only 200 builds the slider.
                    if (response.code().toString() == "200") {
                        val decodeImage = Functions.decodeSliderImages(response.body()!!.result)
                        val adapter: PagerAdapter = CustomPagerAdapter(baseActivity!!, decodeImage)
                        root!!.findViewById<ViewPager>(R.id.pager).setAdapter(adapter)
                        // The dot indicator follows the pager's pages.
                        root!!.findViewById<TabLayout>(R.id.dots).setupWithViewPager(root!!.findViewById<ViewPager>(R.id.pager), true)
                        // Drops any auto-move still pending from an earlier resume, so repeated
                        // resumes do not stack runnables and speed up the paging.
                        handler.removeCallbacksAndMessages(null)
                        // autoPager posts the first move and returns it, and resetTimer reposts it
                        // after every page change.
                        promoPagerRunnable = autoPager(decodeImage.size)
                        // Removing before adding keeps a single copy of the listener on the pager
                        // across repeated resumes.
                        root!!.findViewById<ViewPager>(R.id.pager)
                                .removeOnPageChangeListener(resetTimer)
                        root!!.findViewById<ViewPager>(R.id.pager)
                                .addOnPageChangeListener(resetTimer)
                    } else if (response.code().toString() == "201") {
                        Functions.showToast(baseActivity!!, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "HomePage")
                        baseActivity!!.finish()
                    } else Functions.showToast(baseActivity!!, response.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                } else
                    Functions.showToast(baseActivity!!, response.message() ?: getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
            }


            // A failed banner request leaves the slider as it was and only logs.
            override fun onFailure(call: Call<SanityResponse?>, t: Throwable) {
                t.printStackTrace()
                Log.e("HomeProducts", "" + Unit)
            }
        })
    }

    private fun getWishList() {
        val wishlistOnlyProductIDReq = WishlistOnlyProductIDReq()
        // The wishlist request is scoped to the mall ID stored in preferences.
        wishlistOnlyProductIDReq.mallID = PrefUtils.getMallId(baseActivity)
        ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(baseActivity), wishlistOnlyProductIDReq, object : ProductService.OnGetWishlistProductList {
            override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                // A null or empty wishlist leaves the cached IDs unchanged.
                if (it.details != null && it.details.isNotEmpty()) {
                    for (i in 1..it.details.size) {
                        SharedPrefManager.setWishListId(baseActivity!!, it.details)
                    }
                }
            }

            // Errors are ignored, so the cached wishlist stays as it was.
            override fun onError() {

            }

        })
    }

    private fun myAccountApi() {
        // The progress indicator shown here is closed in both the response and the failure
        // callback.
        baseActivity!!.showProgress()

        val myAccountReq = MyAccountApiReq()
        myAccountReq.deviceName = Functions.getDeviceName()
        myAccountReq.deviceOS = Functions.getDeviceOS()
        myAccountReq.deviceToken = PrefUtils.getFCMToken(baseActivity!!)
        myAccountReq.appVersion = Functions.getAppVersion()

        // Kept in myAccount so that apiCallCancel can cancel it when the user leaves the tab.
        myAccount = RetroFitService.service.getMyAccountAPI(PrefUtils.getSESSION(baseActivity!!), myAccountReq)
        myAccount!!.enqueue(object : Callback<BaseResponse<GetMyAccount_APIResponse>> {
            override fun onResponse(
                call: Call<BaseResponse<GetMyAccount_APIResponse>?>,
                response: retrofit2.Response<BaseResponse<GetMyAccount_APIResponse>>,
            ) {
                baseActivity!!.closeProgress()
                if (response.body() != null) {
                    if ((response.body()?.status != null)) {
                        // The status is a string inside the body, and both it and the details must
                        // be present before the address logic runs.
                        if (response.body()?.status == "200" && response.body()!!.details != null) {
                            // Three cases depend on the account's completed order ID. It may match
                            // the saved ID, be 0, or be new. For example, saved 40 and returned 41
                            // takes the last branch, which saves 41, and the next resume then
                            // matches and takes this branch.
                            if (response.body()!!.details!!.contact_detail.completedorderID == PrefUtils.getCompleteOrderid(baseActivity!!)) {
                                // Every address flagged isDefault "1" triggers its own
                                // nearStoreApi call, so each one refreshes the cart and wishlist.
                                for (i in 0 until response.body()!!.details!!.customerAddresses.size) {
                                    if (response.body()!!.details!!.customerAddresses[i].isDefault == "1") {
                                        nearStoreApi(
                                            response.body()!!.details!!.customerAddresses[i].latitude,
                                            response.body()!!.details!!.customerAddresses[i].longitude,
                                            Runnable {

                                                // The response may arrive after the view is gone, so
                                                // the label is updated only when it can still be
                                                // found. This branch changes the label but does not
                                                // save the address.
                                                if (view?.findViewById<TextView>(R.id.txtAddressName) != null) {
                                                    requireView().findViewById<TextView>(R.id.txtAddressName).text = response.body()!!.details!!.customerAddresses[i].address1
                                                }
                                            })
                                    }
                                }
                            } else if (response.body()!!.details!!.contact_detail.completedorderID == 0) {
                                for (i in 0 until response.body()!!.details!!.customerAddresses.size) {
                                    if (response.body()!!.details!!.customerAddresses[i].isDefault == "1") {

                                        nearStoreApi(
                                            response.body()!!.details!!.customerAddresses[i].latitude,
                                            response.body()!!.details!!.customerAddresses[i].longitude,
                                            Runnable {

                                                // Only this branch also saves the default address to
                                                // preferences, so later screens and resumes show it.
                                                PrefUtils.setADDRESS(baseActivityInstance!!, response.body()!!.details!!.customerAddresses[i].address1)

                                                if (view?.findViewById<TextView>(R.id.txtAddressName) != null) {
                                                    requireView().findViewById<TextView>(R.id.txtAddressName).text = response.body()!!.details!!.customerAddresses[i].address1
                                                }
                                            })
                                    }
                                }
                            } else {
                                // A new completed order ID is only saved, and no address, cart or
                                // wishlist refresh happens on this response.
                                PrefUtils.setCompleteOrderid(baseActivity!!, response.body()!!.details!!.contact_detail.completedorderID)
                            }
                        } else if (response.body()?.status.equals(
                                "201",
                                ignoreCase = false
                            ) || response.body()?.status.equals(
                                "401",
                                ignoreCase = false
                            )
                        ) {
                            PrefUtils.setSessionValid(baseActivity!!, false)
                            SharedPrefManager.setCartData(baseActivity!!, null)
                            PrefUtils.setADDRESS(baseActivity!!, "")
                            SignInActivity.launchActivity(baseActivity!!, "home", false)
                            baseActivity!!.finish()
                            Functions.showToast(baseActivity!!, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        } else if (response.body()?.status.equals("203", ignoreCase = false)) {
                            val dialogClickListener: DialogInterface.OnClickListener = object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    dialog.dismiss()
                                    Functions.redirectToPlayStore(baseActivity!!)
                                }
                            }

                            val builder1 = AlertDialog.Builder(baseActivity!!)
                            builder1.setMessage(response.body()!!.message)
                                .setCancelable(false)
                                .setPositiveButton("UPDATE", dialogClickListener)

                            val alert11 = builder1.create()
                            alert11.setCanceledOnTouchOutside(false)
                            alert11.setCancelable(false)
                            alert11.show()

                        }
                    } else if (!baseActivity!!.isFinishing) {
                        Functions.openAlertDialog(baseActivity!!)
                    }
                }
            }

            // A cancelled call also arrives here, so cancelling myAccount still closes the
            // progress indicator.
            override fun onFailure(call: Call<BaseResponse<GetMyAccount_APIResponse>?>, t: Throwable) {
                t.printStackTrace()
                Log.e("getMyAccountAPI", "" + Unit)
                baseActivity!!.closeProgress()
            }
        })
    }

    private fun getLastOrderRated() {
        // With no connection, the user gets an info message and no request is made.
        if (!Functions.isConnected(baseActivity!!)) {
            Functions.showToast(baseActivity!!, baseActivity!!.getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
            RetroFitService.service.getLastOrderRated(PrefUtils.getSESSION(baseActivity!!)).enqueue(object : Callback<LastOrderRatedResp> {
                override fun onResponse(
                    call: Call<LastOrderRatedResp>,
                    response: retrofit2.Response<LastOrderRatedResp>
                ) {
                    baseActivity!!.closeProgress()
                    if (response.body() != null) {
                        if ((response.body()?.status != null)) {
                            // Status 200 means nothing needs to be done.
                            if (response.body()?.status.equals(
                                    "200",
                                    ignoreCase = false
                                )
                            ) {
                                // nothing to do for status 200
                            } else if (response.body()?.status.equals(
                                    "201",
                                    ignoreCase = false
                                )
                            ) {
                                Functions.showToast(baseActivity!!, baseActivity!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                PrefUtils.setSessionValid(baseActivity!!, false)
                                SharedPrefManager.setCartData(baseActivity!!, null)
                                PrefUtils.setADDRESS(baseActivity!!, "")
                                SignInActivity.launchActivity(baseActivity!!, "", false)
                                baseActivity!!.finish()

                            } else if (response.body()?.status.equals(
                                    "401",
                                    ignoreCase = false
                                )
                            ) {
                                Functions.showToast(baseActivity!!, baseActivity!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                PrefUtils.setSessionValid(baseActivity!!, false)
                                SharedPrefManager.setCartData(baseActivity!!, null)
                                PrefUtils.setADDRESS(baseActivity!!, "")
                                SignInActivity.launchActivity(baseActivity!!, "", false)
                                baseActivity!!.finish()

                            } else if (response.body()?.status.equals(
                                    "400",
                                    ignoreCase = false
                                )
                            ) {
                                Functions.showToast(baseActivity!!, response.body()!!.message, MDToast.TYPE_ERROR)
                            } else if (response.body()?.status.equals(
                                    "404",
                                    ignoreCase = false
                                )
                            ) {
                                Functions.showToast(baseActivity!!, response.body()!!.message, MDToast.TYPE_ERROR)
                            } else if (response.body()?.status.equals(
                                    "204",
                                    ignoreCase = false
                                )
                            ) {
                                // Status 204 opens the rating screen for the returned order and
                                // passes whether a tip is needed.
                                val resp: LastOrderRatedResp = response.body()!!
                                ReviewRatingActivity.launchActivity(baseActivity!!, resp.orderID, "home", resp.needsToTip)
                            } else {
                                Functions.showToast(baseActivity!!, response.body()!!.message, MDToast.TYPE_ERROR)
                            }
                        } else if (!baseActivity!!.isFinishing) Functions.openAlertDialog(baseActivity!!)
                    } else {
                        Functions.showToast(baseActivity!!, baseActivity!!.getString(R.string.something_went_wrong), MDToast.TYPE_ERROR)
                    }
                }

                override fun onFailure(call: Call<LastOrderRatedResp>, t: Throwable) {
                    baseActivity!!.closeProgress()
                    t.printStackTrace()
                    Log.e("getLastOrderRatedAPI", "" + Unit)
                }
            })
        }
    }

    /**
     * The runnable runs synchronously first, so the address label is set before the cart and
     * wishlist requests are started.
     */
    private fun nearStoreApi(latitude: String?, longitude: String?, runnable: Runnable? = null) {
        runnable?.run()
        getCartApi()
        getWishList()
    }

    private fun getRecipesApi() {
        // Without a connection the recipe section is left unchanged and an info message is shown.
        if (!Functions.isConnected(baseActivity!!)) {
            Functions.showToast(baseActivity!!, baseActivity!!.resources.getString(R.string.internet_connection), MDToast.TYPE_INFO)
        } else {
            // Stored so that apiCallCancel can cancel it before leaving for another screen.
            recipeCall = RetroFitService.service.getRecipes()
            recipeCall!!.enqueue(object : Callback<GetRecipesResponse> {
                override fun onResponse(
                    call: Call<GetRecipesResponse>,
                    response: retrofit2.Response<GetRecipesResponse>,
                ) {
                    if (response.body() != null) {
                        if (response.body()?.status != null) {
                            if (response.body()?.status == "200") {
                                // A 200 status with no results leaves the section's visibility as
                                // it was.
                                if (response.body()?.results != null && response.body()!!.results.isNotEmpty()) {
                                    root!!.findViewById<LinearLayout>(R.id.llHome7).visibility = View.VISIBLE
                                    // The full results are kept for the see-all link, and the home
                                    // row is cut to four.
                                    shopByRecipeList = response.body()!!.results as MutableList<ResultX>
                                    fullRecipeList = response.body()!!
                                    // For example, seven results give a row with indices 0 to 3.
                                    // subList returns a view backed by the response list.
                                    if (response.body()!!.results.size > 4) {
                                        shopByRecipeList = shopByRecipeList.subList(0, 4)
                                    }
                                    root!!.findViewById<RecyclerView>(R.id.rvShopRecipe).adapter = ShopByRecipeAdapter(baseActivity!!, shopByRecipeList, 1)
                                }
                            } else if (response.body()?.status.equals(
                                    "201",
                                    ignoreCase = false
                                )
                            ) {
                                Functions.showToast(baseActivity!!, getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                                PrefUtils.setSessionValid(baseActivity!!, false)
                                SharedPrefManager.setCartData(baseActivity!!, null)
                                PrefUtils.setADDRESS(baseActivity!!, "")
                                SignInActivity.launchActivity(baseActivity!!, "home", false)
                                baseActivity!!.finish()
                            } else {
                                // Any status other than 200 or 201 hides the recipe section.
                                root!!.findViewById<LinearLayout>(R.id.llHome7).visibility = View.GONE
                            }
                        } else {
                            if (!baseActivity!!.isFinishing) Functions.openAlertDialog(baseActivity!!)
                        }
                    } else {
                        // A response with no body also hides the section.
                        root!!.findViewById<LinearLayout>(R.id.llHome7).visibility = View.GONE
                    }
                }

                override fun onFailure(call: Call<GetRecipesResponse>, t: Throwable) {
                    t.printStackTrace()
                    Log.e("getRecipes", "" + Unit)
                }
            })
        }
    }

    // Moves the promo pager one page forward (wrapping to the first) after DELAY
    private fun autoPager(size: Int): Runnable {
        val runnable = Runnable {
            // Starts from the pager's current page, or from 0 when the pager can no longer be
            // found.
            var count: Int = if (root!!.findViewById<ViewPager?>(R.id.pager) != null) {
                val currentPosition = root!!.findViewById<ViewPager>(R.id.pager).currentItem
                currentPosition
            } else {
                0
            }
            // The last page wraps to the first. With three banners the moves go 0, 1, 2, 0. With
            // one banner the count stays 0.
            if (count == (size - 1)) {
                run { count = 0 }
            } else {
                run { count += 1 }
            }
            if (root!!.findViewById<ViewPager?>(R.id.pager) != null) {
                // The smooth move triggers onPageSelected in resetTimer, which schedules the next
                // step.
                root!!.findViewById<ViewPager>(R.id.pager).setCurrentItem(count, true)
            }
        }
        // Posted once here, and the next moves are scheduled by resetTimer rather than by this
        // runnable itself.
        handler.postDelayed(runnable, DELAY)
        return runnable
    }

    private fun removeFromCartApi(
        productID: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        removeFromCart: (Int) -> Unit,
        position: Int
    ) {
        // The progress indicator is shown only while the activity is not finishing, and the
        // callbacks close it.
        if (!baseActivity!!.isFinishing)
            baseActivity!!.showProgress()
        //analytics
        SegmentAnalytics.trackProductRemovedFromCart(baseActivityInstance!!, productID.toString(), productName, productImgURL, price, storeID)
        CartService.removeFromCartServerless(baseActivity!!, PrefUtils.getSESSION(baseActivity!!), productID.toString(), object : CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                baseActivity!!.closeProgress()
                when (status) {
                    in 200..299 -> {
                        // The row update runs on the UI thread through the activity. If the
                        // fragment is detached, activity is null and the row is left unchanged.
                        activity?.runOnUiThread {
                            removeFromCart(position)
                        }
                        // Refetches the cart so that the delivery fee and the activity's change
                        // listeners reflect the removal.
                        getCartApi()
                    }
                    401 -> {
                        Functions.showToast(baseActivity!!, response.message
                                ?: baseActivity!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "home", false)
                        baseActivity!!.finish()
                    }
                    else -> {
                        // Other statuses show the server message, or a fixed text when the message
                        // is null, unless the activity is finishing.
                        if (!baseActivity!!.isFinishing)
                            Functions.showToast(baseActivity!!, response.message
                                    ?: "Something went wrong, couldn't remove the item from your cart", MDToast.TYPE_ERROR)
                    }
                }
            }

            // A failed request leaves the row unchanged and only closes the progress indicator and
            // logs.
            override fun onError(t: Throwable) {
                baseActivity!!.closeProgress()
                Log.e("[HOME_-_CART]", t.message ?: "")
                t.printStackTrace()
            }
        })
    }

    private fun addToCartApi(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        quantity: Int,
        price: Double,
        incrementQuantityForProduct: (Int) -> Unit
    ) {
        if (!baseActivity!!.isFinishing)
            baseActivity!!.showProgress()

        // The body carries the store and the quantity, while the product ID is sent as a separate
        // string argument.
        val addToCartReqServerless = AddToCartReqServerless()
        addToCartReqServerless.storeID = storeID
        addToCartReqServerless.quantity = quantity
        CartService.addToCartServerless(baseActivity!!, PrefUtils.getSESSION(baseActivity!!), productID.toString(), addToCartReqServerless, object : CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                baseActivity?.closeProgress()
                when (status) {
                    in 200..299 -> {
                        // On success the adapter's callback updates the row at this position, and
                        // the cart is then refetched for the fee.
                        activity?.runOnUiThread {
                            incrementQuantityForProduct(position)
                        }
                        getCartApi()
                    }
                    401 -> {
                        Functions.showToast(baseActivity!!, response.message
                                ?: baseActivity!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "home", false)
                        baseActivity!!.finish()

                    }
                    else -> {
                        // Other statuses show the server message, or a fixed fallback, unless the
                        // activity is finishing.
                        if (!baseActivity!!.isFinishing)
                            Functions.showToast(baseActivity!!, response.message
                                    ?: "Something went wrong, couldn't add the item to your cart", MDToast.TYPE_ERROR)
                    }
                }
            }

            // On failure the row quantity is not changed.
            override fun onError(t: Throwable) {
                baseActivity!!.closeProgress()
                Log.e("[HOME_+_CART]", t.message ?: "")
                t.printStackTrace()

            }
        })
    }

    private fun getCartApi() {
        CartService.getCartServerless(baseActivity!!, PrefUtils.getSESSION(baseActivity!!), object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                when (status) {
                    in 200..299 -> {
                        // The fee label is updated only while the fragment is visible, because
                        // requireView throws once the view is gone. For example, a fee of 25 is
                        // shown as "25.00" in the fee string.
                        if (isVisible) {
                            requireView().findViewById<TextView?>(R.id.txtTotalDeliveryFee)?.text = getString(R.string.total_delivery_fee, twoDecimalPointsFormatter.format(it.details?.deliveryFee ?: 0))
                        }
                        // Lets the activity refresh its own views after the cart changes.
                        baseActivity?.realizeChangeListeners()
                    }

                    401 -> {
                        Functions.showToast(baseActivity!!, it.message
                                ?: baseActivity!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(baseActivity!!, "home", false)
                        baseActivity!!.finish()

                    }
                    else -> {
                        if (isVisible) {
                            requireView().findViewById<TextView?>(R.id.txtTotalDeliveryFee)?.text = getString(R.string.total_delivery_fee, twoDecimalPointsFormatter.format(it.details?.deliveryFee ?: 0))
                        }
                        baseActivity!!.realizeChangeListeners()
                    }
                }
            }

            // Errors are ignored, so the fee label keeps its last value.
            override fun onError() {}

        })
    }

    /**
     * Each handler that leaves the tab first cancels the stored calls, so their callbacks do not
     * act on the departed screen.
     */
    private fun actionListener() {
        requireView().findViewById<AppCompatImageView>(R.id.imgLogo).setOnClickListener {
        }
        // The search card opens the activity's search screen without cancelling calls.
        requireView().findViewById<CardView?>(R.id.searchCardView)?.setOnClickListener {
            baseActivity!!.showSearchFragment(baseActivity!!)
        }
        root?.findViewById<TextView?>(R.id.txtSeeAllRecipe)?.setOnClickListener {
            apiCallCancel()
            RecipeFullviewActivity.launchActivity(baseActivity!!, fullRecipeList)
        }
        root?.findViewById<TextView?>(R.id.txtSeeAllTodaySpecial)?.setOnClickListener {
            apiCallCancel()
            // The deals list may be null when no mall is selected, and it is passed as it is.
            baseActivity!!.pushAddFragments(SeeAllFragment.getInstance(baseActivity!!, currentMall?.dealsProducts, null, "todayspecial"), true, true)
        }
        root?.findViewById<TextView?>(R.id.txtSeeAllFavourite)?.setOnClickListener {
            apiCallCancel()
            // The favourite link shows the selected mall's top sellers, under a different tag from
            // the top sellers link below.
            baseActivity!!.pushAddFragments(SeeAllFragment.getInstance(baseActivity!!, currentMall?.topSellers ?: emptyList(), null, "favourite"), true, true)
        }

        root?.findViewById<TextView?>(R.id.txtSeeAllTopSellersProducts)?.setOnClickListener {
            apiCallCancel()
            baseActivity!!.pushAddFragments(SeeAllFragment.getInstance(baseActivity!!, currentMall?.topSellers ?: emptyList(), null, "topsellers"), true, true)
        }

        root?.findViewById<TextView?>(R.id.txtSeeAllStores)?.setOnClickListener {
            apiCallCancel()
            // The stores go in the second list argument, with null for products.
            baseActivity!!.pushAddFragments(SeeAllFragment.getInstance(baseActivity!!, null, currentMall?.stores ?: emptyList(), "allstore"), true, true)
        }
        requireView().findViewById<SimpleDraweeView?>(R.id.imgAdmin)?.setOnClickListener {
            apiCallCancel()
            ProfileActivity.launchActivity(baseActivity!!)
        }
        root?.findViewById<TextView?>(R.id.txtSignIn_Home)?.setOnClickListener {
            apiCallCancel()
            SignInActivity.launchActivity(baseActivity!!, "dashboard")
        }

        // The address bar opens the location screen, and the address label is refreshed on the
        // next resume.
        requireView().findViewById<LinearLayout?>(R.id.llDeliveryAddress)?.setOnClickListener {
            apiCallCancel()
            AddLocationActivity.launchActivity(baseActivity!!, "home")
        }
    }

    /**
     * A call counts as executed once it has been enqueued. Cancelling an enqueued Retrofit call
     * sends it to its callback's onFailure rather than onResponse.
     */
    private fun apiCallCancel() {
        if (pagerCall != null && pagerCall!!.isExecuted) pagerCall!!.cancel()
        if (myAccount != null && myAccount!!.isExecuted) myAccount!!.cancel()
        if (mCall != null && mCall!!.isExecuted) mCall!!.cancel()
        if (currentOrderCall != null && currentOrderCall!!.isExecuted) currentOrderCall!!.cancel()
        if (recipeCall != null && recipeCall!!.isExecuted) recipeCall!!.cancel()
    }
}
