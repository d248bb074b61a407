/*
 * Shows the shopper's cart with its fees, totals and next delivery slot, and lets the shopper
 * change quantities, apply a coupon, name a shopping list and go on to checkout. Each resume
 * fetches the cart twice through CartService: once to fill the horizontal store strip and once to
 * fill the totals and item list. It then rebuilds the views and click handlers. Item edits go to
 * addToCartApi or removeFromCartApi, whose success paths call getCartApi again, so totals and
 * lists are always redrawn from the server's reply. The totals, coupon and delivery type that
 * getCartApi and applyCoupon keep in fields are what the checkout click hands on. Each CartService
 * and CheckoutService callback treats 200–299 as success and 401 as an expired session, which
 * clears stored session data and opens sign-in.
 */
package za.co.garnero.onecart.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.appevents.AppEventsConstants
import com.facebook.appevents.AppEventsLogger
import com.facebook.drawee.view.SimpleDraweeView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CartAdapter
import za.co.garnero.onecart.adapter.CartStoreListAdapter
import za.co.garnero.onecart.custom.DeliveryFeeDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MyEditTextWithCloseBtn
import za.co.garnero.onecart.custom.ServiceFeeDialog
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.fragments.deals.DealsFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.CheckWishlistCatReq
import za.co.garnero.onecart.model.reqPojo.CouponReq
import za.co.garnero.onecart.model.reqPojo.RemoveCartReq
import za.co.garnero.onecart.model.responseModels.AvailableDateSlotResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.CheckWishlistCatResp
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.CheckoutService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.CartEmptyViewActivity
import za.co.garnero.onecart.ui.CheckOutActivity
import za.co.garnero.onecart.ui.SignInActivity
import za.co.garnero.onecart.ui.profile.AccountWebViewActivity
import za.co.garnero.onecart.ui.profile.ProfileActivity

/**
 * Almost every step reaches the host through getBaseActivityInstance() with !!, so an activity
 * must stay set for as long as any click or network callback can still run.
 */
class CartFragment: BaseFragment {
    /**
     * Set in the checkout click just before logInitiatedCheckoutEvent, which dereferences it with
     * !!. It stays null until the shopper first taps checkout.
     */
    private var appEventsLogger: AppEventsLogger? = null
    var serviceTot = 0.0
    /**
     * Store groups shown in the cart list: the server's vendors with every storeID 0 entry
     * removed. onAddToCart also overwrites this field from the cached cart data, and the checkout
     * click only proceeds while it is non-empty.
     */
    var resultsStoreList = mutableListOf<ResultsStore>()
    /**
     * Full vendor list from the last successful getCartApi, with storeID 0 entries kept.
     */
    var forDialogList = mutableListOf<ResultsStore>()
    /**
     * Data for the store strip. getStoreList_2 sets it to the server's vendors with a made-up
     * "All" entry (storeID 0) inserted at index 0.
     */
    var storeList = mutableListOf<ResultsStore>()
    /**
     * Despite the name, this holds the server's netTotal, parsed back from its formatted text. It
     * is passed to checkout and to both analytics calls.
     */
    var cartTotal: Double = 0.0
    /**
     * Discount of the last successfully applied coupon not named freedelivery. It stays 0.0 until
     * such a coupon succeeds and is not reset when getCartApi later reports no discount.
     */
    var couponDiscount: Double = 0.0
    var deliveryFeeTotal: Double = 0.0
    var feeMessage: String? = null
    var serviceFeeTotal: Double = 0.0
    var fix: MutableList<Int> = ArrayList<Int>()
    /**
     * Products gathered by onAddToCart from the tapped store's cached group. Each call appends to
     * it, and the scan then matches entries by productID.
     */
    var productCartList: MutableList<ProductCartServerless>  = mutableListOf()
    /**
     * Reused for every add as a holder for the line note and substitution choice. Only
     * product_note is copied into the add request.
     */
    var removeCartReq: RemoveCartReq = RemoveCartReq()
    /**
     * Holds the cart's deliveryType from getCartApi. It reaches CheckOutActivity under this name.
     */
    var leaveAtMyDoorInstructions: String = ""
    /**
     * Name of the last successfully applied coupon other than freedelivery. It stays empty until
     * one succeeds.
     */
    var couponName: String = ""

    /**
     * With no activity argument the base activity is taken from activity at
     * construction time.
     */
    constructor() : super() {
        setBaseActivity(activity as BaseActivity?);
    }

    /**
     * Used by newInstance; the activity is stored through setBaseActivity before any lifecycle
     * callback runs.
     */
    constructor(activity: BaseActivity) : super() {
        setBaseActivity(activity);
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The slot lookup runs once per view creation, while the cart fetches in onResume repeat
        // each time the screen comes back.
        availableDateSlots()
    }

    private fun availableDateSlots() {
        // A stored current mall ID of 0 means none is set, so the store's mall ID is used instead.
        var siteID = PrefUtils.getCurrentMallID(getBaseActivityInstance()!!)
        if (siteID == 0) {
            siteID = PrefUtils.getCurrentMallIDOfStore(getBaseActivityInstance()!!)
        }
        val session = PrefUtils.getSESSION(getBaseActivityInstance()!!)
        CheckoutService.getAvailableDates(session, siteID, true, true, object : CheckoutService.OnGetAvailableDates {
            override fun onSuccess(response: BaseResponseServerless<List<AvailableDateSlotResponse>>, status: Int) {
                // Progress is closed here even though this lookup never opened it; it shares the
                // activity's single progress indicator with the cart calls started in onResume.
                getBaseActivityInstance()!!.closeProgress()
                if (status in 200..299) {
                    // The reply can arrive after the view is gone, and requireView below would
                    // then throw. Returning here skips all label updates.
                    if (view == null) return
                    if (response.details != null && response.details.isNotEmpty()) {
                        val servDf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
                        val pickUpDf = SimpleDateFormat("EEEE, dd MMM", Locale.ENGLISH)
                        var nextSlot: String = "Next time slot: "
                        var hasNextSlot = false
                        // Takes the first date entry, in the server's order, that has at least one
                        // slot, and describes only that entry's first slot. Later dates are not
                        // looked at once one is found.
                        for (slotDTO in response.details) {
                            if (!slotDTO.slots.isNullOrEmpty()) {
                                hasNextSlot = true
                                // The date must match yyyy-MM-dd; text in any other shape makes
                                // parse throw inside this callback.
                                val date: Date = servDf.parse(slotDTO.date)!!
                                val day = when {
                                    DateUtils.isToday(date.time) -> {
                                        "Today "
                                    }
                                    // Moving the slot's time back one day makes isToday true
                                    // exactly when the slot falls tomorrow. A slot for today is
                                    // caught by the branch above first, so it never reaches this
                                    // test.
                                    DateUtils.isToday(date.time - DateUtils.DAY_IN_MILLIS) -> {
                                        "Tomorrow "
                                    }
                                    else -> {
                                        // Dates later than tomorrow show as the full English
                                        // weekday, a two-digit day and a short month name,
                                        // followed by a space.
                                        pickUpDf.format(date) + " "
                                    }
                                }
                                // For a slot tomorrow this gives "Next time slot: Tomorrow "
                                // followed by the first slot's delivery_from, " - " and its
                                // delivery_to.
                                nextSlot = "Next time slot: $day" +
                                        slotDTO.slots[0].delivery_from +
                                        " - " +
                                        slotDTO.slots[0].delivery_to
                                break
                            }
                        }
                        requireView().findViewById<TextView>(R.id.txtNextTimeSlot)?.let {
                            // When no date had slots, hasNextSlot stays false and the label is
                            // cleared rather than showing the bare prefix.
                            it.text = if (!hasNextSlot) { "" } else {
                                nextSlot
                            }
                        }
                    } else {
                        requireView().findViewById<TextView>(R.id.txtNextTimeSlot)?.text = ""
                    }
                } else if (status == 401) {
                    // The server's message is preferred and the stored session-time-out string is
                    // used only when it is null. The cart calls below always show the stored
                    // string.
                    Functions.showToast(getBaseActivityInstance()!!, response.message ?: getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    // Sign-in is opened with "checkout" here, while the cart calls below pass
                    // "cart". The host activity is then finished.
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "checkout", false);
                    getBaseActivityInstance()!!.finish()
                } else {
                    // Once the activity is finishing, the error is dropped without a toast.
                    if (!getBaseActivityInstance()!!.isFinishing)
                        Functions.showToast(getBaseActivityInstance()!!, response.message ?: "Something went wrong, couldn't get the next available slot", MDToast.TYPE_ERROR)
                }
            }

            // A transport failure only closes progress and logs; the slot label keeps whatever
            // text it had.
            override fun onError(t: Throwable) {
                getBaseActivityInstance()!!.closeProgress()
                Log.e("[CART_FRAG_AVAIL_DATES]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    private fun setUpDealsDisclaimer() {
        // The span covers exactly the appended policy text and not its leading space. For example,
        // a 3-character disclaimer plus " " and a 7-character policy text gives length 11, so the
        // span runs from 4 to 11.
        val spannableStringBuilder = SpannableStringBuilder(getString(R.string.deals_disclaimer_1))
        spannableStringBuilder.append(" ${getString(R.string.privacy_policy)}")
        spannableStringBuilder.setSpan(object : ClickableSpan() {
            override fun onClick(view: View) {
                AccountWebViewActivity.launchActivity(getBaseActivityInstance()!!, 1)
            }
        }, spannableStringBuilder.length - getString(R.string.privacy_policy).length, spannableStringBuilder.length, 0)
        spannableStringBuilder.append(" ${getString(R.string.deals_disclaimer_2)}")

        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod, so this must
        // be set for the policy link to open.
        requireView().findViewById<TextView>(R.id.txtDealsDisclaimer).movementMethod = LinkMovementMethod.getInstance();
        requireView().findViewById<TextView>(R.id.txtDealsDisclaimer).setText(spannableStringBuilder, TextView.BufferType.SPANNABLE)
    }

    /**
     * Reached from getCartApi when the reply has no vendors or has a status that is neither 2xx
     * nor 401.
     */
    private fun pushEmptyCart() {
        CartEmptyViewActivity.launchActivity(getBaseActivityInstance()!!)
    }

    /**
     * Called on every resume after initViews. Each call sets new listeners on the same views,
     * replacing the ones from the last resume.
     */
    private fun actionListener() {
        requireView().findViewById<RadioButton>(R.id.rbtnShoppingList).setOnClickListener {
            // A blank or whitespace-only list name unchecks the button and stops before any
            // request is sent.
            if (requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtShoppingList).text.toString().trim().isEmpty()) {
                Functions.showToast(getBaseActivityInstance()!!, "Please enter shopping list name", MDToast.TYPE_INFO)
                requireView().findViewById<RadioButton>(R.id.rbtnShoppingList).isChecked = false
                return@setOnClickListener
            }
            getBaseActivityInstance()!!.showProgress()
            // The trimmed name is the same text that the checkout click later passes to
            // CheckOutActivity.
            val req: CheckWishlistCatReq = CheckWishlistCatReq(requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtShoppingList).text.toString().trim())
            RetroFitService.service.getCheckWishlistCategory(PrefUtils.getSESSION(getBaseActivityInstance()!!), req).enqueue(object : Callback<CheckWishlistCatResp> {
                override fun onResponse(call: Call<CheckWishlistCatResp>, response: Response<CheckWishlistCatResp>) {
                    getBaseActivityInstance()!!.closeProgress()
                    // Only a 200 reply with an empty results list gives the shopper feedback. Any
                    // other reply just closes progress and leaves the button checked.
                    if (response.code() == 200) {
                        if (response.body()!!.results.size == 0) {
                            Functions.showToast(getBaseActivityInstance()!!, "Your Cart is empty", MDToast.TYPE_INFO)
                        }
                    }
                }

                override fun onFailure(call: Call<CheckWishlistCatResp>, t: Throwable) {
                    getBaseActivityInstance()!!.closeProgress()
                    // A failed request unchecks the button, so a checked state only remains after
                    // the server answered.
                    requireView().findViewById<RadioButton>(R.id.rbtnShoppingList).isChecked = false
                    Functions.showToast(getBaseActivityInstance()!!, call.toString(), MDToast.TYPE_INFO)
                }
            })
        }
        requireView().findViewById<TextView>(R.id.txtCartItem).setOnClickListener {
            // Nothing is removed until the shopper confirms. The dialog's answer goes to
            // ClearCartDialogListener, which is given this fragment.
            Functions.showAlertDialogWithTwoOption(getBaseActivityInstance()!!, "Yes", "No", "Are you sure you want to remove all items from your cart?", ClearCartDialogListener(this@CartFragment))
        }
        requireView().findViewById<SimpleDraweeView>(R.id.imgAdmin).setOnClickListener {
            ProfileActivity.launchActivity(getBaseActivityInstance()!!)
        }

        requireView().findViewById<RelativeLayout>(R.id.rlCheckout).setOnClickListener {
            // Checkout is ignored while the cart list is empty, which is the case before the first
            // getCartApi success.
            if (resultsStoreList.isNotEmpty()) {
                // Guests and expired sessions are sent to sign-in with "checkout" instead of to
                // checkout.
                if (PrefUtils.isSessionValid(getBaseActivityInstance()!!) && PrefUtils.isRealUser(getBaseActivityInstance()!!)) {
                    appEventsLogger = AppEventsLogger.newLogger(getBaseActivityInstance()!!)
                    // The whole store list, serialized by Gson, becomes the event's content. The
                    // item count comes from PrefUtils, and cartTotal (the net total) is the event
                    // value.
                    val price: String = Gson().toJson(resultsStoreList)
                    logInitiatedCheckoutEvent(price, "", "product", PrefUtils.getCartItem(getBaseActivityInstance()!!), false, "ZAR", cartTotal)

                    SegmentAnalytics.initiatedCheckOut(getBaseActivityInstance()!!, cartTotal, couponName, couponDiscount)
                    // Checkout receives the net total, the trimmed shopping list name, the
                    // delivery type, the stored coupon and the two fee totals. All of these come
                    // from fields, not from the views.
                    CheckOutActivity.launchActivity(getBaseActivityInstance()!!, cartTotal, requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtShoppingList).text.toString().trim(), leaveAtMyDoorInstructions, couponName, couponDiscount, deliveryFeeTotal, serviceFeeTotal)
                } else {
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "checkout")
                }
            }

        }

        requireView().findViewById<TextView>(R.id.txtApply_Cart).setOnClickListener {
            applyCoupon()
        }

        requireView().findViewById<TextView>(R.id.txtServiceFeeMark).setOnClickListener {
            // Both fee dialogs read the cart cached by SharedPrefManager, not this fragment's
            // fields. Missing data gives an empty message or an empty fee map.
            val cartDTOLocal = SharedPrefManager.getCartData(getBaseActivityInstance()!!)
            ServiceFeeDialog(getBaseActivityInstance()!!, cartDTOLocal?.serviceFeeMessage ?: "")
        }
        requireView().findViewById<AppCompatImageView>(R.id.txtDeliveryFee_Info).setOnClickListener {
            val cartFeeBreakdownsLocal = SharedPrefManager.getCartFeeBreakdowns(getBaseActivityInstance()!!)
            val cartDTOLocal = SharedPrefManager.getCartData(getBaseActivityInstance()!!)
            DeliveryFeeDialog(getBaseActivityInstance()!!, cartFeeBreakdownsLocal?.deliveryFees ?: mutableMapOf(), cartDTOLocal?.feeMessage ?: "")
        }
    }

    private fun applyCoupon() {
        // The code is trimmed before both the blank check and the request, so "  ABC " is sent as
        // "ABC".
        if (requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart).text.toString().trim().isEmpty()) {
            Functions.showToast(getBaseActivityInstance()!!, "Enter Coupon Code", MDToast.TYPE_INFO)
            return
        }
        if (!getBaseActivityInstance()!!.isFinishing) getBaseActivityInstance()!!.showProgress()

        val req = CouponReq()
        req.couponCode = requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart).text.toString().trim()

        CartService.applyCartCouponServerless(getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!!), req, object: CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                getBaseActivityInstance()?.closeProgress()
                if (status in 200..299) {
                    if (view == null) return
                    // A success reply must carry details; the !! throws otherwise. The discount
                    // row is shown only for a positive discount.
                    if (response.details!!.couponDiscount > 0.0) {
                        requireView().findViewById<LinearLayout>(R.id.llDiscountView)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.llDiscountView)?.visibility = View.GONE
                    }

                    if (response.message != null) {
                        Functions.showToast(getBaseActivityInstance()!!, response.message, MDToast.TYPE_SUCCESS)
                    }
                    // These locals shadow the fields of the same names, which is why the
                    // assignments below use this@CartFragment.
                    val couponDiscount = response.details.couponDiscount
                    // The name is read back from the edit field, not from the reply, so it is
                    // whatever the shopper typed after trimming.
                    val couponName = requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart).text.toString().trim()

                    requireView().findViewById<TextView>(R.id.txtDiscount_Cart)?.text = "R ${Functions.formatNumber(couponDiscount)}"
                    SegmentAnalytics.appliedCoupon(getBaseActivityInstance()!!, couponDiscount, couponName)
                    // A code equal to freedelivery in any letter case, such as "FreeDelivery",
                    // still updates the shown discount but leaves the stored coupon name and
                    // discount used by checkout untouched.
                    if (!couponName.equals("freedelivery", true)) {
                        this@CartFragment.couponName = couponName
                        this@CartFragment.couponDiscount = couponDiscount
                    }
                    // The refresh recomputes totals and then overwrites the discount row and the
                    // coupon field with the server's values.
                    getCartApi()
                } else if (status == 401) {
                    Functions.showToast(getBaseActivityInstance()!!, getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "cart", false);
                    getBaseActivityInstance()!!.finish()
                } else {
                    if (!getBaseActivityInstance()!!.isFinishing)
                        Functions.showToast(getBaseActivityInstance()!!, response.message ?: "Something went wrong, couldn't apply your coupon", MDToast.TYPE_ERROR)
                }
            }

            // On failure the stored coupon fields and the shown discount keep their previous
            // values.
            override fun onError(t: Throwable) {
                getBaseActivityInstance()!!.closeProgress()
                Log.e("[CART_FRAG_SET_COUPON]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    /**
     * Runs on every resume, after both cart fetches have been started and before any of their
     * replies are handled. Their callbacks use the adapters installed here.
     */
    private fun initViews() {
        // The avatar is loaded only for a valid session of a real user; otherwise the view keeps
        // its current image.
        if (PrefUtils.isSessionValid(getBaseActivity()!!) && PrefUtils.isRealUser((getBaseActivity()!!))) {
            requireView().findViewById<SimpleDraweeView>(R.id.imgAdmin).setImageURI(PrefUtils.getCustomerData(getBaseActivityInstance()!!)?.imageURL)
        }
        // An empty stored address hides the label as INVISIBLE, so it still takes its space in the
        // layout.
        if (PrefUtils.getADDRESS(getBaseActivityInstance()!!) == "") {
            requireView().findViewById<TextView>(R.id.txtAddressName).visibility = View.INVISIBLE;
        } else {
            requireView().findViewById<TextView>(R.id.txtAddressName).visibility = View.VISIBLE;
            requireView().findViewById<TextView>(R.id.txtAddressName).setText(PrefUtils.getADDRESS(getBaseActivityInstance()!!));
        }

        setUpDealsDisclaimer()

        // The store strip first gets an adapter over storeList's current contents with a click
        // handler that does nothing. Each getStoreList_2 success then replaces that adapter.
        requireView().findViewById<RecyclerView>(R.id.rvStore_Cart).layoutManager = LinearLayoutManager(getBaseActivityInstance()!!, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rvStore_Cart).adapter = CartStoreListAdapter(getBaseActivityInstance()!!, storeList, object : CartStoreListAdapter.OnStoreClick {
            override fun onStoreClick(resultsStore: ResultsStore, position: Int){

            }
        })

        requireView().findViewById<RecyclerView>(R.id.rvCart).layoutManager = LinearLayoutManager(getBaseActivityInstance()!!)
        // getCartApi's callback casts this adapter to CartAdapter and feeds it new lists through
        // setDataList, so it must be installed before that callback runs.
        requireView().findViewById<RecyclerView>(R.id.rvCart).adapter = CartAdapter(getBaseActivityInstance()!!, resultsStoreList, object : CartAdapter.OnAddToCart {
            override fun onAddToCart(productID: Int, qty: Int, storeID: Int, adapterPosition: Int, text: String, productName: String) {
                // The substitution lookup needs the cached cart. Without it the note is still set
                // up further down, but nothing here changes it.
                if (SharedPrefManager.getCartData(getBaseActivityInstance()!!) != null) {
                    // Reassigning the field does not change the list the CartAdapter already
                    // holds. The cached vendors are only used for the lookup below.
                    resultsStoreList = SharedPrefManager.getCartData(getBaseActivityInstance()!!)?.vendors?.toMutableList() ?: mutableListOf()
                    for (loop in resultsStoreList.indices) {
                        if (resultsStoreList[loop].storeID == storeID) {
                            productCartList.addAll(resultsStoreList[loop].products)
                        }
                    }
                    // Every entry with the tapped productID is handled, and a later match
                    // overwrites an earlier one. Options are matched against string resources, so
                    // the stored option text must equal the resource text exactly.
                    for (i in productCartList.indices) {
                        if (productCartList[i].productID == productID) {
                            if (productCartList[i].substitutionOption == resources.getString(R.string.let_the_shopper_choose)) {
                                removeCartReq.product_note = text
                                removeCartReq.substitute_option = resources.getString(R.string.let_the_shopper_choose)
                                removeCartReq.substitute_productID = 0
                                removeCartReq.substitute_productQty = 0
                            } else if (productCartList[i].substitutionOption == resources.getString(R.string.i_ll_choose_a_substitute_now)) {
                                removeCartReq.product_note = text
                                removeCartReq.substitute_option = resources.getString(R.string.i_ll_choose_a_substitute_now)
                                // This option expects both substitute fields to be present; !!
                                // throws if either is null.
                                removeCartReq.substitute_productID = productCartList[i].substituteProductID!!
                                removeCartReq.substitute_productQty = productCartList[i].substituteQuantity!!
                            } else if (productCartList[i].substitutionOption == resources.getString(R.string.i_don_t_want_a_substitute)) {
                                removeCartReq.product_note = text
                                removeCartReq.substitute_option = resources.getString(R.string.i_don_t_want_a_substitute)
                                removeCartReq.substitute_productID = 0
                                removeCartReq.substitute_productQty = 0
                            } else if (productCartList[i].substitutionOption == resources.getString(R.string.choose_substitute_for_me)) {
                                removeCartReq.product_note = text
                                removeCartReq.substitute_option = resources.getString(R.string.choose_substitute_for_me)
                                removeCartReq.substitute_productID = 0
                                removeCartReq.substitute_productQty = 0
                            } else {
                                if (text != "") {
                                    removeCartReq.product_note = text
                                    removeCartReq.substitute_option = ""
                                    removeCartReq.substitute_productID = 0
                                    removeCartReq.substitute_productQty = 0
                                } else {
                                    removeCartReq.product_note = text
                                    removeCartReq.substitute_option = ""
                                    removeCartReq.substitute_productID = 0
                                    removeCartReq.substitute_productQty = 0
                                }
                            }
                        }
                    }
                }
                // The add request is sent whether or not a cached cart existed and carries the
                // note prepared above; the substitution fields stay in removeCartReq.
                addToCartApi(productID, storeID, adapterPosition, qty)
            }

            // Removal sends only the product ID in the request.
            override fun onRemoveCart(productID: Int, quantity: Int, storeID: Int, adapterPosition: Int) {
                removeFromCartApi(productID, quantity, storeID)
            }
        })

        // A stored referral code is put into the coupon field and applied automatically, but only
        // for a valid session of a real user.
        val referralCode = PrefUtils.getReferralCode(getBaseActivityInstance()!!)
        if (referralCode.isNotBlank() && PrefUtils.isSessionValid(getBaseActivity()!!) && PrefUtils.isRealUser((getBaseActivity()!!))) {
            requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart)?.setText(PrefUtils.getReferralCode(getBaseActivityInstance()!!))
            // Because initViews runs on each resume, the referral code is applied again each time
            // the screen comes back.
            applyCoupon()
        }
    }

    /**
     * appEventsLogger must already be set; the checkout click creates it right before calling
     * this, and any other caller would hit the !! below.
     */
    fun logInitiatedCheckoutEvent(
        contentData: String, contentId: String,
        contentType: String, numItems: Int,
        paymentInfoAvailable: Boolean, currency: String,
        totalPrice: Double
    ) {
        val parameters = Bundle()
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT, contentData)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, contentId)
        parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, contentType)
        parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, numItems)
        // The boolean becomes 1 or 0 because the parameter is stored as an int.
        parameters.putInt(
            AppEventsConstants.EVENT_PARAM_PAYMENT_INFO_AVAILABLE,
            if (paymentInfoAvailable) 1 else 0
        )
        parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency)
        // totalPrice is passed as the event's value, apart from the parameter bundle.
        appEventsLogger!!.logEvent(AppEventsConstants.EVENT_NAME_INITIATED_CHECKOUT, totalPrice, parameters)
    }

    fun getCartApi() {
        // Progress is shown only while the activity is not finishing. The reply closes it in every
        // branch, including onError.
        if (!getBaseActivityInstance()!!.isFinishing) getBaseActivityInstance()!!.showProgress()

        CartService.getCartServerless(getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!!), object: CartService.OnGetCart {
            @SuppressLint("NotifyDataSetChanged")
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                getBaseActivityInstance()!!.closeProgress()
                if (status in 200..299) {
                    if (view == null) return
                    // A success reply must carry details; the !! throws otherwise. A zero delivery
                    // fee hides the info icon that opens the fee breakdown dialog.
                    if (it.details!!.deliveryFee == 0.0) {
                        requireView().findViewById<AppCompatImageView>(R.id.txtDeliveryFee_Info)?.visibility = View.GONE
                    } else {
                        requireView().findViewById<AppCompatImageView>(R.id.txtDeliveryFee_Info)?.visibility = View.VISIBLE
                    }
                    leaveAtMyDoorInstructions = it.details.deliveryType
                    feeMessage = it.details.feeMessage
                    // The fees and net total are parsed back from formatted text with any comma
                    // turned into a dot. For example, a formatted "35,50" becomes 35.5.
                    deliveryFeeTotal = Functions.formatNumber(it.details.deliveryFee).replace(",", ".").toDouble()
                    serviceFeeTotal = Functions.formatNumber(it.details.serviceFee).replace(",", ".").toDouble()
                    cartTotal = Functions.formatNumber(it.details.netTotal).replace(",", ".").toDouble()
                    // The subtotal label shows the server's cartTotal, while the cartTotal field
                    // above holds netTotal.
                    requireView().findViewById<TextView>(R.id.txtSubtotal_Cart)?.text = "R ${Functions.formatNumber(it.details.cartTotal)}"
                    requireView().findViewById<TextView>(R.id.txtCartTotal_Cart)?.text = "R ${Functions.formatNumber(it.details.netTotal)}"
                    requireView().findViewById<TextView>(R.id.txtDeliveryFee_Cart)?.text = "R ${Functions.formatNumber(it.details.deliveryFee)}"
                    // A service fee of exactly 0.0 shows "Free" instead of an amount.
                    requireView().findViewById<TextView>(R.id.txtServiceFee_Cart)?.text = if (it.details.serviceFee == 0.0) { "Free" } else { "R ${Functions.formatNumber(it.details.serviceFee)}" }
                    // A deals-saving row and its divider are shown only for non-zero savings and
                    // hidden otherwise.
                    if (it.details.dealSavings != 0) {
                        requireView().findViewById<TextView>(R.id.txtSavedWithDealsAmount)?.text = "R ${Functions.formatNumber(it.details.dealSavings)}"
                        requireView().findViewById<View>(R.id.hrSavedWithDeals)?.visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.llSavedWithDeals)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<View>(R.id.hrSavedWithDeals)?.visibility = View.GONE
                        requireView().findViewById<LinearLayout>(R.id.llSavedWithDeals)?.visibility = View.GONE
                    }

                    // A zero discount hides the row. The discount label keeps its old text because
                    // it is only rewritten when the row is shown.
                    if (it.details.couponDiscount != 0.0) {
                        requireView().findViewById<LinearLayout>(R.id.llDiscountView)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtDiscount_Cart)?.text = "R ${Functions.formatNumber(it.details.couponDiscount)}"
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.llDiscountView)?.visibility = View.GONE
                    }

                    // The coupon field mirrors the server: a null or empty code clears it, so a
                    // typed but unapplied code is lost on each refresh.
                    if (it.details.couponCode != null && it.details.couponCode != "") {
                        requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart)?.setText(it.details.couponCode)
                    } else {
                        requireView().findViewById<TfEditText>(R.id.edtCoupan_Cart)?.setText("")
                    }

                    // A non-empty vendor list shows the totals card, the shopping list card, the
                    // checkout bar and the header views. These are shown but never hidden again
                    // here.
                    if (!it.details.vendors.isEmpty()) {
                        requireView().findViewById<CardView>(R.id.cardViewCartTotal)?.visibility = View.VISIBLE
                        requireView().findViewById<CardView>(R.id.cardViewShoppingListSave)?.visibility = View.VISIBLE
                        requireView().findViewById<RelativeLayout>(R.id.rlCheckout)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtYourCart)?.visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.txtCartItem)?.visibility = View.VISIBLE
                        requireView().findViewById<View>(R.id.view_cart3)?.visibility = View.VISIBLE

                        resultsStoreList = mutableListOf<ResultsStore>()
                        resultsStoreList = it.details.vendors.toMutableList()
                        forDialogList = it.details.vendors.toMutableList()
                        // Drops entries with storeID 0, the ID that getStoreList_2 gives its "All"
                        // entry, before handing the list to the adapter.
                        resultsStoreList.removeAll { store -> store.storeID == 0 }
                        (requireView().findViewById<RecyclerView>(R.id.rvCart).adapter as CartAdapter).setDataList(resultsStoreList)

                        SegmentAnalytics.trackViewedCart(getBaseActivityInstance()!!);
                    } else {
                        // An empty vendor list leaves the shown totals as they are and opens the
                        // empty-cart screen.
                        pushEmptyCart()
                    }
                } else if (status == 401) {
                    Functions.showToast(getBaseActivityInstance()!!, getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "cart", false);
                    getBaseActivityInstance()!!.finish()
                } else {
                    // Any status other than 2xx or 401 is also treated as an empty cart.
                    pushEmptyCart()
                }
            }

            // A transport failure only closes progress; every label and list keeps its previous
            // value.
            override fun onError() {
                getBaseActivityInstance()!!.closeProgress()
            }

        })
    }

    /**
     * Uses the same cart endpoint as getCartApi but only rebuilds the store strip.
     */
    private fun getStoreList_2() {
        if (!getBaseActivityInstance()!!.isFinishing) getBaseActivityInstance()!!.showProgress()
        CartService.getCartServerless(getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!!), object: CartService.OnGetCart {
            @SuppressLint("NotifyDataSetChanged")
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                getBaseActivityInstance()!!.closeProgress()
                // Statuses other than 2xx and 401 close progress and leave the strip as it is
                // without any message.
                if (status in 200..299) {
                    if (view == null) return
                    // A null details object or an empty vendor list leaves the strip unchanged.
                    if (it.details != null && !it.details.vendors.isEmpty()) {
                        if (!it.details.vendors.isEmpty()) {
                            this@CartFragment.storeList = mutableListOf<ResultsStore>()
                            // The cast needs the parsed vendors list to be mutable at runtime,
                            // because add below inserts into that same list.
                            this@CartFragment.storeList = it.details.vendors as MutableList<ResultsStore>
                            val data = ResultsStore()
                            data.storeID = 0
                            data.name = "All"
                            // The "All" entry is always first, with storeID 0.
                            this@CartFragment.storeList.add(0, data)

                            // A fresh adapter is built on each success, with
                            // CartStoreClickListener given this fragment in place of the no-op
                            // handler from initViews.
                            requireView().findViewById<RecyclerView>(R.id.rvStore_Cart).adapter = CartStoreListAdapter(getBaseActivityInstance()!!, storeList, CartStoreClickListener(this@CartFragment))
                        }
                    }
                } else if (status == 401) {
                    Functions.showToast(getBaseActivityInstance()!!, getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "cart", false);
                    getBaseActivityInstance()!!.finish()
                }
            }

            override fun onError() {
                getBaseActivityInstance()!!.closeProgress()
            }

        })
    }

    private fun removeFromCartApi(productID: Int, qty: Int, storeID: Int) {
        if (!getBaseActivityInstance()!!.isFinishing) getBaseActivityInstance()!!.showProgress()
        // Only the product ID is sent, as text. The server decides what removing means for that
        // line.
        CartService.removeFromCartServerless(getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!!), productID.toString(), object : CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                getBaseActivityInstance()!!.closeProgress()
                if (status in 200..299) {
                    // Both refreshes start one after the other, and each one opens and closes the
                    // shared progress indicator itself.
                    getCartApi()
                    getStoreList_2()
                } else if (status == 401) {
                    Functions.showToast(getBaseActivityInstance()!!, getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "cart", false);
                    getBaseActivityInstance()!!.finish()
                } else {
                    if (!getBaseActivityInstance()!!.isFinishing)
                        Functions.showToast(getBaseActivityInstance()!!, response.message ?: "Something went wrong, couldn't remove the item from your cart", MDToast.TYPE_ERROR)
                }
            }

            override fun onError(t: Throwable) {
                getBaseActivityInstance()!!.closeProgress()
                Log.e("[CART_FRAG_-_CART]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    private fun addToCartApi(productID: Int, storeID: Int, adapterPosition: Int, quantity: Int) {
        if (!getBaseActivityInstance()!!.isFinishing) getBaseActivityInstance()!!.showProgress()
        // The product ID goes in the request path; the body carries quantity, storeID and the
        // line's note prepared in removeCartReq.
        val addToCartReq = AddToCartReqServerless()
        addToCartReq.quantity = quantity
        addToCartReq.storeID = storeID
        addToCartReq.productNote = removeCartReq.product_note

        // The add-to-cart event is logged before the request is sent, with the request serialized
        // as content and a value of 0.0. It is logged even if the add later fails.
        getBaseActivityInstance()!!.logAddToCartEvent(Gson().toJson(addToCartReq), "", "add_to_cart_product", "ZAR", 0.0)
        CartService.addToCartServerless(getBaseActivityInstance()!!, PrefUtils.getSESSION(getBaseActivityInstance()!!), productID.toString(), addToCartReq, object: CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                getBaseActivityInstance()!!.closeProgress()
                if (status in 200..299) {
                    // Success refreshes only the cart list and totals; the store strip is not
                    // rebuilt after an add.
                    getCartApi()
                } else if (status == 401) {
                    Functions.showToast(getBaseActivityInstance()!!, getBaseActivityInstance()!!.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(getBaseActivityInstance()!!, false)
                    SharedPrefManager.setCartData(getBaseActivityInstance()!!, null)
                    PrefUtils.setADDRESS(getBaseActivityInstance()!!, "");
                    SignInActivity.launchActivity(getBaseActivityInstance()!!, "cart", false);
                    getBaseActivityInstance()!!.finish()
                } else {
                    if (!getBaseActivityInstance()!!.isFinishing)
                        Functions.showToast(getBaseActivityInstance()!!, response.message ?: "Something went wrong, couldn't add the item to your cart", MDToast.TYPE_ERROR)
                }
            }

            override fun onError(t: Throwable) {
                getBaseActivityInstance()!!.closeProgress()
                Log.e("[CART_FRAG_+_CART]", t.message ?: "")
                t.printStackTrace()
            }

        })
    }

    /**
     * Order matters: the two fetches are started first, then initViews installs the adapters their
     * callbacks use, then actionListener sets the click handlers. Everything runs again on every
     * resume.
     */
    override fun onResume() {
        super.onResume()
        getStoreList_2()
        getCartApi()
        initViews()
        actionListener()
    }

    companion object {

        fun getInstance(
            baseActivityInstance: BaseActivity
        ): DealsFragment {
            return DealsFragment(baseActivityInstance)
        }

        /**
         * Builds the fragment with the given activity through the activity constructor.
         */
        @JvmStatic
        fun newInstance(
            baseActivityInstance: BaseActivity
        ) =
            CartFragment(baseActivityInstance)
    }
}
