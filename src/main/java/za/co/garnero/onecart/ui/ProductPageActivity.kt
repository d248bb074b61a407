/*
 * Shows one product of one store and lets the shopper change its cart quantity, toggle it on a
 * wishlist and browse similar products from the same store. onCreate indexes the cached mall
 * stores by ID. initViews then reads the intent extras and queues the product detail request. It
 * fills the store header and the starting quantity from cached cart data, attaches the
 * similar-items list and starts the similar-product and wishlist requests, after which
 * actionListner wires the taps. Cart changes go through addToCartApi and removeFromCartApi, which
 * run a caller-supplied lambda only on a 2xx status and then call getCartApi. The field qty is the
 * shared record of this product's cart quantity that the stepper, dialogs and lambdas read and
 * write, while the detail response fills the name, image, price, stock and vendor fields that
 * later calls send.
 */
package za.co.garnero.onecart.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CategoryAdapter
import za.co.garnero.onecart.custom.AddToCartDialog
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.ShoppingListDialog
import za.co.garnero.onecart.custom.TfEditText
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.RetroFitService
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.SimilarProductReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.GetMallHome
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.runningLowItems.RunningLowItemBottomFragment

class ProductPageActivity : BaseActivity() {
    companion object {
        /**
         * Opens this screen for one product; a null activity does nothing. The three extra keys
         * must match the ones initViews reads, since a missing extra is read there as 0.
         */
        fun launchActivity(activity: BaseActivity?, productId: Int, vendorID: Int, storeID: Int) {
            if (activity != null) {
                val intent = Intent(activity, ProductPageActivity::class.java)
                intent.putExtra("productId", productId)
                intent.putExtra("vendorID", vendorID)
                intent.putExtra("storeID", storeID)
                Functions.fireIntent(activity, intent, true)
            }
        }
    }

    /**
     * Both IDs come from the intent in initViews; vendorID is then overwritten from the detail
     * response and sent with the favoured analytics event.
     */
    var productId = 0
    var vendorID = 0
    /**
     * Starts empty so the first adapter built in initViews has no rows; getSimilarProducts
     * replaces it with the server list.
     */
    var productList: MutableList<Product> = ArrayList()
    /**
     * Cached mall-home data, read once in onCreate only to build mallHomeStoreMap.
     */
    var mallHomeData: List<GetMallHome>? = null
    var storeID: Int = 0
    /**
     * Cart quantity of this product as shown on the stepper. It is seeded from cached cart data in
     * initViews and afterwards changed only in the add/remove success lambdas and the
     * AddToCartDialog back callbacks.
     */
    var qty: Int = 0
    /**
     * Set when the add button's request succeeds; the 401 branch of addToCartApi dismisses it
     * before leaving for sign-in.
     */
    var addToCartDialog: AddToCartDialog? = null
    /**
     * Vendor entries of the cached cart; initViews copies the product lines of entries whose
     * storeID matches this page into productCartList.
     */
    var resultsStoreList: List<ResultsStore> = ArrayList()
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    /**
     * Name, image and price are filled by responseCallback. Until that response arrives they stay
     * empty or 0.0, and the cart, wishlist and dialog calls that read them when tapped send those
     * defaults.
     */
    var productName = ""
    var productImgUrl = ""
    var productPrice = 0.0
    /**
     * First set from mallHomeStoreMap in initViews, then replaced in responseCallback using the
     * product's own storeID, where an unknown store gives an empty string.
     */
    var storeName = ""
    /**
     * Passed as the wishlist list to each CategoryAdapter built here; it starts empty.
     */
    var wishlistId: List<WishlistOnlyProductIDResponse> = ArrayList()

    /**
     * Every cached store keyed by storeID, so initViews and responseCallback can look a store up
     * without scanning mallHomeData. When two entries share an ID the one met later in the loop
     * wins.
     */
    var mallHomeStoreMap: MutableMap<Int, StoreServerless> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product_page)

        // The header's close icon becomes a visible back arrow; the click handler set in
        // actionListner calls onBackPressed.
        findViewById<AppCompatImageView>(R.id.imgClose).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.imgClose)
            ?.setImageResource(R.drawable.ic_back_green)

        // The map must be filled before initViews, which dereferences mallHomeStoreMap[storeID]
        // with !!; with no cached mall data the map stays empty and that lookup throws.
        mallHomeData = SharedPrefManager.getMallHome(this)
        if (mallHomeData != null) {
            for (mallHome in mallHomeData!!) {
                for (store in mallHome.stores) {
                    mallHomeStoreMap[store.storeID] = store
                }
            }
        }

        // initViews attaches the similar-items adapter that onResume casts, and sets the IDs;
        // actionListner only attaches handlers, which read the fields at tap time.
        initViews()
        actionListner()
        showBackMessage = false
    }

    override fun onResume() {
        // onResume also runs right after onCreate, so the adapter attached in initViews is already
        // there. The cast assumes a CategoryAdapter, the only adapter type this class sets, and
        // asks it to refresh its cart and wishlist state with true each time the screen returns to
        // the foreground.
        super.onResume()
        findViewById<RecyclerView>(R.id.rvSimilarItem_ProductPage).adapter
            ?.let { it as CategoryAdapter }
            ?.refreshCartAndWishlistState(true)
    }

    private fun initViews() {
        // Missing extras read as 0. The IDs must be in place before the detail request and the
        // store lookup below.
        vendorID = intent.getIntExtra("vendorID", 0)
        productId = intent.getIntExtra("productId", 0)
        storeID = intent.getIntExtra("storeID", 0)

        // The detail request is only queued here; responseCallback fills the product fields later,
        // while the rest of initViews runs with their defaults. Offline, only a toast is shown and
        // the product views keep their layout defaults.
        if (Functions.isConnected(this)) {
            // No progress indicator once the activity is finishing; responseCallback closes it on
            // both response and failure.
            if (!isFinishing) showProgress()
            RetroFitService.service
                .getProductDetail(
                    ProductDetailReq(
                        productId.toString(),
                        storeID
                    )
                )
                .enqueue(responseCallback)
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }

        // storeID must be a key of mallHomeStoreMap, otherwise the !! throws a
        // NullPointerException before the rest of the screen is set up.
        val storeData = (mallHomeStoreMap[storeID])!!
        storeName = storeData.name
        // The header shows the store's name and image, not the product's.
        findViewById<TfTextView>(R.id.txtTitle_PrdoctPage).text = storeData.name
        findViewById<SimpleDraweeView>(R.id.imgPrdoctPage).setImageURI(storeData.imageURL)
        // The in-store pricing label and star appear only for a case-insensitive "yes"; INVISIBLE
        // rather than GONE keeps their space in the layout otherwise.
        if (storeData.instorePricing.equals(
                "yes",
                ignoreCase = true
            )
        ) {
            findViewById<TfTextView>(R.id.txtStorePricing_PrdoctPage).visibility =
                View.VISIBLE
            findViewById<AppCompatImageView>(R.id.imgStar_PrdoctPage).visibility =
                View.VISIBLE
        } else {
            findViewById<TfTextView>(R.id.txtStorePricing_PrdoctPage).visibility =
                View.INVISIBLE
            findViewById<AppCompatImageView>(R.id.imgStar_PrdoctPage).visibility =
                View.INVISIBLE
        }

        // The cached cart falls back to an empty list when it has no vendors, so an empty or
        // vendor-less cart leaves qty at 0.
        if (SharedPrefManager.getCartData(this) != null) {
            resultsStoreList = SharedPrefManager.getCartData(this)?.vendors?.toMutableList() ?: ArrayList()

            // Products of every vendor entry with this storeID are gathered, so several matching
            // entries add up in productCartList.
            for (i in 0 until resultsStoreList.size) {
                if (resultsStoreList[i].storeID == storeID) {
                    productCartList.addAll(resultsStoreList[i].products as MutableList<ProductCartServerless>)
                }
            }

            // When the product is already in the cart, the stepper replaces the add button and qty
            // takes that line's quantity; if the product appears twice, the last line wins.
            // Example: a line with quantity 3 sets qty to 3.
            for (i in 0 until productCartList.size) {
                if (productCartList[i].productID == productId) {
                    findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility =
                        View.GONE
                    findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility =
                        View.VISIBLE
                    qty = productCartList[i].quantity

                    // A saved note fills the special-instructions field only when non-null and
                    // non-empty; otherwise the field keeps its layout text.
                    if (productCartList[i].productNote != null && productCartList[i].productNote != ""
                    ) {
                        findViewById<TfEditText>(R.id.edtSpecialInst_ProductPage).setText(
                            productCartList[i].productNote
                        )
                    }
                }
            }
        }

        // The starting control depends on qty alone: qty 3 shows the stepper reading "3", while
        // qty 0 (product not in the cached cart) shows the add button.
        if (qty != 0) {
            findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility =
                View.VISIBLE
            findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility = View.GONE
            findViewById<TfTextView>(R.id.txtQty_Productpage).text = qty.toString()
        } else {
            findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility =
                View.GONE
            findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility = View.VISIBLE
        }
        // Similar items scroll horizontally, left to right.
        findViewById<RecyclerView>(R.id.rvSimilarItem_ProductPage).setLayoutManager(
            LinearLayoutManager(
                this,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        )
        // An adapter over the still-empty productList is attached at once so onResume always finds
        // a CategoryAdapter; getSimilarProducts swaps in a new one with the fetched items.
        findViewById<RecyclerView>(R.id.rvSimilarItem_ProductPage).setAdapter(
            CategoryAdapter(
                this,
                wishlistId,
                productList,
                productList.size,
                1,
                "",
                storeID,
                object : CategoryAdapter.OnAddToCart {
                    // Adapter taps reuse the page's cart methods, passing the row position through
                    // so the adapter's own lambda updates that row once the server accepts.
                    override fun onAddToCart(
                        productID: Int,
                        position: Int,
                        storeID: Int,
                        productName: String,
                        productImgURL: String,
                        price: Double,
                        quantity: Int,
                        incrementQuantityForProduct: (Int) -> Unit
                    ) {
                        addToCartApi(
                            productID,
                            storeID,
                            productName,
                            productImgURL,
                            price,
                            quantity,
                            position,
                            incrementQuantityForProduct
                        )
                    }

                    override fun onRemoveCart(
                        productID: Int,
                        position: Int,
                        storeID: Int,
                        productName: String,
                        imageUrl: String,
                        price: Double,
                        vendorID: String,
                        decrementQuantityForProduct: (Int) -> Unit
                    ) {
                        removeFromCartApi(
                            productID,
                            position,
                            storeID,
                            productName,
                            imageUrl,
                            price,
                            decrementQuantityForProduct
                        )
                    }

                    // Viewing more items has no action on this screen.
                    override fun onViewMoreItems(categoryId: String) {}
                })
        )

        // Similar products and wishlist state are fetched alongside the detail request queued
        // above.
        getSimilarProducts(storeID)

        findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).setOnClickListener {
            // Makes the product image tappable again; the imgPath handler turns that off while the
            // add button is showing.
            findViewById<AppCompatImageView>(R.id.imgPath_ProductPage).isClickable = true
            // Sends a total of 1 with position -1, since no list row is involved. Only after a 2xx
            // status does the lambda set qty to 1 and build an AddToCartDialog in "cart" mode,
            // kept in addToCartDialog so the 401 branch of addToCartApi can dismiss it.
            this.addToCartApi(productId, storeID, productName, productImgUrl, productPrice, 1, -1, {
                qty = 1
                addToCartDialog = AddToCartDialog(
                    this,
                    storeID,
                    productId,
                    "cart",
                    storeName,
                    productName,
                    productImgUrl,
                    productPrice,
                    object : AddToCartDialog.OnBackClick {
                        // The dialog reports the final quantity. This parameter shadows the field,
                        // hence this@ProductPageActivity. A positive value shows the stepper, with
                        // the dustbin at exactly 1 because the next decrement removes the line; 0
                        // brings back the add button. Example: 2 shows "2" with the minus icon.
                        override fun onBackClick(qty: Int) {
                            this@ProductPageActivity.qty = qty
                            findViewById<TfTextView>(R.id.txtQty_Productpage).text =
                                this@ProductPageActivity.qty.toString()
                            if (qty > 0) {
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility =
                                    View.GONE
                                findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility =
                                    View.VISIBLE
                                if (this@ProductPageActivity.qty == 1) {
                                    findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                                        ContextCompat.getDrawable(
                                            this@ProductPageActivity,
                                            R.drawable.ic_dustbin
                                        )
                                } else {
                                    findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                                        ContextCompat.getDrawable(
                                            this@ProductPageActivity,
                                            R.drawable.ic_remove
                                        )
                                }
                            } else {
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility =
                                    View.VISIBLE
                                findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility =
                                    View.GONE
                            }
                        }
                    })
            })
        }

        // The dustbin marks that the next decrement removes the product, matching the qty <= 1
        // branch in actionListner; any other starting qty, including 0, gets the minus icon.
        if (qty == 1) {
            findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_dustbin
                )
        } else {
            findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_remove
                )
        }

        // Runs last, after the layout's default heart is in place, so a matching wishlist entry
        // can replace it.
        WishlistProductId()
    }


    /**
     * Fetches the wishlist product IDs for the current mall with the session token. If this
     * product is among them, the returned list is cached via setWishListId and the heart filled.
     * With no match, an empty list or an error, the heart keeps its layout image. The like handler
     * later reads the heart drawable as the wishlist state.
     */
    private fun WishlistProductId() {
        val productDetailReq = WishlistOnlyProductIDReq()
        productDetailReq.mallID = PrefUtils.getMallId(this)
        ProductService.getWishlistOnlyProductID(
            PrefUtils.getSESSION(this),
            productDetailReq,
            object : ProductService.OnGetWishlistProductList {
                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                    if (!it.details.isNullOrEmpty()) {
                        // Each matching entry repeats the same two steps, so a duplicated ID
                        // changes nothing further.
                        for (i in it.details?.indices!!) {
                            if (it.details?.get(i)?.productID == productId) {
                                SharedPrefManager.setWishListId(this@ProductPageActivity, it.details)
                                findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).setImageResource(
                                    R.drawable.ic_heart_selected
                                )
                            }
                        }
                    }
                }

                override fun onError() {}
            })
    }


    /**
     * Asks for the first page of up to 25 products similar to productId in the given store, with
     * an empty search term. Offline it only shows a toast; onError does nothing, so the section
     * keeps its layout visibility.
     */
    private fun getSimilarProducts(storeID: Int) {
        if (Functions.isConnected(this)) {
            val similarProductReq = SimilarProductReq()
            similarProductReq.search = ""
            similarProductReq.pageNumber = 1
            similarProductReq.perpage = 25
            similarProductReq.productID = productId.toString()
            similarProductReq.storeID = storeID
            ProductService.getSimilarProduct(
                similarProductReq,
                object : ProductService.OnGetSimilarProductList {
                    override fun onGetSimilarProductList(it: BaseResponse<List<Product>>) {
                        // Statuses are compared as strings. A null status gets the alert dialog
                        // (unless the activity is finishing) and a log line.
                        if (it.status != null) {
                            // A "200" with items shows the section and replaces the adapter. A
                            // "200" with a null or empty list matches neither this branch nor
                            // "201", so nothing changes.
                            if (it.status == "200" && it.details != null && !it.details.isNullOrEmpty()) {
                                if (!it.details!!.isEmpty()) {
                                    findViewById<LinearLayout>(R.id.llSimilarProduct).visibility =
                                        View.VISIBLE
                                    // The server list becomes productList, and a fresh
                                    // CategoryAdapter is built over it with the same cart routing
                                    // as the first adapter in initViews.
                                    productList = it.details as MutableList<Product>
                                    findViewById<RecyclerView>(R.id.rvSimilarItem_ProductPage).setAdapter(
                                        CategoryAdapter(
                                            this@ProductPageActivity,
                                            wishlistId,
                                            it.details!!,
                                            it.details!!.size,
                                            1,
                                            "",
                                            storeID,
                                            object : CategoryAdapter.OnAddToCart {
                                                override fun onAddToCart(
                                                    productID: Int,
                                                    position: Int,
                                                    storeID: Int,
                                                    productName: String,
                                                    productImgURL: String,
                                                    price: Double,
                                                    quantity: Int,
                                                    incrementQuantityForProduct: (Int) -> Unit
                                                ) {
                                                    addToCartApi(
                                                        productID,
                                                        storeID,
                                                        productName,
                                                        productImgURL,
                                                        price,
                                                        quantity,
                                                        position,
                                                        incrementQuantityForProduct
                                                    )
                                                }

                                                override fun onRemoveCart(
                                                    productID: Int,
                                                    position: Int,
                                                    storeID: Int,
                                                    productName: String,
                                                    imageUrl: String,
                                                    price: Double,
                                                    vendorID: String,
                                                    decrementQuantityForProduct: (Int) -> Unit
                                                ) {
                                                    removeFromCartApi(
                                                        productID,
                                                        position,
                                                        storeID,
                                                        productName,
                                                        imageUrl,
                                                        price,
                                                        decrementQuantityForProduct
                                                    )
                                                }

                                                override fun onViewMoreItems(categoryId: String) {}
                                            })
                                    )
                                } else {
                                    findViewById<LinearLayout>(R.id.llSimilarProduct).visibility =
                                        View.GONE
                                }
                            } else if (it.status == "201") {
                                // Status "201" is the session-expiry sequence: the session is
                                // marked invalid, the cached cart and address are cleared, sign-in
                                // opens with the "product_page" source and this screen finishes.
                                // The detail response runs the same steps, and so do the cart
                                // calls on status 401.
                                Functions.showToast(
                                    this@ProductPageActivity,
                                    getString(R.string.session_time_out),
                                    MDToast.TYPE_ERROR
                                )
                                PrefUtils.setSessionValid(this@ProductPageActivity, false)
                                SharedPrefManager.setCartData(this@ProductPageActivity, null)
                                PrefUtils.setADDRESS(this@ProductPageActivity, "")
                                SignInActivity.launchActivity(
                                    this@ProductPageActivity,
                                    "product_page",
                                    false
                                )
                                finish()
                            }
                        } else {
                            if (!isFinishing) Functions.openAlertDialog(this@ProductPageActivity)
                            Log.e("ECONNRESET", "ECONNRESET")
                        }
                    }

                    override fun onError() {}
                })
        } else {
            Functions.showToast(this, getString(R.string.internet_connection), MDToast.TYPE_INFO)
        }
    }

    /**
     * Handles the product detail response. It is created with the activity, before productQuantity
     * below is initialised, but it is only invoked after the request queued in initViews
     * completes. Retrofit delivers enqueue callbacks on the Android main thread, which is why
     * views are updated directly here.
     */
    val responseCallback: Callback<BaseResponse<List<Product>>> =
        object : Callback<BaseResponse<List<Product>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<Product>>>,
                response: Response<BaseResponse<List<Product>>>,
            ) {
                // The indicator closes before any branch, so it goes away even when the body is
                // null and nothing else happens.
                closeProgress()
                if (response.body() != null) {
                    if (response.body()?.status != null) {
                        // Only the first product of details is used. Its name, imageURL, price and
                        // vendorID are asserted with !!, so a "200" product missing any of them
                        // throws here; a null stock quantity is stored as 0.
                        if (response.body()?.status == "200" && response.body()?.details != null && !response.body()?.details.isNullOrEmpty()) {
                            // These fields feed the add button, stepper, dialogs, wishlist
                            // analytics and the replacement sheet below, which read them after
                            // this point.
                            productName = response.body()?.details!![0].name!!
                            productImgUrl = response.body()?.details!![0].imageURL!!.toString()
                            productPrice = response.body()?.details!![0].price!!
                            productQuantity = response.body()?.details!![0].quantity ?: 0
                            vendorID = response.body()?.details!![0].vendorID!!

                            // Update description
                            val description = response.body()?.details!![0].description
                            // A null, empty or whitespace-only description hides the whole
                            // description block instead of showing it empty.
                            if (description.isNullOrBlank()) {
                                findViewById<LinearLayout>(R.id.llProductDescription)?.visibility =
                                    View.GONE
                            } else {
                                findViewById<TfTextView>(R.id.txtProductDescription_ProductPage)
                                    .text = description
                                findViewById<LinearLayout>(R.id.llProductDescription)?.visibility =
                                    View.VISIBLE
                            }

                            findViewById<TfTextView>(R.id.txtProdcuctName_ProductPage).text =
                                response.body()?.details!![0].name
                            findViewById<SimpleDraweeView>(R.id.imgItemproductPage).setImageURI(
                                response.body()?.details!![0].imageURL
                            )
                            // A product-viewed analytics event is recorded with the full product
                            // object on each successful detail response.
                            SegmentAnalytics.trackProductViewed(
                                this@ProductPageActivity,
                                response.body()?.details!![0]
                            )
                            // A regular price above the current price counts as a discount.
                            // Example: regular 25 and price 20 show "R" plus the formatted 20 in
                            // light blue, the regular 25 struck through, and "Save R" plus the
                            // formatted difference 5. An equal or lower regular price hides the
                            // savings views and shows only the current price in black.
                            if (response.body()?.details!![0].regular_price!!.toDouble() > response.body()?.details!![0].price!!.toDouble()) {
                                findViewById<TfTextView>(R.id.txtDiscount_ProductPage).visibility =
                                    View.VISIBLE
                                findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                                    View.VISIBLE
                                findViewById<TfTextView>(R.id.txtSavedRate_ProductPage).visibility =
                                    View.VISIBLE
                                findViewById<TfTextView>(R.id.imgProductDis_Productpage).visibility =
                                    View.VISIBLE
                                findViewById<TfTextView>(R.id.txtPriceRate_ProductPage).setTextColor(
                                    ContextCompat.getColor(
                                        this@ProductPageActivity,
                                        R.color.lightBlue
                                    )
                                )
                                findViewById<TfTextView>(R.id.txtDiscount_ProductPage).setTextColor(
                                    ContextCompat.getColor(
                                        this@ProductPageActivity,
                                        R.color.lightBlue
                                    )
                                )
                                // The strike-through flag is OR-ed into the existing paint flags,
                                // so the view's other text flags are kept.
                                findViewById<TfTextView>(R.id.txtSavedRate_ProductPage).paintFlags =
                                    findViewById<TfTextView>(R.id.txtSavedRate_ProductPage).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                                findViewById<TfTextView>(R.id.txtPriceRate_ProductPage).text = "R" +
                                        Functions.formatNumber(
                                            response.body()?.details!![0].price!!
                                        )
                                findViewById<TfTextView>(R.id.txtSavedRate_ProductPage).text = "R" +
                                        Functions.formatNumber(
                                            response.body()?.details!![0].regular_price!!.toDouble()
                                        )
                                findViewById<TfTextView>(R.id.txtDiscount_ProductPage).text = "Save R" +
                                        Functions.formatNumber(
                                            response.body()?.details!![0].regular_price!!.toDouble() - response.body()?.details!![0].price!!.toDouble()
                                        )
                            } else {
                                findViewById<TfTextView>(R.id.txtDiscount_ProductPage).visibility =
                                    View.GONE
                                findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                                    View.GONE
                                findViewById<TfTextView>(R.id.txtSavedRate_ProductPage).visibility =
                                    View.GONE
                                // INVISIBLE keeps this view's space, while the other savings views
                                // collapse with GONE.
                                findViewById<TfTextView>(R.id.imgProductDis_Productpage).visibility =
                                    View.INVISIBLE
                                findViewById<TfTextView>(R.id.txtPriceRate_ProductPage).setTextColor(
                                    ContextCompat.getColor(
                                        this@ProductPageActivity,
                                        R.color.black
                                    )
                                )
                                findViewById<TfTextView>(R.id.txtPriceRate_ProductPage).text = "R" +
                                        Functions.formatNumber(
                                            response.body()?.details!![0].price!!
                                        )
                            }

                            // Only a non-null stock quantity of 0 or less counts as out of stock;
                            // a null quantity takes the else branch and leaves the add button
                            // enabled.
                            if (response.body()?.details!![0].quantity != null && response.body()?.details!![0].quantity!! <= 0) {
                                findViewById<TextView>(R.id.txtOutOfStock)?.visibility =
                                    View.VISIBLE

                                // Disables and greys the add button so the product can't be added
                                // while out of stock.
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage)?.apply {
                                    isEnabled = false
                                    background = ContextCompat.getDrawable(
                                        this@ProductPageActivity,
                                        R.drawable.greyed_add_to_cart_rectangle
                                    )
                                }
                                // The item can't be had as asked: offer a replacement for it.
                                RunningLowItemBottomFragment().apply {
                                    // Gives the replacement sheet the store, product and price
                                    // fields set above; QUANTITY is the stock figure from the
                                    // response (0 when it was null), not the cart quantity qty.
                                    arguments = Bundle().apply {
                                        putInt("STORE_ID", storeID)
                                        putInt("PRODUCT_ID", productId)
                                        putString("PRODUCT_NAME", productName)
                                        putString("IMAGE_URL", productImgUrl)
                                        putInt("QUANTITY", productQuantity)
                                        putDouble("PRICE", productPrice)
                                    }
                                }.show(supportFragmentManager, null)
                            } else {
                                findViewById<TextView>(R.id.txtOutOfStock)?.visibility =
                                    View.GONE

                                // In stock, the button is enabled again; its background is not
                                // touched here.
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage)?.isEnabled =
                                    true
                            }

                            // The store name now comes from the product's own storeID, and an
                            // unknown store gives an empty string.
                            storeName = mallHomeStoreMap[response.body()?.details!![0].storeID]?.name ?: ""
                        } else if (response.body()?.status == "201") {
                            Functions.showToast(
                                this@ProductPageActivity,
                                getString(R.string.session_time_out),
                                MDToast.TYPE_ERROR
                            )
                            PrefUtils.setSessionValid(this@ProductPageActivity, false)
                            SharedPrefManager.setCartData(this@ProductPageActivity, null)
                            PrefUtils.setADDRESS(this@ProductPageActivity, "")
                            SignInActivity.launchActivity(
                                this@ProductPageActivity,
                                "product_page",
                                false
                            )
                            finish()
                        } else if (response.body()?.status == "400") {
                            // Status "400" shows the server message, or a fallback when it has
                            // none, then leaves the screen; any other status shows the fallback
                            // and leaves too.
                            Functions.showToast(
                                this@ProductPageActivity,
                                response.body()?.message ?: "Unfortunately this product is not available",
                                MDToast.TYPE_ERROR,
                                MDToast.LENGTH_LONG
                            )
                            onBackPressed()
                        } else {
                            Functions.showToast(
                                this@ProductPageActivity,
                                "Unfortunately this product is not available",
                                MDToast.TYPE_ERROR,
                                MDToast.LENGTH_LONG
                            )
                            onBackPressed()

                        }
                    } else {
                        // A body with a null status gets the alert dialog; a null body gets
                        // nothing beyond the closed progress indicator.
                        if (!isFinishing) Functions.openAlertDialog(this@ProductPageActivity)
                    }
                }
            }

            // A transport failure only closes the progress indicator; no message is shown and the
            // screen keeps its defaults.
            override fun onFailure(call: Call<BaseResponse<List<Product>>>, t: Throwable) {
                closeProgress()
            }
        }

    /**
     * Stock quantity from the detail response (0 when absent), passed to the replacement sheet; it
     * is separate from the cart quantity qty.
     */
    var productQuantity: Int = 0

    /**
     * Removes productID from the cart with the session token; storeID, name, image and price are
     * used only for the analytics event. position goes back unchanged to
     * decrementQuantityForProduct: -1 from the page's stepper, a row index from the adapter.
     */
    private fun removeFromCartApi(
        productID: Int,
        position: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        productPrice: Double,
        decrementQuantityForProduct: (Int) -> Unit,
    ) {
        if (!isFinishing) showProgress()

        // The removal event is tracked before the request, so it is recorded even when the server
        // call then fails.
        SegmentAnalytics.trackProductRemovedFromCart(
            this,
            productID.toString(),
            productName,
            productImgURL,
            productPrice,
            storeID
        )

        CartService.removeFromCartServerless(
            this,
            PrefUtils.getSESSION(this),
            productID.toString(),
            object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                    closeProgress()
                    // Any 2xx status counts as success. The lambda touches views, so it is posted
                    // with runOnUiThread whatever thread CartService calls back on; getCartApi
                    // then refreshes the cart.
                    if (status in 200..299) {
                        runOnUiThread { decrementQuantityForProduct(position) }
                        getCartApi()
                    } else if (status == 401) {
                        Functions.showToast(
                            this@ProductPageActivity,
                            response.message ?: baseContext.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@ProductPageActivity, false)
                        SharedPrefManager.setCartData(this@ProductPageActivity, null)
                        PrefUtils.setADDRESS(this@ProductPageActivity, "")
                        SignInActivity.launchActivity(
                            this@ProductPageActivity,
                            "product_page",
                            false
                        )
                        finish()
                    } else if (!isFinishing) {
                        Functions.showToast(
                            this@ProductPageActivity,
                            response.message ?: "Something went wrong, couldn't remove the item from your cart",
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                // Errors reported through onError are only logged; qty and the stepper stay as
                // they were.
                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[PRODUCT_PAGE_-_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            }
        )
    }

    /**
     * Sends productQuantity for productID in storeID with the session token. On a 2xx status it
     * runs incrementQuantityForProduct with position on the UI thread, then getCartApi. The page
     * always sends the desired total: the add button sends 1, plus sends qty + 1 and minus sends
     * qty - 1, so this call also lowers quantities.
     */
    private fun addToCartApi(
        productID: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        productPrice: Double,
        productQuantity: Int,
        position: Int,
        incrementQuantityForProduct: (Int) -> Unit,
    ) {
        if (!isFinishing) showProgress()

        val addToCartReq = AddToCartReqServerless()
        addToCartReq.quantity = productQuantity
        addToCartReq.storeID = storeID

        CartService.addToCartServerless(
            this,
            PrefUtils.getSESSION(this),
            productID.toString(),
            addToCartReq,
            object : CartService.OnModifyCart {
                override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                    closeProgress()
                    if (status in 200..299) {
                        runOnUiThread { incrementQuantityForProduct(position) }
                        getCartApi()
                    } else if (status == 401) {
                        // Dismisses the dialog left from an earlier successful add, if any, before
                        // the screen finishes for sign-in.
                        addToCartDialog?.dismiss()
                        Functions.showToast(
                            this@ProductPageActivity,
                            response.message ?: resources.getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@ProductPageActivity, false)
                        SharedPrefManager.setCartData(this@ProductPageActivity, null)
                        PrefUtils.setADDRESS(this@ProductPageActivity, "")
                        SignInActivity.launchActivity(
                            this@ProductPageActivity,
                            "product_page",
                            false
                        )
                        finish()
                    } else if (!isFinishing) {
                        Functions.showToast(
                            this@ProductPageActivity,
                            response.message ?: "Something went wrong, couldn't add the item to your cart",
                            MDToast.TYPE_ERROR
                        )
                    }
                }

                override fun onError(t: Throwable) {
                    closeProgress()
                    Log.e("[PRODUCT_PAGE_+_CART]", t.message ?: "")
                    t.printStackTrace()
                }
            }
        )
    }

    /**
     * Fetches the cart after a successful change. Every status except 401 calls
     * realizeChangeListeners, error statuses included. 401 runs the session-expiry sequence, and
     * onError does nothing.
     */
    private fun getCartApi() {
        CartService.getCartServerless(
            this,
            PrefUtils.getSESSION(this),
            object : CartService.OnGetCart {
                override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                    if (status in 200..299) {
                        realizeChangeListeners()
                    } else if (status == 401) {
                        Functions.showToast(
                            this@ProductPageActivity,
                            it.message ?: getString(R.string.session_time_out),
                            MDToast.TYPE_ERROR
                        )
                        PrefUtils.setSessionValid(this@ProductPageActivity, false)
                        SharedPrefManager.setCartData(this@ProductPageActivity, null)
                        PrefUtils.setADDRESS(this@ProductPageActivity, "")
                        SignInActivity.launchActivity(
                            this@ProductPageActivity,
                            "product_page",
                            false
                        )
                        finish()
                    } else {
                        realizeChangeListeners()
                    }
                }

                override fun onError() {}
            }
        )
    }

    /**
     * Wires the stepper, heart, close and image taps. Each handler reads the fields when tapped,
     * so it uses whatever responseCallback has set by then.
     */
    private fun actionListner() {

        findViewById<TfTextView>(R.id.txtDecrement_Productpage).setOnClickListener {
            // Runs only after the server accepts. It lowers qty by one, never below 0, and updates
            // the label. Reaching 1 shows the dustbin; reaching 0 hides the stepper and brings
            // back the add button. Example: qty 2 becomes 1 with the dustbin, and qty 1 becomes 0
            // with the add button.
            val decrementQuantityForProduct: (Int) -> Unit = {
                qty -= 1
                if (qty < 0) {
                    qty = 0
                }
                findViewById<TfTextView>(R.id.txtQty_Productpage).text = qty.toString()
                if (qty == 1) {
                    findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                        ContextCompat.getDrawable(this, R.drawable.ic_dustbin)
                } else if (qty == 0) {
                    findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility = View.GONE
                }
            }
            // At 1 or less the step removes the line, so removeFromCartApi is used; above 1 the
            // lower total goes through addToCartApi. Example: qty 3 sends quantity 2.
            if (qty <= 1) {
                this.removeFromCartApi(productId, -1, storeID, productName, productImgUrl, productPrice, decrementQuantityForProduct)
            } else {
                this.addToCartApi(
                    productId,
                    storeID,
                    productName,
                    productImgUrl,
                    productPrice,
                    qty - 1,
                    -1,
                    decrementQuantityForProduct
                )
            }
        }

        findViewById<TfTextView>(R.id.txtIncrement_Productpage).setOnClickListener {
            // Sends qty + 1 as the new total. On success qty rises by one and the minus icon
            // replaces the dustbin, since the quantity is then at least 2.
            this.addToCartApi(productId, storeID, productName, productImgUrl, productPrice, qty + 1, -1, {
                qty += 1
                findViewById<TfTextView>(R.id.txtDecrement_Productpage)?.background =
                    ContextCompat.getDrawable(this, R.drawable.ic_remove)
                findViewById<TfTextView>(R.id.txtQty_Productpage)?.text = qty.toString()
            })
        }

        findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).setOnClickListener {
            // Wishlist changes need a valid session and a real user; otherwise sign-in opens with
            // the "dashboard" source. The current state is read from the heart itself, by
            // comparing its drawable's constant state with that of the selected or unselected
            // resource.
            if (PrefUtils.isSessionValid(this) && PrefUtils.isRealUser(this)) {
                if (findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).drawable
                        .constantState != null && findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).drawable
                        .constantState!!.equals(
                            resources.getDrawable(R.drawable.ic_heart_not_selected).constantState
                        )
                ) {
                    // Empty heart: ShoppingListDialog opens for this product and store. Once an
                    // item is added, the wishlist IDs are fetched again; if this product is among
                    // them, the list is cached, the heart filled and a favoured event tracked.
                    ShoppingListDialog(
                        this,
                        productId.toString(),
                        storeID,
                        object : ShoppingListDialog.OnAddWishItemClick {
                            override fun onaddwishItemClick(item: Int) {
                                val productDetailReq = WishlistOnlyProductIDReq()
                                productDetailReq.mallID = PrefUtils.getMallId(this@ProductPageActivity)
                                ProductService.getWishlistOnlyProductID(
                                    PrefUtils.getSESSION(this@ProductPageActivity),
                                    productDetailReq,
                                    object : ProductService.OnGetWishlistProductList {
                                        override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                            if (!it.details.isNullOrEmpty()) {
                                                for (i in it.details?.indices!!) {
                                                    if (it.details?.get(i)?.productID == productId) {
                                                        SharedPrefManager.setWishListId(
                                                            this@ProductPageActivity,
                                                            it.details!!
                                                        )
                                                        findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).setImageResource(
                                                            R.drawable.ic_heart_selected
                                                        )
                                                        SegmentAnalytics.trackProductFavoured(
                                                            this@ProductPageActivity,
                                                            productId.toString(),
                                                            productName,
                                                            productPrice,
                                                            storeID,
                                                            vendorID.toString()
                                                        )
                                                    }
                                                }
                                            }
                                        }

                                        override fun onError() {}
                                    })

                            }

                            override fun onError() {}
                        })
                } else {
                    if (findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).drawable
                            .constantState != null && findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).drawable
                            .constantState!!.equals(
                                resources.getDrawable(R.drawable.ic_heart_selected).constantState
                            )
                    ) {
                        // Filled heart: the product is removed from the wishlist with the same
                        // product-and-store request used for the detail call. A heart matching
                        // neither drawable triggers nothing.
                        val productDetailReq =
                            ProductDetailReq(productId.toString(), storeID)
                        ProductService.removeWishlist(
                            PrefUtils.getSESSION(this), productDetailReq,
                            object : ProductService.OnRemoveWishlistProductList {
                                override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                    // The response status is not checked: any response empties the
                                    // heart and calls getWishList.
                                    findViewById<AppCompatImageView>(R.id.imgLike_ProductPage).setImageResource(
                                        R.drawable.ic_heart_not_selected
                                    )
                                    getWishList()
                                }

                                override fun onError() {
                                }
                            })
                    }
                }
            } else {
                SignInActivity.launchActivity(
                    this,
                    "dashboard"
                )
            }
        }

        findViewById<AppCompatImageView>(R.id.imgClose).setOnClickListener { onBackPressed() }

        // The image opens AddToCartDialog in "toggle" mode only while the stepper shows, that is
        // when the product is in the cart. While the add button is visible, the tap instead makes
        // the image unclickable until the add button's handler re-enables it.
        findViewById<AppCompatImageView>(R.id.imgPath_ProductPage).setOnClickListener {
            if (findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility == View.VISIBLE) {
                findViewById<AppCompatImageView>(R.id.imgPath_ProductPage).isClickable = false
            } else {
                AddToCartDialog(
                    this,
                    storeID,
                    productId,
                    "toggle",
                    storeName,
                    productName,
                    productImgUrl,
                    productPrice,
                    object : AddToCartDialog.OnBackClick {
                        // Same sync as the add button's dialog: qty takes the dialog's value, a
                        // positive value shows the stepper with the dustbin at exactly 1, and 0
                        // brings back the add button.
                        override fun onBackClick(qty: Int) {
                            this@ProductPageActivity.qty = qty
                            findViewById<TfTextView>(R.id.txtQty_Productpage).text = this@ProductPageActivity.qty.toString()
                            if (qty > 0) {
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility = View.GONE
                                findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility = View.VISIBLE
                                if (this@ProductPageActivity.qty == 1) {
                                    findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                                        ContextCompat.getDrawable(this@ProductPageActivity, R.drawable.ic_dustbin)
                                } else {
                                    findViewById<TfTextView>(R.id.txtDecrement_Productpage).background =
                                        ContextCompat.getDrawable(this@ProductPageActivity, R.drawable.ic_remove)
                                }
                            } else {
                                findViewById<TfTextView>(R.id.btnAddToCart_ProductPage).visibility = View.VISIBLE
                                findViewById<LinearLayout>(R.id.txtCartItem_ProductPage).visibility = View.GONE
                            }
                        }
                    })
            }
        }
    }
}
