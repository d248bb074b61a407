/*
 * Shows product search results in a RecyclerView, each row with price and discount, stock state, a
 * wishlist heart and cart quantity controls. Cart quantities are read from the cart data in
 * SharedPrefManager for this store and kept in a map keyed by row position, and onBindViewHolder
 * reads that map to choose between the add button and the plus and minus stepper. Cart taps go out
 * through OnAddToCart together with a lambda that updates the local count and redraws the list.
 * Wishlist taps call ProductService. Row taps open the product page and, when the Algolia flag is
 * set, also send Insights click events.
 */
package za.co.garnero.onecart.adapter

import android.content.Context
import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.algolia.instantsearch.insights.Insights
import com.algolia.instantsearch.insights.event.EventObjects
import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.ShoppingListDialog
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * The wishListId list is captured once at construction and only read here, so hearts set at bind
 * time reflect that snapshot; later wishlist changes appear through direct icon updates in the
 * click handlers.
 */
class SearchAdapter(
    val context: BaseActivity,
    private val wishListId: List<WishlistOnlyProductIDResponse>,
    val categoryId: String,
    val storeID: Int,
    var onAddToCart: OnAddToCart
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read only by the LOADING branch of onBindViewHolder, where a false value hides the progress
     * bar; addLoadingFooter and removeLoadingFooter only flip it and do not notify the adapter.
     */
    private var isLoadingAdded: Boolean = false

    /**
     * Row source: each index here is an adapter position, and getItemCount returns its size.
     */
    var productList: MutableList<SearchProduct> = ArrayList()
    /**
     * Rebuilt from SharedPrefManager's cart vendors on each updateQuantityHashMap call.
     */
    var resultsStoreList: MutableList<ResultsStore> = ArrayList()
    /**
     * Products from the cart vendors whose storeID matches this adapter's storeID, collected by
     * updateQuantityHashMap.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    /**
     * When true, a row tap also reports Insights click events; set through setSearchFlag.
     */
    var isAlgoliaSearch: Boolean = false


    /**
     * Time of the last accepted row tap, from SystemClock.elapsedRealtime, used to drop taps that
     * come within 1000 ms of it.
     */
    private var mLastClickTime: Long = 0
    var context1: Context? = null
    /**
     * Set to the tapped row's position by the add-to-cart button before the product fields are
     * read for the callback and analytics.
     */
    private var currentSelectedPosition: Int = -1
    /**
     * Maps a row position in productList to its cart quantity stored as a string; only quantities
     * above zero are put here, and a missing key means 0.
     */
    var hashMapTest = HashMap<Int, String>()


    init {
        context1 = context
    }

    /**
     * True when productList is empty, because getItemCount returns the list size.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder

        // The POSITION_0 bit is set only for position 0, so the cart quantities are reread from
        // preferences when the first row's holder is created, e.g. viewType 5 (4 or 1) passes this
        // test.
        if (viewType and POSITION_0 == POSITION_0)
            updateQuantityHashMap()

        // Masks off the POSITION_0 bit so 5 becomes ITEM (1) and 6 would become LOADING (2); any
        // other value throws.
        when (viewType and POSITION_0.inv()) {
            ITEM -> {
                val viewItem = inflater.inflate(R.layout.item_product_detail, parent, false)
                viewHolder = CurrentOrderViewHolder(viewItem)
            }

            LOADING -> {
                val loadingLayout = inflater.inflate(R.layout.item_progress, parent, false)
                viewHolder = LoadingVH(loadingLayout)
            }

            else -> throw TypeNotPresentException("ITEM and LOADING", null)
        }
        return viewHolder
    }

    fun setSearchFlag(isAlgoliaSearch : Boolean) {
        this.isAlgoliaSearch = isAlgoliaSearch
    }

    /**
     * Rebuilds hashMapTest from the stored cart. When getCartData returns null the map is left as
     * it is. Otherwise every cart product of this store is matched by productID against
     * productList IDs, and each match with quantity above zero is stored at the matching list
     * index.
     */
    fun updateQuantityHashMap() {
        if (SharedPrefManager.getCartData(context) != null) {
            // A null vendors list gives an empty list, so no quantities are recorded.
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors?.toMutableList() ?: ArrayList<ResultsStore>()
            // Cleared before refilling so products no longer in the cart lose their count.
            hashMapTest.clear()
            productCartList.clear()
            for (i in resultsStoreList.indices) {
                if (resultsStoreList[i].storeID == storeID)
                    productCartList.addAll(resultsStoreList[i].products)
            }

            for (i in productCartList.indices) {
                // If a product ID appears at several list indexes, every index gets the cart
                // quantity.
                for (j in productList.indices) {
                    if (productCartList[i].productID == productList[j].ID) {
                        val qty = productCartList[i].quantity
                        if (qty > 0) {
                            hashMapTest[j] = qty.toString()
                        }
                    }
                }
            }
        }
    }


    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * Combines a base type with the POSITION_0 flag: position 0 of a product row gives 4 or 1 = 5,
     * position 3 gives 1, and a position equal to productList.size would give LOADING.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = 0
        if (position == 0) {
            viewType = viewType or POSITION_0
        }
        return if (position == productList.size) {
            viewType or LOADING
        } else {
            viewType or ITEM
        }
    }


    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, pos: Int) {
        var viewHolder = holder1
        // Uses the holder's current adapter position instead of the pos argument. The click
        // listeners below capture this value, so they act on the row as it was at bind time.
        val position: Int = viewHolder.getAdapterPosition()
        // Masks POSITION_0 off so the first row binds like any other item.
        when (getItemViewType(position) and POSITION_0.inv()) {
            ITEM -> {
                viewHolder as CurrentOrderViewHolder
                viewHolder.setProduct(productList[position])

                // Quantity from the cart map, 0 when this position has no entry. The lambdas and
                // click listeners below capture this local var and change it.
                var qty = if (hashMapTest[position] == null) 0 else hashMapTest[position]!!.toInt()

                // With a quantity, the add button is hidden and the stepper with its count is
                // shown; otherwise the reverse. Both branches set every visibility because holders
                // are reused between rows.
                if(qty > 0) {
                    viewHolder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                        .visibility = View.INVISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                        .visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                        .visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text =
                        qty.toString()
                    // At a count of 1 the minus button shows a dustbin, matching the decrement
                    // listener, which calls onRemoveCart when qty is 1 or less.
                    if (qty == 1) {
                        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_dustbin
                                )
                            )
                    } else {
                        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                            .setImageDrawable(
                                ContextCompat.getDrawable(
                                    context,
                                    R.drawable.ic_remove
                                )
                            )
                    }
                }
                else {
                    viewHolder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                        .visibility = View.VISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                        .visibility = View.INVISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                        .visibility = View.INVISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility = View.INVISIBLE
                }


                // Reset to the empty heart first because a recycled holder may still show a
                // previous row's selected heart; the loop then marks it if the product ID is in
                // wishListId.
                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                    .setImageResource(R.drawable.ic_heart_not_selected)
                for (i in wishListId.indices) {

                    if (wishListId[i].productID == productList[position].ID)
                        viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                            .setImageResource(R.drawable.ic_heart_selected)
                }

                // No discount is shown when price is 0.0 or regular_price is not above price; the
                // regular price is then shown in black, e.g. regular 30 and price 30 shows R plus
                // 30 formatted by Functions.formatNumber.
                if(productList[position].price == 0.0 || productList[position].regular_price <= productList[position].price) {

                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                        View.INVISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                        View.INVISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                        View.INVISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility =
                        View.INVISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                        .setTextColor(ContextCompat.getColor(context, R.color.black))
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setTextColor(ContextCompat.getColor(context, R.color.black))
                    viewHolder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                        .setImageURI(productList[position].imageURL)
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].regular_price)
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                }
                else {

                    // Discount case, e.g. regular_price 50 and price 40: the rate shows 40, the
                    // struck-through old rate shows 50, and the saving shows Save R plus the
                    // difference 10, each formatted by Functions.formatNumber, in light blue.
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility =
                        View.VISIBLE
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                        .setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                        .setPaintFlags(viewHolder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)
                    viewHolder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                        .setImageURI(productList[position].imageURL)
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].price)
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).text =
                        "R" + Functions.formatNumber(productList[position].regular_price)
                    viewHolder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).text =
                        "Save R" + Functions.formatNumber(productList[position].regular_price - productList[position].price)
                }

                // Given a position, raises the captured qty by one, stores it in hashMapTest under
                // that position and redraws the whole list. It is passed to the OnAddToCart
                // callbacks and does nothing until one of them calls it.
                val incrementQuantityForProduct = { position1: Int ->
                    qty++
                    hashMapTest[position1] = qty.toString()
                    notifyDataSetChanged()
                }

                // Given a position, lowers the captured qty, clamped at 0. At 0 it removes the map
                // entry, so the rebind shows the add button again; otherwise it stores the new
                // count. Then it redraws the list.
                val decrementQuantityForProduct = { position2: Int ->
                    qty = qty.minus(1)
                    if (qty < 0) {
                        qty = 0
                    }
                    if (qty == 0) {
                        hashMapTest.remove(position2)
                    } else {
                        hashMapTest[position2] = qty.toString()
                    }
                    notifyDataSetChanged()
                }

                // Requests a cart quantity of qty + 1, so 1 for a row not yet in the cart, handing
                // over the increment lambda, and records a Segment product-added event with the
                // sale price.
                viewHolder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener { view ->
                    currentSelectedPosition = position
                    onAddToCart.onAddToCart(productList[currentSelectedPosition].ID, position,storeID,productList[currentSelectedPosition].name,
                        productList[currentSelectedPosition].imageURL, productList[currentSelectedPosition].regular_price, qty + 1,incrementQuantityForProduct)
                    SegmentAnalytics.trackProductAddedToCart(
                        context,productList[currentSelectedPosition].ID.toString(),productList[currentSelectedPosition].name,productList[currentSelectedPosition].imageURL,productList[currentSelectedPosition].price,storeID)
                }

                // At a count of 1 or less the row asks for removal; above that it asks for qty -
                // 1, e.g. 3 requests 2. Both hand over the decrement lambda.
                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setOnClickListener { v ->
                    if (qty <= 1) {
                        onAddToCart.onRemoveCart(
                            productList[position].ID, position,storeID,productList[position].name,productList[position].imageURL, productList[position].regular_price, decrementQuantityForProduct)
                    } else {
                        onAddToCart.onAddToCart(
                            productList[position].ID, position,storeID,productList[position].name,productList[position].imageURL, productList[position].regular_price, qty - 1,decrementQuantityForProduct)
                    }
                }

                // Requests one more than the current count and hands over the increment lambda.
                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton).setOnClickListener { v ->
                    onAddToCart.onAddToCart(
                        productList[position].ID, position,storeID,productList[position].name,productList[position].imageURL, productList[position].regular_price, qty + 1,incrementQuantityForProduct)
                }

                // Only a valid session whose user PrefUtils reports as real can change the
                // wishlist; any other user is sent to SignInActivity with the dashboard argument.
                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setOnClickListener { view ->
                    if(PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        // On a signed-in session the wishlist action runs on this tap.
                        run<Unit> {
                                // The wishlist state is taken from the heart currently shown, by
                                // comparing drawable constant states: the empty heart leads to the
                                // add flow and the filled heart to the remove flow.
                                if (viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                                        .drawable.constantState ==
                                    context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState
                                ) {
                                    // The dialog does the adding itself; on its success callback
                                    // the wishlist IDs for the current mall are fetched again to
                                    // confirm that this product is now in them.
                                    ShoppingListDialog(context, productList[position].ID.toString(),storeID,
                                        object : ShoppingListDialog.OnAddWishItemClick {
                                            override fun onaddwishItemClick(item: Int) {
                                                val wishlistOnlyProductIDReq = WishlistOnlyProductIDReq()
                                                wishlistOnlyProductIDReq.mallID = PrefUtils.getMallId(context)
                                                ProductService.getWishlistOnlyProductID(
                                                    PrefUtils.getSESSION(context),
                                                    wishlistOnlyProductIDReq,
                                                    object : ProductService.OnGetWishlistProductList {
                                                        override fun onGetWishlistProductList(response: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                            if (response.details != null && !response.details!!.isEmpty()) {
                                                                for (i in 0 until response.details!!.size) {
                                                                    // Only when the fresh list holds this product are
                                                                    // the stored wishlist IDs replaced, the heart filled
                                                                    // and a Segment favoured event sent with the regular
                                                                    // price and vendor ID.
                                                                    if (response.details!![i].productID == productList[position].ID) {
                                                                        SharedPrefManager.setWishListId(context, response.details!!)
                                                                        viewHolder.itemView
                                                                            .findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                                                                            .setImageResource(R.drawable.ic_heart_selected)

                                                                        var vendorID = productList[position].vendorID

                                                                        SegmentAnalytics.trackProductFavoured(
                                                                            context,productList[position].ID.toString(),productList[position].name,productList[position].regular_price,0,vendorID.toString()
                                                                        )
                                                                    }
                                                                }
                                                            }
                                                        }

                                                        // Fetch errors leave the heart empty.
                                                        override fun onError() {}
                                                    })

                                            }

                                            override fun onError() {

                                            }
                                        })
                                } else if(viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState ==
                                        context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                                    // The removal request identifies the product by its ID as a
                                    // string plus its vendorID.
                                    val req = ProductDetailReq(productList[position].ID.toString(),productList[position].vendorID)
                                    ProductService.removeWishlist(
                                        PrefUtils.getSESSION(context),
                                        req,
                                        object : ProductService.OnRemoveWishlistProductList {
                                            // After a successful removal the heart is emptied and
                                            // the activity's getWishList is called.
                                            override fun onRemoveWishlistProductList(response: BaseResponse<Any>) {
                                                viewHolder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                                                    .setImageResource(R.drawable.ic_heart_not_selected)
                                                context.getWishList()
                                            }

                                            override fun onError() {

                                            }
                                        }
                                    )
                                }
                            }
                    }
                    else {
                        // Users who fail the session or real-user check are sent to sign in
                        // instead.
                        SignInActivity.launchActivity(context,"dashboard")
                    }
                }

                viewHolder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).setOnClickListener { v ->
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return@setOnClickListener
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    // Opens the product by productID when it is positive, otherwise by ID, e.g.
                    // productID 0 with ID 812 opens 812.
                    ProductPageActivity.launchActivity(context, if(productList[position].productID>0) productList[position].productID else productList[position].ID,productList[position].vendorID,storeID)

                    if (isAlgoliaSearch){
                        // The session string becomes the Insights user token: each character other
                        // than a letter, digit or space turns into a dash and the result is cut to
                        // 64 characters, e.g. ab:c@1 becomes ab-c-1.
                        var userToken = PrefUtils.getSESSION(context)
                        var regex = Regex("[^A-Za-z0-9 ]")
                        userToken = regex.replace(userToken, "-")
                        if(userToken.length > 64){
                            userToken = userToken.substring(0,64)
                        }
                        // Each Insights call is wrapped on its own so that a failure in the plain
                        // click event still lets the after-search event be sent; exceptions are
                        // only printed.
                        try {
                            Insights.shared("products").setUserToken(userToken)
                            Insights.shared("products").clicked("Product clicked", EventObjects.IDs(productList[position].ID.toString()))
                        }
                        catch (e : Exception){
                            println(e)
                        }
                        try {
                            Insights.shared("products").setUserToken(userToken)
                            // The after-search click event carries the product's queryID and the
                            // row position given to Algolia.
                            Insights.shared("products").clickedAfterSearch("Product clicked",productList[position].queryID,EventObjects.IDs(productList[position].ID.toString()), listOf(position))
                        }
                        catch (e : Exception){
                           println(e)
                        }
                    }
                }
            }
            LOADING ->{
                // The progress bar is only hidden here and never made visible again, so a reused
                // loading holder stays hidden after isLoadingAdded was false.
                var loadingVH = viewHolder as LoadingVH
                if (!isLoadingAdded) {
                    loadingVH.mProgressBar.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Appends one product and notifies an insert at the new last index; quantities are not
     * refreshed here.
     */
    fun add(r: SearchProduct) {
        productList.add(r)
        notifyItemInserted(productList.size - 1)
    }

    /**
     * After appending, cart quantities are recomputed against the now longer list and every row is
     * redrawn.
     */
    fun addAll(moveResults: List<SearchProduct>) {
        for (result in moveResults) {
            add(result)
        }
        updateQuantityHashMap()
        notifyDataSetChanged()
    }

    /**
     * The quantity map is cleared with the list because its keys are positions in that list.
     */
    fun clear(){
        productList.clear()
        hashMapTest.clear()
        notifyDataSetChanged()
    }

    fun addLoadingFooter() {
        isLoadingAdded = true
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false
    }

    /**
     * The adapter only asks for cart changes: each call carries the product, its row position, the
     * store and the wanted quantity, plus a lambda that takes a position and updates this
     * adapter's local count.
     */
    interface OnAddToCart {
        fun onAddToCart(
            productID: Int, position: Int,storeID: Int,productName: String,productImgURL: String, price: Double, quantity: Int,incrementQuantityForProduct: (Int) -> Unit
        )
        fun onRemoveCart(productID: Int, position: Int,storeID: Int,productName: String,productImgURL: String, price: Double,decrementQuantityForProduct: (Int) -> Unit)
    }

    /**
     * Holds one product row; setProduct only sets the stock state, and every other field is set in
     * onBindViewHolder.
     */
    inner class CurrentOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null quantity counts as in stock; zero or below shows the out-of-stock label, disables
         * the add button and gives it a grey background. Both branches set all three fields, since
         * holders are reused between rows.
         */
        fun setProduct(searchProduct: SearchProduct) {
            if(searchProduct.quantity !=null && searchProduct.quantity!! <=0){
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background = ContextCompat.getDrawable(context,R.drawable.greyed_add_to_cart_rectangle)
            }
            else
            {

                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                    ContextCompat.getDrawable(context,R.drawable.btn_todayspecial_rectangle)
            }
        }

    }

    /**
     * Holder for the progress footer row; the progress bar is looked up once when the holder is
     * built.
     */
    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
       val mProgressBar: ProgressBar

        init {
            mProgressBar = itemView.findViewById(R.id.loadmore_progress) as ProgressBar
        }

        override fun onClick(view: View) {
            
        }
    }

    /**
     * ITEM and LOADING are the base view types, and POSITION_0 is a separate bit that
     * getItemViewType adds on top of them, so the two are combined with or and split with and plus
     * its inverse.
     */
    companion object {
        const val ITEM = 1
        const val LOADING = 2
        // Extra view-type bit marking the first row; creating it refreshes the cart quantities
        const val POSITION_0 = 4
    }
}
