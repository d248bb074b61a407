/*
 * Shows a product that is running low, using the name, image, price and product id passed in the
 * launching intent, and offers substitutes for it from two sources: a similar-products request
 * made on open, and a keyword search the user submits from the keyboard. Two grids share the
 * screen, rvReplacements for similar products and rvSearchReplacements for paged search results,
 * and visibility switches between them and an empty-results view. Search paging runs on
 * currentPage, which a new search resets to 1 and the scroll listener raises before each further
 * fetch of 50 items. Picking a substitute in either grid goes through addToCartAPI, which
 * refreshes the cart and closes the screen on success, or clears session data and opens sign-in on
 * a 401.
 */
package za.co.garnero.onecart.ui.runningLowItems

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager

import kotlinx.android.synthetic.main.activity_running_low_items.*

import retrofit2.Call

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.runningLowItems.RunningLowItemsAdapter
import za.co.garnero.onecart.adapter.runningLowItems.SearchRunningLowItemsAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.MDToast.Companion.TYPE_ERROR
import za.co.garnero.onecart.custom.MDToast.Companion.TYPE_INFO
import za.co.garnero.onecart.custom.MDToast.Companion.TYPE_SUCCESS
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PaginationScrollListener
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.GetSearchAPI
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.SearchApiResponse
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

class RunningLowItemsActivity : BaseActivity() {
    var TOTAL_PAGES: Int? = null
    internal var adapter: SearchRunningLowItemsAdapter? = null
    /**
     * Reset to false by each new search and set to true once a page comes back with fewer than 50
     * items or none, so both stay true until the next search.
     */
    var isLastPage = false
    var isLoading = false
    internal var linearLayoutManager: GridLayoutManager? = null
    /**
     * Cancelled before a new search starts, but only if it has already been executed.
     */
    private var mCall: Call<BaseResponse<SearchApiResponse>>? = null
    var storeID = 0
    /**
     * Page number sent with each search request; the keyboard action sets it to 1 and the scroll
     * listener adds 1 before each later page.
     */
    var currentPage: Int = 1
    private var searchApi = GetSearchAPI()

    var wishlistId: MutableList<WishlistOnlyProductIDResponse> = ArrayList()
    /**
     * Header values for the low-stock product, read from the intent in initViews; productId is
     * also sent with the similar-products request.
     */
    private var productId = 0
    private var productName: String? = ""
    private var productImgURL: String? = ""
    private var productPrice = 0.00

    companion object {
        /**
         * The extra keys written here must match those read back in initViews; any key that is
         * missing there falls back to 0 or null.
         */
        fun launchActivity(
            activity: BaseActivity?,
            storeID: Int,
            productID: Int,
            productName: String,
            imageURL: String,
            quantity: Int,
            price: Double
        ) {
            val intent = Intent(activity, RunningLowItemsActivity::class.java)
            intent.putExtra("STORE_ID", storeID)
            intent.putExtra("PRODUCT_ID", productID)
            intent.putExtra("PRODUCT_NAME", productName)
            intent.putExtra("IMAGE_URL", imageURL)
            intent.putExtra("PRICE", price)
            activity?.startActivity(intent)
            // Called after startActivity so that the new screen slides in from the bottom.
            activity?.overridePendingTransition(R.anim.slide_bottom_up, R.anim.slide_bottom_down)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_running_low_items)
        setSupportActionBar(findViewById<Toolbar>(R.id.choose_replacement_toolbar))
        initViews()
    }

    /**
     * Reads the intent, fills the header, starts the similar-products fetch, then registers the
     * search listeners and builds the search adapter; the adapter and linearLayoutManager must
     * exist before any search runs, since both are dereferenced with !! later.
     */
    private fun initViews() {
        productId = intent.getIntExtra("PRODUCT_ID", 0)
        productName = intent.getStringExtra("PRODUCT_NAME")
        productImgURL = intent.getStringExtra("IMAGE_URL")
        productPrice = intent.getDoubleExtra("PRICE", 0.00)
        storeID = intent.getIntExtra("STORE_ID", 0)

        replacementImgProduct.setImageURI(productImgURL)
        replacement_product_description.text = productName
        val formatted_price = (Functions.formatNumber(productPrice))
        running_low_product_price.text = "R" + formatted_price

        // This grid gets its own two-column layout manager, separate from linearLayoutManager,
        // which only the search pagination listener watches.
        rvReplacements.layoutManager = GridLayoutManager(this, 2)
        getSimilarProducts(storeID)
        edtSearchReplacements.hint = "Search for a replacement"
        searchTextChangeListener()
        initSearchViewAdapter()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * After the default back handling, finish ends the activity and the slide-out animation plays;
     * addToCartAPI and the 400 branch of getSimilarProducts also close the screen through here.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun searchTextChangeListener() {
        edtSearchReplacements.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Only clearing the field has an effect while typing: it hides search results and the
            // empty view and shows the similar-products grid again; non-empty text does nothing
            // until submitted.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.isEmpty()) {
                    rvSearchReplacements.visibility = View.GONE
                    replacements_empty_search_results_view.visibility = View.GONE
                    rvReplacements.visibility = View.VISIBLE
                }
            }
        })

        edtSearchReplacements
            .setOnEditorActionListener { textView, actionId, _ ->
                Functions.hideKeyPad(this, textView)
                // IME_NULL covers the Enter key of a hardware keyboard, and IME_ACTION_SEARCH
                // covers the soft keyboard's search key.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The search adapter is cleared and attached to rvSearchReplacements, and the
                    // reset of page and flags must come before the fetch so that page 1 is
                    // requested.
                    adapter!!.clear()
                    rvSearchReplacements.adapter = adapter
                    rvReplacements.visibility = View.GONE
                    rvSearchReplacements.visibility = View.VISIBLE
                    isLastPage = false
                    isLoading = false
                    currentPage = 1
                    // Stops an earlier search call so that its reply cannot add items to the
                    // freshly cleared adapter.
                    if (mCall != null && mCall!!.isExecuted) mCall!!.cancel()
                    // At least two characters are needed after trimming; for example " a " trims
                    // to "a", length 1, and shows the char_validation toast with no request sent.
                    if (edtSearchReplacements.text.toString().trim().length > 1) {
                        if (!isFinishing)
                            showProgress()
                        if (Functions.isConnected(this@RunningLowItemsActivity)) {
                            callSearchDefaultAPI()
                        } else {
                            closeProgress()
                            Functions.showToast(
                                this@RunningLowItemsActivity,
                                resources.getString(R.string.internet_connection),
                                TYPE_INFO
                            )
                        }
                    } else
                        Functions.showToast(
                            this@RunningLowItemsActivity,
                            resources.getString(R.string.char_validation),
                            TYPE_INFO
                        )
                }
                // Returning false leaves the editor action unconsumed, so the widget's default
                // handling still runs.
                false
            }
    }

    private fun callSearchDefaultAPI() {
        // Each search submitted through the keyboard removes earlier scroll listeners from
        // rvSearchReplacements and registers a new one, which moves currentPage through
        // loadMoreItems.
        rvSearchReplacements.clearOnScrollListeners()
        rvSearchReplacements.addOnScrollListener(object :
            PaginationScrollListener(linearLayoutManager!!) {
            // The listener keeps its own paging state, separate from the activity's flags
            private var lastPage = false
            private var loading = false

            override fun loadMoreItems() {
                // Page 1 came from the initial load, so the first scroll past the end asks for
                // page 2, then 3, and so on.
                currentPage += 1
                // An empty category id means the search is not limited to a category.
                loadFirstPage("")
            }

            override fun getTotalPageCount(): Int {
                return TOTAL_PAGES!!
            }

            override fun isLastPage(): Boolean {
                return lastPage
            }

            override fun isLoading(): Boolean {
                return loading
            }

            override fun isAPiCall(): Boolean {
                return false
            }

            override fun setLoading(isLoading: Boolean) {
                this.loading = isLoading
            }
        })
        loadFirstPage("")
    }

    /**
     * Despite the name, it fetches whatever page currentPage holds, sorted by ascending price, 50
     * per page, scoped to the stored mall id and this store; catId is always empty in the shown
     * calls.
     */
    fun loadFirstPage(catId: String) {
        if (Functions.isConnected(this@RunningLowItemsActivity)) {

            searchApi.search = edtSearchReplacements.text.toString().trim()
            searchApi.pageNumber = currentPage
            // The value 50 must stay equal to the size check in setCommonResponseAdapterSearch,
            // which treats a full page as a sign that more pages exist.
            searchApi.perpage = 50
            searchApi.sort = "asc"
            searchApi.sort_type = "price"
            searchApi.mallID = PrefUtils.getMallId(this)
            searchApi.storeID = storeID
            searchApi.categoryID = catId

            ProductService.getSearchApi(searchApi, object : ProductService.SearchListener {
                override fun onGetSearch(response: BaseResponse<SearchApiResponse>) {
                    // The progress indicator is closed on every reply, including ones that leave
                    // the lists unchanged.
                    closeProgress()
                    if (response.status != null) {
                        if (response.status == "200") {
                            if (response.details?.search_product != null && !response.details?.search_product!!.isEmpty()) {
                                val map = Bundle()
                                map.putString(
                                    "Searched_item",
                                    edtSearchReplacements.text.toString().trim()
                                )

                                setCommonResponseAdapterSearch(
                                    response,
                                    "searchDefault"
                                )
                            } else {
                                // No products: the flags mark the search finished, and only when
                                // this is page 1 does the screen switch to the empty view; on
                                // later pages the rows already loaded stay shown.
                                isLoading = true
                                isLastPage = true
                                closeProgress()
                                if (currentPage == 1) {
                                    rvReplacements.visibility = View.GONE
                                    rvSearchReplacements.visibility = View.GONE
                                    replacements_empty_search_results_view.visibility =
                                        View.VISIBLE
                                    btnEmptyview_empty.visibility = View.GONE
                                    imgNoResults.setImageResource(R.drawable.search)
                                    txtNoResults.text =
                                        "Whoops, unfortunately we couldn't find what you were looking for"
                                }
                            }
                        }
                    } else {
                        // A reply with no status is treated as a dropped connection and an alert
                        // is shown; a non-null status other than 200 changes nothing on screen.
                        if (!isFinishing) Functions.openAlertDialog(this@RunningLowItemsActivity)
                        Log.e("ECONNRESET", "ECONNRESET")
                    }

                }

                // A failed request only closes the progress indicator; the list and the paging
                // flags are left as they were.
                override fun onError() {
                    closeProgress()
                }
            })
        } else
            Functions.showToast(
                this@RunningLowItemsActivity,
                resources.getString(R.string.internet_connection),
                TYPE_INFO
            )
    }

    /**
     * Appends one page of results to the search adapter and decides from the page size whether
     * more pages exist; the tag argument does not affect what it does.
     */
    fun setCommonResponseAdapterSearch(
        response: BaseResponse<SearchApiResponse>,
        tag: String
    ) {
        if (response.details != null && !response.details!!.search_product.isNullOrEmpty()) {
            adapter!!.addAll(response.details!!.search_product as MutableList<SearchProduct>)
            // For example, a page of 50 items adds a loading footer, while a page of 37 marks the
            // last page and removes the footer; if the total is an exact multiple of 50, the next
            // page comes back empty and the empty-result branch of loadFirstPage ends the paging.
            if (response.details!!.search_product!!.size == 50)
                adapter!!.addLoadingFooter()
            else {
                isLastPage = true
                isLoading = true
                adapter!!.removeLoadingFooter()
            }
        } else {
            // Reached only when the reply has no products, which loadFirstPage already handles
            // itself, so this mirrors its page-1 empty view.
            rvSearchReplacements.visibility = View.GONE
            rvReplacements.visibility = View.GONE
            replacements_empty_search_results_view.visibility = View.VISIBLE
            btnEmptyview_empty.visibility = View.GONE
            imgNoResults.setImageResource(R.drawable.search)
            txtNoResults.text = "Whoops, unfortunately we couldn't find what you were looking for"
        }
    }

    /**
     * Creates the single search adapter for the activity's lifetime; each new search clears and
     * reattaches it instead of building a new one.
     */
    private fun initSearchViewAdapter() {
        adapter =
            SearchRunningLowItemsAdapter(
                this,
                0,
                storeID,
                object :
                    SearchRunningLowItemsAdapter.OnAddToCart {
                    override fun onSubstituteCartProduct(
                        productOnline: SearchProduct,
                        seekbarQuantity: Int
                    ) {
                        // Search results carry a SearchProduct, so the Product argument is passed
                        // as null.
                        addToCartAPI(productOnline, null, storeID, seekbarQuantity)
                    }
                })
        // Kept in a field because callSearchDefaultAPI hands it to the pagination listener to
        // track the scroll position.
        linearLayoutManager = GridLayoutManager(this, 2)
        rvSearchReplacements.layoutManager = linearLayoutManager
        rvSearchReplacements.adapter = adapter
    }

    /**
     * Adds the chosen substitute to the cart with the quantity from the adapter's seekbar; callers
     * pass exactly one of productOnline or product, and the id comes from productOnline first.
     */
    fun addToCartAPI(productOnline: SearchProduct?, product: Product?, storeID: Int, quantity: Int) {
        if (!isFinishing)
            showProgress()

        val data = AddToCartReqServerless()
        data.quantity = quantity
        data.storeID = storeID

        CartService.addToCartServerless(
            this@RunningLowItemsActivity,
            PrefUtils.getSESSION(this),
            productOnline?.productID?.toString() ?: product?.productID.toString(),
            data,
            object : CartService.OnModifyCart {
                override fun onSuccess(resp: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                    closeProgress()
                    when (status) {
                        in 200..299 -> {
                            getCartApi()
                            Functions.showToast(this@RunningLowItemsActivity, "Substitute chosen", TYPE_SUCCESS)
                            SegmentAnalytics.trackSubstituteOption(this@RunningLowItemsActivity, "I'll choose a substitute")
                            this@RunningLowItemsActivity.onBackPressed()
                        }
                        // An expired session invalidates the stored session, clears the cached
                        // cart and the saved address, then opens sign-in with the "store" source
                        // and finishes this screen.
                        401 -> {
                            Functions.showToast(this@RunningLowItemsActivity, resp.message
                                ?: this@RunningLowItemsActivity.resources.getString(R.string.session_time_out), TYPE_ERROR)
                            PrefUtils.setSessionValid(this@RunningLowItemsActivity, false)
                            SharedPrefManager.setCartData(this@RunningLowItemsActivity, null)
                            PrefUtils.setADDRESS(this@RunningLowItemsActivity, "")
                            SignInActivity.launchActivity(this@RunningLowItemsActivity, "store", false)
                            finish()
                        }
                        else -> {
                            // Other statuses show the server's message, or a fixed fallback if
                            // there is none, and keep the screen open.
                            if (!isFinishing)
                                Functions.showToast(
                                    this@RunningLowItemsActivity,
                                    resp.message ?: "Something went wrong, couldn't add the item to your cart",
                                    TYPE_ERROR
                                )
                        }
                    }
                }

                // Network failures only close the progress indicator and log the error; the user
                // sees no message.
                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[RUNNING_LOW_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            })

    }

    /**
     * Reloads the cart after a substitute is added; a 401 gets the same session-reset path as
     * addToCartAPI, every other status calls realizeChangeListeners, and a failed request is
     * ignored.
     */
    private fun getCartApi() {
        CartService.getCartServerless(
            this@RunningLowItemsActivity,
            PrefUtils.getSESSION(this),
            object : CartService.OnGetCart {
                override fun onGetCart(response: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                    when (status) {
                        in 200..299 -> realizeChangeListeners()
                        401 -> {
                            Functions.showToast(this@RunningLowItemsActivity, response.message
                                ?: this@RunningLowItemsActivity.resources.getString(R.string.session_time_out), TYPE_ERROR)
                            PrefUtils.setSessionValid(this@RunningLowItemsActivity, false)
                            SharedPrefManager.setCartData(this@RunningLowItemsActivity, null)
                            PrefUtils.setADDRESS(this@RunningLowItemsActivity, "")
                            SignInActivity.launchActivity(this@RunningLowItemsActivity, "store", false)
                            finish()
                        }
                        else -> realizeChangeListeners()
                    }
                }

                override fun onError() {}
            })
    }

    /**
     * Loads up to 25 similar products for productId in this store, first page only, with no search
     * text; the grid it fills has no paging.
     */
    private fun getSimilarProducts(storeID: Int) {
        if (Functions.isConnected(this)) {
            val simirarProducrReq = SimilarProductReq()
            simirarProducrReq.search = ""
            simirarProducrReq.pageNumber = 1
            simirarProducrReq.perpage = 25
            simirarProducrReq.productID = productId.toString()
            simirarProducrReq.storeID = storeID
            ProductService.getSimilarProduct(simirarProducrReq, object :
                ProductService.OnGetSimilarProductList {
                override fun onGetSimilarProductList(response: BaseResponse<List<Product>>) {
                    if (response.status != null) {
                        // A 200 with no details falls to the inner else branch, which shows the
                        // no-substitutes message.
                        if (response.status == "200"
                        ) {
                            if (!response.details.isNullOrEmpty()) {
                                rvReplacements.visibility = View.VISIBLE
                                rvSearchReplacements.visibility = View.GONE
                                // A new RunningLowItemsAdapter is built for each successful reply,
                                // and the list size is passed with the list itself.
                                rvReplacements.adapter = RunningLowItemsAdapter(
                                    this@RunningLowItemsActivity,
                                    response.details!!,
                                    response.details!!.size,
                                    1,
                                    "",
                                    storeID,
                                    object :
                                        RunningLowItemsAdapter.OnAddToCart {
                                        override fun onViewMoreItems(orderSequemce: String) {}

                                        override fun onSubstituteCartProduct(
                                            product: Product,
                                            seekbarQuantity: Int
                                        ) {
                                            // Similar products carry a Product, so the
                                            // SearchProduct argument is passed as null.
                                            addToCartAPI(null, product, storeID, seekbarQuantity)
                                        }
                                    })
                            } else {
                                // The empty view is shown with the search grid left as it is,
                                // which invites the user to search for a substitute instead.
                                rvReplacements.visibility = View.GONE
                                replacements_empty_search_results_view.visibility = View.VISIBLE
                                btnEmptyview_empty.visibility = View.GONE
                                txtNoResults.text = "Unfortunately we couldn't find substitutes for this product, try searching for a substitute. "
                            }
                        } else if (response.status == "201") {
                            Functions.showToast(
                                this@RunningLowItemsActivity,
                                getString(R.string.session_time_out),
                                TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@RunningLowItemsActivity, false)
                            SharedPrefManager.setCartData(this@RunningLowItemsActivity, null)
                            PrefUtils.setADDRESS(this@RunningLowItemsActivity, "")
                            SignInActivity.launchActivity(
                                this@RunningLowItemsActivity,
                                "product_page",
                                false
                            )
                            finish()
                        } else if (response.status == "400") {
                            Functions.showToast(
                                this@RunningLowItemsActivity,
                                response.message,
                                TYPE_ERROR,
                                MDToast.LENGTH_LONG
                            )
                            onBackPressed()
                        }

                    } else {
                        if (!isFinishing) Functions.openAlertDialog(this@RunningLowItemsActivity)
                        Log.e("ECONNRESET", "ECONNRESET")
                    }
                }

                // Request failures are ignored, leaving the empty similar-products grid as it was.
                override fun onError() {}

            })
        } else
            Functions.showToast(this, getString(R.string.internet_connection), TYPE_INFO)
    }
}
