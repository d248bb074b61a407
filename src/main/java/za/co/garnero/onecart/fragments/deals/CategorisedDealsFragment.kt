/*
 * Shows one vendor's deals grouped by category. onViewCreated builds the request from the
 * DealVendor and category ID that getInstance stored in the arguments, then calls
 * ProductService.getCategorisedDeals. The response fills DealCategoriesAdapter, and
 * setCartAndWishlistData then lays the stored cart quantities for the vendor's store and the saved
 * wishlist IDs over those items; onResume repeats that step. The adapter reports taps through the
 * ClickListener overrides, which route to the cart and wishlist calls. A successful cart change
 * runs the adapter's callback on the UI thread and then refreshes the cart through getCart, and an
 * HTTP 401 status signs the user out.
 */
package za.co.garnero.onecart.fragments.deals

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Response
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.deals.DealCategoriesAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MyEditTextWithCloseBtn
import za.co.garnero.onecart.custom.ShoppingListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.fragments.BaseFragment
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.deals.CategorisedDealsReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.RecursiveCategory
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.deals.DealProduct
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.CheckOutActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Implements both listener interfaces, so the same instance receives the deals response and the
 * adapter's tap events.
 */
class CategorisedDealsFragment : BaseFragment, ProductService.CategorisedDealsListener,
    DealCategoriesAdapter.ClickListener {

    /**
     * Stays null until onViewCreated creates it, so the safe calls make setCartAndWishlistData do
     * nothing before then.
     */
    private var categoryAdapter: DealCategoriesAdapter? = null

    /**
     * The fragment is not yet attached while it is being constructed, so activity returns null and
     * baseActivity starts as null on this path.
     */
    constructor() : super() {
        baseActivity = activity as BaseActivity?
    }

    /**
     * The constructor getInstance uses; it keeps the given activity as baseActivity for all later
     * calls.
     */
    constructor(baseActivity: BaseActivity) : super() {
        this.baseActivity = baseActivity
    }

    companion object {

        /**
         * Argument keys: the vendor is stored as a Serializable DealVendor, and the category ID is
         * an Int where 0 means the top-level category list.
         */
        const val DEAL_VENDOR_KEY = "VENDOR_OBJECT"
        const val CATEGORY_ID_KEY = "CATEGORY_ID"

        /**
         * categoryID defaults to 0, which onViewCreated treats as the top-level page with "see
         * all" shown. A non-zero value opens a page for that one category. DealVendor must be
         * Serializable for putSerializable.
         */
        fun getInstance(
            baseActivity: BaseActivity,
            dealVendor: DealVendor,
            categoryID: Int = 0
        ) : CategorisedDealsFragment {
            val fragment = CategorisedDealsFragment(baseActivity)
            val bundle = Bundle()
            bundle.putSerializable(DEAL_VENDOR_KEY, dealVendor)
            bundle.putInt(CATEGORY_ID_KEY, categoryID)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Re-applies cart and wishlist state each time the fragment returns to the foreground, so
     * items reflect what is stored at that moment.
     */
    override fun onResume() {
        super.onResume()
        setCartAndWishlistData()
    }

    /**
     * Finds the stored cart store whose storeID equals the vendor's storeID and passes its
     * products with the wishlist IDs to the adapter. For example, with cart stores 5 and 9, a
     * vendor with storeID 9 gets store 9's products, while storeID 7 gets an empty list. Either
     * way the adapter still receives the wishlist.
     */
    fun setCartAndWishlistData() {
        val cartData = SharedPrefManager.getCartData(baseActivity!!)
        // A missing cart is treated as a cart with no stores.
        val cartStores = cartData?.vendors ?: mutableListOf()
        val curWishList = SharedPrefManager.getWishListId(baseActivity!!)
        val shopsHaveMadeCart = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        // If several stores share the vendor's storeID, the adapter is called once per match, and
        // the last call wins.
        var hasMadeCart = false

        cartStores.forEach { store ->
            val storeID = store.storeID
            if (shopsHaveMadeCart != null && storeID == shopsHaveMadeCart.storeID) {
                hasMadeCart = true
                categoryAdapter?.setCartAndWishlistData(store.products, curWishList)
            }
        }

        // Covers a missing cart, a missing vendor and a vendor with nothing in the cart.
        if (!hasMadeCart) {
            categoryAdapter?.setCartAndWishlistData(emptyList(), curWishList)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_deals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        val txtDeals = view.findViewById<TfTextView>(R.id.txtDeals)
        // A string template turns a null vendor into the literal text "null" in the title.
        txtDeals.text = "${dealVendor?.storeName} Deals"

        view.findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            baseActivity!!.onBackPressed()
        }

        // The keyboard is hidden for every editor action. Search runs only for the search action
        // or IME_NULL, and only when the event is null (soft keyboard) or a key-down, so a
        // hardware Enter press and release opens the search once. Returning true consumes every
        // action.
        view.findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch)
            .setOnEditorActionListener { v, actionId, event ->
                Functions.hideKeyPad(baseActivity!!, v)
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        val edtSearch = requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch)
                        val searchText = edtSearch.text.toString().trim()

                        // Empty or whitespace-only text is ignored and left in the field; a real
                        // query opens DealsSearchFragment and clears the field.
                        if (searchText.isNotEmpty()) {
                            baseActivity!!.addFragmentBackstack(DealsSearchFragment.getInstance(baseActivity!!, dealVendor!!, searchText))
                            edtSearch.setText("")
                        }
                    }
                }
                true
            }

        // The adapter is created here, after the view exists, so earlier setCartAndWishlistData
        // calls cannot reach it.
        categoryAdapter = DealCategoriesAdapter(baseActivity!!)
        categoryAdapter?.setClickListener(this)

        view.findViewById<RecyclerView>(R.id.rvDeals)
            .adapter = categoryAdapter


        // Without a vendor, both vendorID and mallID fall back to 0 in the request.
        val vendorId: Int = dealVendor?.let {
            it.vendorID
        } ?: 0



        val req = CategorisedDealsReq()
        req.mallID = dealVendor?.mallID ?: 0
        req.vendorID = vendorId
        // Bundle.getInt returns 0 when the key is absent, so null arises only when the arguments
        // themselves are null.
        req.categoryID = arguments?.getInt(CATEGORY_ID_KEY) ?: 0

        // A non-zero category marks a nested page, so "see all" is hidden there; this matches
        // onSeeAllClicked, which only navigates from the top-level page.
        if (req.categoryID != 0)
            categoryAdapter?.setSeeAllVisible(false)

        // Each branch of onGetCategorisedDeals and onError closes this progress indicator.
        baseActivity!!.showProgress()
        ProductService.getCategorisedDeals(req, this)
    }

    /**
     * Data is accepted only when the HTTP call succeeded, the body is present, its status string
     * is "200" and details is non-null. setCartAndWishlistData runs after setCategoryData so the
     * quantities land on the freshly loaded items.
     */
    override fun onGetCategorisedDeals(
        call: Call<BaseResponse<RecursiveCategory>>,
        response: Response<BaseResponse<RecursiveCategory>>
    ) {
        val resp: BaseResponse<RecursiveCategory>? = response.body()

        if (response.isSuccessful && resp != null) {
            if (resp.status == "200" && resp.details != null) {
                baseActivity!!.runOnUiThread {
                    categoryAdapter?.setCategoryData(resp.details)
                    setCartAndWishlistData()
                    baseActivity!!.closeProgress()
                }
            } else {
                baseActivity!!.closeProgress()
                Functions.showToast(baseActivity!!, resp.message, MDToast.TYPE_ERROR)
            }
        } else {
            // For an HTTP error the code goes into the toast and the log. errorBody().string()
            // consumes the body, so it can be read only once.
            baseActivity!!.closeProgress()
            Functions.showToast(
                baseActivity!!,
                "Failed to get this vendor's deals, something went wrong on our side, ${response.code()}",
                MDToast.TYPE_ERROR, MDToast.LENGTH_LONG
            )

            Log.e(
                "[CATEGORISED_DEALS]",
                "Failed to get data from /getCategorisedDeals, status: ${response.code()}, reason: ${response.errorBody()?.string()}")
        }
    }

    /**
     * Transport failures, where no response arrived, show a dialog instead of a toast.
     */
    override fun onError(call: Call<BaseResponse<RecursiveCategory>>, t: Throwable) {
        baseActivity!!.closeProgress()
        CheckOutActivity.apiCallErrorDialog("Failed to get this vendor's deals, please check your internet connection.", baseActivity!!, this.baseActivity!!).show()
        Log.e("[CATEGORISED_DEALS]",
            "Failed to get this vendor's deals, reason: ${t.message}")
    }

    override fun onSeeAllClicked(category: RecursiveCategory) {

        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        // Check if it's a category seen from the categorised deals page, or a nested category
        val categoryID: Int? = arguments?.getInt(CATEGORY_ID_KEY)
        // The top-level page (category 0, or no arguments) opens a new instance of this fragment
        // for the tapped category. Nested pages do not navigate.
        if (categoryID == null || categoryID == 0) {
            // Category seen is from the category page, start the subcategory page
            if (dealVendor != null) {
                baseActivityInstance!!.addFragmentBackstack(getInstance(baseActivityInstance!!, dealVendor, category.categoryID))
            }
        }

        val segmentProperties = JSONObject()

        if (PrefUtils.isSessionValid(baseActivity!!) && PrefUtils.isRealUser(baseActivity!!)) {
            segmentProperties.put("Name", "${PrefUtils.getCustomerData(baseActivity!!)?.fname ?: ""} ${PrefUtils.getCustomerData(baseActivity!!)?.sname ?: ""}")
        } else
            segmentProperties.put("Name", "")
    }

    override fun onClickProduct(dealProduct: DealProduct) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        // Requires the vendor in the arguments; the product page gets the vendor's vendorID and
        // storeID alongside the product ID.
        ProductPageActivity.launchActivity(baseActivity!!, dealProduct.productID, dealVendor!!.vendorID, dealVendor.storeID)
    }

    override fun onAddToWishlist(dealProduct: DealProduct) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        // The vendor is needed only for its storeID, which the shopping list dialog receives.
        addToWishlist(dealProduct, dealVendor!!)
    }

    override fun onRemoveFromWishlist(dealProduct: DealProduct) {
        // Removal uses the product's own vendorID rather than the vendor from the arguments.
        removeFromWishlist(dealProduct)
    }

    /**
     * qty is the new quantity passed by the adapter. The callback runs only after the server
     * accepts the change.
     */
    override fun onIncrementQuantity(
        dealProduct: DealProduct,
        qty: Int,
        incrementQuantityForProductCallBack: () -> Unit
    ) {

        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        addToCart(dealProduct, qty, dealVendor!!, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(
        dealProduct: DealProduct,
        qty: Int,
        decrementQuantityForProduct: () -> Unit
    ) {

        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY)?.let {
            it as? DealVendor
        }

        // A quantity of 0 or less removes the item; otherwise the lower quantity is sent through
        // addToCart. For example, 3 to 2 sends quantity 2, and 1 to 0 calls removeFromCart.
        if (qty <= 0)
            removeFromCart(dealProduct, dealVendor!!, decrementQuantityForProduct)
        else
            addToCart(dealProduct, qty, dealVendor!!, decrementQuantityForProduct)
    }

    /**
     * The request carries qty exactly as passed in, the same field for increments and decrements,
     * for the vendor's storeID and the product ID.
     */
    private fun addToCart(
        dealProduct: DealProduct,
        qty: Int,
        dealVendor: DealVendor,
        incrementQuantityForProduct: () -> Unit
    ) {
        val context = baseActivity!!
        // The progress indicator is not shown on a finishing activity.
        if (!context.isFinishing) {
            context.showProgress()
        }
        val modifyCart = AddToCartReqServerless()
        modifyCart.quantity = qty
        modifyCart.storeID = dealVendor.storeID

        // Only a quantity of 1 or less is tracked as "added", so 0 to 1 is recorded but 1 to 2 is
        // not.
        if (qty <= 1) {
            SegmentAnalytics.trackProductAddedToCart(
                baseActivity!!,
                dealProduct.productID.toString(),
                dealProduct.name,
                dealProduct.imageURL,
                dealProduct.price,
                dealVendor.storeID
            )
        }

        CartService.addToCartServerless(
            context,
            PrefUtils.getSESSION(baseActivityInstance!!),
            dealProduct.productID.toString(),
            modifyCart,
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    context.closeProgress()
                    // On a 2xx status the adapter callback runs on the main thread, then getCart
                    // refreshes the cart from the server.
                    if (status in 200..299) {
                        context.runOnUiThread {
                            incrementQuantityForProduct()
                        }
                        getCart()
                    } else if (status == 401) {
                        Functions.showToast(
                            baseActivity!!, baseActivity!!.resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(context, "dashboard", false)
                        baseActivity!!.finish()
                    } else {
                        if (!baseActivity!!.isFinishing) {
                            // The "+" binds tighter than "?:", so the whole two-part fallback text
                            // is used when the server message is null.
                            Functions.showToast(
                                baseActivity!!, response.message ?: "Something went wrong, " +
                                        "couldn't add the item to your cart", MDToast.TYPE_ERROR
                            )
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    context.closeProgress()
                    // The adapter callback never ran, so the items are re-synced from the stored
                    // cart.
                    setCartAndWishlistData()
                    Log.e("[CAT_DEALS_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    private fun removeFromCart(
        dealProduct: DealProduct,
        dealVendor: DealVendor,
        decrementQuantityForProduct: () -> Unit
    ) {

        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        // The removal is tracked before the request is sent, whatever its outcome.
        SegmentAnalytics.trackProductRemovedFromCart(
            context,
            dealProduct.productID.toString(),
            dealProduct.name,
            dealProduct.imageURL,
            dealProduct.price,
            dealVendor.storeID
        )
        CartService.removeFromCartServerless(
            context,
            PrefUtils.getSESSION(baseActivityInstance!!),
            dealProduct.productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(
                    response: BaseResponseServerless<ModifyCartResponse>,
                    status: Int
                ) {
                    context.closeProgress()
                    // Same status handling as addToCart: 2xx runs the callback and refreshes the
                    // cart, 401 signs out, and other statuses show a toast.
                    if (status in 200..299) {
                        context.runOnUiThread {
                            decrementQuantityForProduct()
                        }
                        getCart()
                    } else if (status == 401) {
                        Functions.showToast(
                            baseActivity!!, baseActivity!!.resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(baseActivity!!, false)
                        SharedPrefManager.setCartData(baseActivity!!, null)
                        PrefUtils.setADDRESS(baseActivity!!, "")
                        SignInActivity.launchActivity(context, "dashboard", false)
                        baseActivity!!.finish()
                    } else {
                        if (!baseActivity!!.isFinishing) {
                            Functions.showToast(
                                baseActivity!!, response.message ?: "Something went wrong, " +
                                        "couldn't remove the item from your cart", MDToast.TYPE_ERROR
                            )
                        }
                    }
                }

                override fun onError(t: Throwable) {
                    context.closeProgress()
                    // Restores the displayed quantities from the stored cart after a failed
                    // removal.
                    setCartAndWishlistData()
                    Log.e("[CAT_DEALS_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Progress is shown before the shopping list dialog is created, and both dialog callbacks
     * close it. The local wishlist is updated only through the dialog's success callback.
     */
    private fun addToWishlist(dealProduct: DealProduct, dealVendor: DealVendor) {
        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }


        ShoppingListDialog(baseActivity!!, dealProduct.productID.toString(), dealVendor.storeID,
            object : ShoppingListDialog.OnAddWishItemClick {
                override fun onaddwishItemClick(pos: Int) {
                    context.closeProgress()
                    val curWishList = SharedPrefManager.getWishListId(baseActivity!!)?.toMutableList()
                    var productFoundInWishList = false

                    // With no stored wishlist, a new list holding just this product ID is saved.
                    if (curWishList == null) {
                        val newProduct = WishlistOnlyProductIDResponse()
                        newProduct.productID = dealProduct.productID

                        SharedPrefManager.setWishListId(baseActivity!!, mutableListOf<WishlistOnlyProductIDResponse>(newProduct))
                    } else {
                        // The scan sets a flag instead of stopping early; the flag keeps the
                        // product ID from being added twice.
                        val curWishListIter = curWishList.iterator()
                        while (curWishListIter.hasNext()) {
                            val product = curWishListIter.next()
                            if (product.productID == dealProduct.productID) {
                                productFoundInWishList = true
                            }
                        }

                        if (!productFoundInWishList) {
                            val newProduct = WishlistOnlyProductIDResponse()
                            newProduct.productID = dealProduct.productID
                            curWishList.add(newProduct)
                        }

                        SharedPrefManager.setWishListId(baseActivity!!, curWishList)
                    }
                }

                // Re-syncs the adapter so the item's wishlist state matches the stored IDs.
                override fun onError() {
                    context.closeProgress()
                    setCartAndWishlistData()
                }
            })

    }

    private fun removeFromWishlist(dealProduct: DealProduct) {

        val context = baseActivity!!
        if (!context.isFinishing) {
            context.showProgress()
        }

        // The request pairs the product ID as a string with the product's own vendorID.
        val pdctDetailReq = ProductDetailReq(dealProduct.productID.toString(), dealProduct.vendorID)



        ProductService.removeWishlist(
            PrefUtils.getSESSION(baseActivity!!),
            pdctDetailReq,
            object : ProductService.OnRemoveWishlistProductList {
                override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                    context.closeProgress()
                    // Only a body status of "200" changes local state. Every stored entry with
                    // this product ID is removed, and the list is saved again.
                    if (it.status == "200") {

                        val curWishList =
                            SharedPrefManager.getWishListId(baseActivity!!)?.toMutableList()
                        if (curWishList != null) {
                            val curWishListIter = curWishList.iterator()
                            while (curWishListIter.hasNext()) {
                                val product = curWishListIter.next()
                                if (product.productID == dealProduct.productID) {
                                    curWishListIter.remove()
                                }
                            }
                        }

                        // When no list was stored, curWishList is null and null is what gets
                        // saved.
                        SharedPrefManager.setWishListId(baseActivity!!, curWishList)
                    } else {
                        Log.e(
                            "[REMOVE_FROM_WISHLIST]",
                            "Failed to remove from wishlist with status code: ${it.status}"
                        )
                        // On any other status the adapter is re-synced from the stored IDs, which
                        // were left untouched.
                        setCartAndWishlistData()
                    }
                }

                override fun onError() {
                    context.closeProgress()
                    setCartAndWishlistData()
                }
            })
    }

    /**
     * Called after each successful cart change. A 2xx status calls realizeChangeListeners on the
     * activity, and 401 runs the same sign-out steps as the cart calls.
     */
    fun getCart() {

        val context = baseActivity!!
        CartService.getCartServerless(context, PrefUtils.getSESSION(context),
            object : CartService.OnGetCart {
                override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                    if (status in 200..299) {
                        baseActivity!!.realizeChangeListeners()
                    } else if (status == 401) {
                        Functions.showToast(
                            context,
                            context.resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(context, false)
                        SharedPrefManager.setCartData(context, null)
                        PrefUtils.setADDRESS(context, "")
                        SignInActivity.launchActivity(context, "dashboard", false)
                        context.finish()
                    }
                }

                // Network failures while refreshing the cart are ignored, as are statuses other
                // than 2xx and 401.
                override fun onError() {}
            })
    }
}
