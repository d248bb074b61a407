/*
 * Shows deal search results for one store vendor, taken from the fragment arguments that
 * getInstance fills, and lets the user change cart quantities and the wishlist from each result
 * row. A search runs once the view is built and again on each non-blank keyboard search;
 * ProductService answers through onGetSearch or onError, and the rows go to the DealSearchAdapter.
 * The adapter's click callbacks lead to the cart and wishlist requests below. A successful cart
 * change calls getCart, which on success calls realizeChangeListeners on the activity. The stored
 * cart and wishlist are re-applied to the adapter on resume, after each search and after failed
 * requests.
 */
package za.co.garnero.onecart.fragments.deals

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.deals.DealSearchAdapter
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
import za.co.garnero.onecart.model.reqPojo.GetSearchAPI
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.responseModels.deals.DealVendor
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.CheckOutActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Every method reads the vendor again from the arguments bundle on each call, so nothing here
 * caches it; the vendor must be present before any click or search callback runs.
 */
class DealsSearchFragment : BaseFragment, ProductService.SearchListener,
    DealSearchAdapter.ClickListener {

    /**
     * Stays null until onViewCreated, so calls to setCartAndWishlistData made before then do
     * nothing, because they use the safe-call operator.
     */
    private var searchAdapter: DealSearchAdapter? = null

    constructor() {
        baseActivity = activity as BaseActivity?
    }

    /**
     * Used by getInstance, so baseActivity is set before any lifecycle method runs.
     */
    constructor(baseActivity: BaseActivity) {
        this.baseActivity = baseActivity
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * onResume comes after onViewCreated, so the adapter exists here and takes the stored cart and
     * wishlist each time the fragment comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        setCartAndWishlistData()
    }

    /**
     * Finds the stored cart vendor whose storeID matches the deal vendor and passes that vendor's
     * products, plus the stored wishlist IDs, to the adapter. With no match, no vendor argument,
     * or no stored cart, it passes an empty product list instead.
     */
    fun setCartAndWishlistData() {
        val listVendor = SharedPrefManager.getCartData(baseActivity!!)?.vendors ?: arrayListOf()
        val wishlistProductID: List<WishlistOnlyProductIDResponse>? =
            SharedPrefManager.getWishListId(baseActivity!!)

        var isRelevantDealStore = false

        // Any argument that is not a DealVendor, null included, becomes null, and then no stored
        // vendor can match.
        val vendor = arguments?.getSerializable(DEAL_VENDOR_KEY).let {
            if (it is DealVendor) {
                it
            } else {
                null
            }
        }

        // Every vendor is checked, so if two stored vendors had the same storeID the adapter would
        // be called twice, and the last match decides. For example, stored vendors with storeIDs 3
        // and 7 and a deal vendor with storeID 7 send only the products of store 7.
        listVendor.forEach {
            if (vendor != null && it.storeID == vendor.storeID) {
                isRelevantDealStore = true
                searchAdapter?.setCartAndWishlistData(it.products, wishlistProductID ?: emptyList())
            }
        }

        // Clears the quantities shown in the rows when the cart has nothing from this store, while
        // the wishlist flags are still applied.
        if (!isRelevantDealStore) {
            searchAdapter?.setCartAndWishlistData(emptyList(), wishlistProductID ?: emptyList())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_deals, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // With no vendor argument, the string template prints "null Deals" as the title.
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor

        requireView().findViewById<TfTextView>(R.id.txtDeals).text =
            "${dealVendor?.storeName} Deals"
        requireView().findViewById<AppCompatImageView>(R.id.imgBack).setOnClickListener {
            baseActivity!!.onBackPressed()
        }

        // Each editor action hides the keyboard first, before any check on the action type or the
        // text.
        requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch).setOnEditorActionListener(
            TextView.OnEditorActionListener { v, actionId, event ->
                Functions.hideKeyPad(baseActivity!!, v)
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    // A soft keyboard action arrives with a null event. A hardware Enter can
                    // arrive as both down and up, and only the down starts a search, so one press
                    // gives one request.
                    if (event == null || event.action == KeyEvent.ACTION_DOWN) {
                        // A blank query is consumed with no request. The first search in
                        // onViewCreated has no such check.
                        if (requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch)
                                .text.toString().trim().isEmpty()
                        ) {
                            return@OnEditorActionListener true
                        }

                        search()
                    }
                    return@OnEditorActionListener true
                }
                // Every other action is also reported as handled, so the text field's default
                // handling never runs.
                true
            })

        // The adapter is created and attached before the text is filled in and search runs, so the
        // response always has a list to fill.
        searchAdapter = DealSearchAdapter(baseActivity!!)
        searchAdapter?.setClickListener(this)
        requireView().findViewById<RecyclerView>(R.id.rvDeals).adapter = searchAdapter

        // A missing search text gives an empty field, and the first search still runs with an
        // empty query.
        requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch).setText(
            arguments?.getString(
                SEARCH_TEXT_KEY
            )?.trim() ?: ""
        )

        search()
    }

    /**
     * Builds the request from the current field text and the vendor's IDs, shows the progress
     * indicator, and leaves closing it to onGetSearch or onError.
     */
    private fun search() {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor
        val search = GetSearchAPI()
        search.search = requireView().findViewById<MyEditTextWithCloseBtn>(R.id.edtSearch)
            .text.toString().trim()
        // Only the first page of up to 50 results is requested; nothing here asks for later pages.
        search.pageNumber = 1
        search.perpage = 50
        search.sort = ""
        search.sort_type = ""
        // Uses toString on nullable values, so a missing vendor sends the text "null" for mallID
        // and categoryID, while storeID falls back to 0.
        search.mallID = dealVendor?.mallID.toString()
        search.storeID = dealVendor?.storeID ?: 0
        search.categoryID = dealVendor?.categoryID.toString()
        // Sets the deal flag on the request, which is what separates this search from a general
        // product search.
        search.isDeal = 1

        baseActivity!!.showProgress()
        ProductService.getSearchApi(search, this)
    }

    /**
     * A response counts as successful only when the status string is exactly "200" and details is
     * non-null. Anything else closes the progress indicator and shows the server message as an
     * error toast.
     */
    override fun onGetSearch(searchApiResponse: BaseResponse<SearchApiResponse>) {
        if (searchApiResponse.status == "200" && searchApiResponse.details != null) {
            // All view work runs through runOnUiThread, so it happens on the main thread whatever
            // thread delivers the response.
            baseActivity!!.runOnUiThread {
                // If the view is already destroyed, the progress indicator still closes, and the
                // views are not touched, since requireView would throw.
                if (view == null) {
                    baseActivity!!.closeProgress()
                    return@runOnUiThread
                }
                searchAdapter?.setSearchData(searchApiResponse.details!!.search_product)
                // An empty result list shows the search image and the no-results message. Any
                // other result hides both, so a message left from an earlier empty search goes
                // away.
                if (searchApiResponse.details!!.search_product.isEmpty()) {
                    requireView().findViewById<AppCompatImageView>(R.id.imgNoResults)
                        .setImageResource(R.drawable.search)
                    requireView().findViewById<TfTextView>(R.id.txtNoResults).text =
                        "Whoops, unfortunately we couldn't find what you were looking for"
                    requireView().findViewById<AppCompatImageView>(R.id.imgNoResults)
                        .visibility = View.VISIBLE
                    requireView().findViewById<TfTextView>(R.id.txtNoResults).visibility =
                        View.VISIBLE
                } else {
                    requireView().findViewById<AppCompatImageView>(R.id.imgNoResults)
                        .visibility = View.GONE
                    requireView().findViewById<TfTextView>(R.id.txtNoResults).visibility =
                        View.GONE
                }

                // Re-applies the stored cart quantities and wishlist flags to the results that
                // were just set.
                setCartAndWishlistData()

                baseActivity!!.closeProgress()
            }
        } else {
            baseActivity!!.closeProgress()
            Functions.showToast(baseActivity!!, searchApiResponse.message, MDToast.TYPE_ERROR)
        }
    }

    /**
     * A failed request closes the progress indicator and shows a dialog built by CheckOutActivity
     * on this activity, instead of a toast.
     */
    override fun onError() {
        baseActivity!!.closeProgress()

        CheckOutActivity.apiCallErrorDialog(
            "Failed to search for deal products, please check your internet connection.", baseActivity!!,
            baseActivity!!
        ).show()
    }

    /**
     * Uses a non-null assertion on the vendor, so opening a product without the vendor argument
     * throws.
     */
    override fun onClickProduct(searchProduct: SearchProduct) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor
        ProductPageActivity.launchActivity(
            this.baseActivity!!,
            searchProduct.productID,
            dealVendor!!.vendorID,
            dealVendor.storeID
        )
    }

    override fun onAddToWishlist(searchProduct: SearchProduct) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor
        addToWishlist(searchProduct, dealVendor!!)
    }
    override fun onRemoveFromWishlist(searchProduct: SearchProduct) {
        removeFromWishlist(searchProduct)
    }

    /**
     * qty is the quantity the adapter asks for, and the callback updates the row only after the
     * server accepts the change.
     */
    override fun onIncrementQuantity(
        searchProduct: SearchProduct, qty: Int, incrementQuantityForProductCallBack: (SearchProduct) -> Unit
    ) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor
        addToCart(searchProduct, qty, dealVendor!!, incrementQuantityForProductCallBack)
    }
    override fun onDecrementQuantity(
        searchProduct: SearchProduct, qty: Int, decrementQuantityForProduct: (SearchProduct) -> Unit
    ) {
        val dealVendor = arguments?.getSerializable(DEAL_VENDOR_KEY) as? DealVendor
        // A quantity of zero or less, for example 0 after a decrement from 1, removes the product
        // from the cart. Any positive value goes to addToCart, which sends that same qty value.
        if (qty <= 0) {
            removeFromCart(searchProduct, dealVendor!!, decrementQuantityForProduct)
        } else {
            addToCart(searchProduct, qty, dealVendor!!, decrementQuantityForProduct)
        }
    }

    /**
     * Sends qty for this product and the vendor's store. Every status first closes the progress
     * indicator; a 2xx status updates the row and refreshes the cart, a 401 ends the session, and
     * any other status shows an error toast.
     */
    private fun addToCart(
        searchProduct: SearchProduct, qty: Int, dealVendor: DealVendor,
        incrementQuantityForProduct: (SearchProduct) -> Unit
    ) {
        val context = baseActivity!!
        // Progress is shown only while the activity is not finishing, and each callback below
        // closes it again.
        if (!context.isFinishing)
            context.showProgress()

        val addToCartReqServerless = AddToCartReqServerless()
        addToCartReqServerless.quantity = qty
        addToCartReqServerless.storeID = dealVendor.storeID

        CartService.addToCartServerless(
            context,
            PrefUtils.getSESSION(context),
            searchProduct.productID.toString(),
            addToCartReqServerless,
            object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                    context.closeProgress()

                    // Any status from 200 to 299 counts as success. The row callback runs on the
                    // main thread, and getCart is called from the callback's own thread.
                    if (status in 200..299) {
                        context.runOnUiThread {
                            // Update the product's quantity in the list
                            incrementQuantityForProduct(searchProduct)
                        }
                        getCart()

                        // The added-to-cart event is sent only when the product's quantity is
                        // known and below 2. For example, a quantity of 1 is tracked, while 3 or
                        // null is not, so repeat increments are not counted as new additions.
                        if (searchProduct.quantity != null && searchProduct.quantity!! < 2) {
                            SegmentAnalytics.trackProductAddedToCart(
                                context,
                                searchProduct.productID.toString(),
                                searchProduct.name,
                                searchProduct.imageURL,
                                searchProduct.price,
                                0,
                                searchProduct.vendorID.toString()
                            )
                        }
                    } else if (status == 401) {
                        // On 401 the server message is used when present, otherwise the
                        // session-timeout string. Then the session is marked invalid, the stored
                        // cart and address are cleared, sign-in opens, and this activity finishes.
                        val msg = response.message
                        val message = msg ?: context.resources.getString(R.string.session_time_out)
                        Functions.showToast(context, message, MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(context, false)
                        SharedPrefManager.setCartData(context, null)
                        PrefUtils.setADDRESS(context, "")

                        SignInActivity.launchActivity(context, "dashboard", false)
                        context.finish()
                    } else {
                        // The toast is skipped if the activity is already finishing, for example
                        // after leaving the screen while the request was in flight.
                        if (!context.isFinishing)
                            Functions.showToast(
                                context,
                                response.message ?: "Something went wrong, couldn't add the item to your cart",
                                MDToast.TYPE_ERROR
                            )
                    }
                }

                // After a transport failure no row callback runs, and the adapter takes the stored
                // cart and wishlist again.
                override fun onError(t: Throwable) {
                    context.closeProgress()

                    setCartAndWishlistData()

                    Log.e("[DEALS_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * Removes the whole product from the cart; the response handling matches addToCart, with no
     * analytics on success.
     */
    private fun removeFromCart(
        searchProduct: SearchProduct, dealVendor: DealVendor,
        decrementQuantityForProduct: (SearchProduct) -> Unit
    ) {
        val context = baseActivity!!
        if (!context.isFinishing)
            context.showProgress()

        // The removal event is sent before the request, so it is recorded even when the request
        // later fails.
        SegmentAnalytics.trackProductRemovedFromCart(
            context,
            searchProduct.productID.toString(),
            searchProduct.name,
            searchProduct.imageURL,
            searchProduct.price,
            searchProduct.vendorID
        )

        CartService.removeFromCartServerless(
            context,
            PrefUtils.getSESSION(context),
            searchProduct.productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                    context.closeProgress()

                    if (status in 200..299) {
                        context.runOnUiThread {
                            // Update the product's quantity in the list
                            decrementQuantityForProduct(searchProduct)
                        }
                        // Refreshes the cart after the row is updated, the same as after a
                        // successful add.
                        getCart()
                    } else if (status == 401) {
                        val msg = response.message
                        val message = msg ?: context.resources.getString(R.string.session_time_out)
                        Functions.showToast(context, message, MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(context, false)
                        SharedPrefManager.setCartData(context, null)
                        PrefUtils.setADDRESS(context, "")

                        SignInActivity.launchActivity(context, "dashboard", false)
                        context.finish()
                    } else {
                        if (!context.isFinishing)
                            Functions.showToast(
                                context,
                                response.message ?: "Something went wrong, couldn't remove the item from your cart",
                                MDToast.TYPE_ERROR
                            )
                    }
                }

                override fun onError(t: Throwable) {
                    context.closeProgress()

                    setCartAndWishlistData()

                    Log.e("[DEALS_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })
    }

    /**
     * The dialog does the adding. When its callback fires, the local wishlist ID list is updated
     * and the favoured event is sent; the item argument is not read.
     */
    private fun addToWishlist(searchProduct: SearchProduct, dealVendor: DealVendor) {
        val context = baseActivity!!
        if (!context.isFinishing)
            context.showProgress()

        ShoppingListDialog(context,
            searchProduct.productID.toString(),
            dealVendor.storeID,
            object : ShoppingListDialog.OnAddWishItemClick {
                override fun onaddwishItemClick(item: Int) {
                    context.closeProgress()

                    // Merges the product ID into the stored list with no duplicates. For example,
                    // stored IDs [4, 9] plus product 9 stay [4, 9], while product 5 gives [4, 9,
                    // 5].
                    val wishLits = SharedPrefManager.getWishListId(context)
                    var tempWishList: MutableList<WishlistOnlyProductIDResponse>? = wishLits?.toMutableList()
                    var isContainId = false
                    tempWishList?.forEach {
                        if (it.productID == searchProduct.productID) {
                            isContainId = true
                        }
                    }

                    // A missing stored list becomes a new list, so the first wishlist item still
                    // gets saved.
                    if (tempWishList == null)
                        tempWishList = mutableListOf()

                    if (!isContainId) {
                        val wishlistItem = WishlistOnlyProductIDResponse()
                        wishlistItem.productID = searchProduct.productID
                        tempWishList.add(wishlistItem)
                    }
                    SharedPrefManager.setWishListId(context, tempWishList)

                    SegmentAnalytics.trackProductFavoured(
                        context,
                        searchProduct.productID.toString(),
                        searchProduct.name,
                        searchProduct.price,
                        0,
                        searchProduct.vendorID.toString()
                    )
                }

                // A dialog error closes the progress indicator and puts the stored cart and
                // wishlist back on the adapter.
                override fun onError() {
                    context.closeProgress()

                    setCartAndWishlistData()
                }
            })
    }

    /**
     * Asks the server to remove the product for its vendor. Only a "200" status removes the ID
     * from the stored list; any other status, or an error, re-applies the stored state to the
     * adapter.
     */
    private fun removeFromWishlist(searchProduct: SearchProduct) {
        val context = baseActivity!!
        if (!context.isFinishing)
            context.showProgress()

        val removeWishlistReq = ProductDetailReq(searchProduct.productID.toString(), searchProduct.vendorID)
        ProductService.removeWishlist(PrefUtils.getSESSION(context), removeWishlistReq, object : ProductService.OnRemoveWishlistProductList {
            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                context.closeProgress()

                if (it.status == "200") {
                    // Remove from wishlist from shared preference
                    val wishList = SharedPrefManager.getWishListId(context)
                    val tempWishList: MutableList<WishlistOnlyProductIDResponse>? = wishList?.toMutableList()
                    // Removing through the iterator deletes every entry with this product ID while
                    // the loop runs, without a concurrent modification error.
                    tempWishList?.iterator()?.let {
                        while (it.hasNext()) {
                            if (it.next().productID == searchProduct.productID) {
                                it.remove()
                            }
                        }
                    }
                    // If no list was stored, null is written back.
                    SharedPrefManager.setWishListId(context, tempWishList)

                } else {
                    Log.e("[REMOVE_FROM_WISHLIST]", "Failed to remove from wishlist with status code: ${it.status}")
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
     * Fetches the cart after a change. A 2xx status calls realizeChangeListeners on the activity,
     * and a 401 ends the session the same way as the cart requests. Other statuses and errors
     * change nothing.
     */
    internal fun getCart() {
        val context = baseActivity!!
        CartService.getCartServerless(context,
            PrefUtils.getSESSION(context),
            object : CartService.OnGetCart {
                override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, statusCode: Int) {
                    if (statusCode in 200..299) {
                        context.realizeChangeListeners()
                    } else if (statusCode == 401) {
                        // This 401 path reads the message through the activity's resources, so it
                        // still works if the fragment has been detached by the time the response arrives.
                        val msg = context.resources.getString(R.string.session_time_out)
                        Functions.showToast(context, msg, MDToast.TYPE_ERROR)
                        PrefUtils.setSessionValid(context, false)
                        SharedPrefManager.setCartData(context, null)
                        PrefUtils.setADDRESS(context, "")

                        SignInActivity.launchActivity(context, "dashboard", false)
                        context.finish()
                    }
                }

                override fun onError() {

                }
            })
    }

    companion object {
        /**
         * Keys shared by getInstance and every reader of the arguments bundle; a change on one
         * side must be made on both.
         */
        private const val DEAL_VENDOR_KEY = "VENDOR_OBJECT"
        private const val SEARCH_TEXT_KEY = "SEARCH_TEXT"

        /**
         * Meant as the way to create this fragment, since it fills the arguments with the vendor
         * and search text that all the other methods read.
         */
        fun getInstance(
            baseActivity: BaseActivity,
            dealVendor: DealVendor,
            searchText: String
        ): DealsSearchFragment {
            return DealsSearchFragment(baseActivity).apply {
                arguments = Bundle().apply {
                    putSerializable(DEAL_VENDOR_KEY, dealVendor)
                    putString(SEARCH_TEXT_KEY, searchText)
                }
            }
        }
    }
}
