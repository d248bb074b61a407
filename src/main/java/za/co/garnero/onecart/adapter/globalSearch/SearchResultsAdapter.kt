/*
 * Backs a RecyclerView of search-result product rows with cart, wishlist and analytics actions.
 * Products enter through add or addAll, and onBindViewHolder draws each row from productList plus
 * the per-row cart quantity held in hashMapTest. onCreateViewHolder rebuilds that map from the
 * saved cart data for storeID whenever it creates a holder whose view type carries the POSITION_0
 * bit. Cart taps change nothing locally: they go to the OnAddToCart listener with the target
 * quantity and a lambda that updates hashMapTest and redraws the list. Wishlist taps call
 * ProductService and flip the heart icon when the call succeeds. Row taps open the product page
 * and send Insights click events.
 */
package za.co.garnero.onecart.adapter.globalSearch

import android.annotation.SuppressLint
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
import za.co.garnero.onecart.model.globalSearch.ProductItem
import za.co.garnero.onecart.model.reqPojo.ProductDetailReq
import za.co.garnero.onecart.model.reqPojo.WishlistOnlyProductIDReq
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * The adapter holds a reference to the hosting activity, the wishlist entries used to mark hearts,
 * the store whose cart lines are shown, and the listener that performs every cart change.
 */
class SearchResultsAdapter(context: BaseActivity, private val wishListId: List<WishlistOnlyProductIDResponse>, val categoryId: String, val storeID: Int,var onAddToCart: OnAddToCart) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View types are small integers with a separate marker bit. getItemViewType ORs POSITION_0
     * into the type of the first row, and both onCreateViewHolder and onBindViewHolder mask that
     * bit off before choosing ITEM or LOADING.
     */
    companion object {

        const val ITEM = 1
        const val LOADING = 2
        const val POSITION_0 = 0b0100
    }

    /**
     * The activity is kept as a BaseActivity so the wishlist removal path can call its
     * getWishList().
     */
    val context: BaseActivity
    var productList: MutableList<ProductItem> = ArrayList()
    /**
     * This flag is only read when a LOADING row is bound, where false hides the progress bar.
     */
    private var isLoadingAdded = false
    /**
     * One timestamp is shared by all rows, so the 1000 ms tap guard applies across the whole list,
     * not per row.
     */
    private var mLastClickTime: Long = 0
    var resultsStoreList: List<ResultsStore> = emptyList()
    /**
     * Holds the cart lines of the vendor whose storeID matches this adapter's storeID, refilled
     * each time the cart map is rebuilt.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    /**
     * Set to the row position when its Add to cart button is tapped.
     */
    private var currentSelectedPosition = -1
    /**
     * Maps an adapter position to that product's cart quantity, stored as a string. A key is
     * present only while the quantity is above zero.
     */
    var hashMapTest = HashMap<Int,String>()
    /**
     * This is the same object as context, typed as a nullable Context.
     */
    var context1: Context? = null


    init {
        this.context = context
        context1 = this.context
    }

    /**
     * Returns true when productList is empty, because itemCount is the list size.
     */
    fun isEmpty(): Boolean {
        return itemCount == 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        // Infix and binds tighter than ==, so this tests whether the marker bit is set. The
        // rebuild runs only when a holder is created for the first row and cart data exists, not
        // on every bind.
        if (viewType and POSITION_0 == POSITION_0 && SharedPrefManager.getCartData(context) != null) {
            // A missing vendors list falls back to empty, which leaves both the cart list and the
            // map empty.
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: emptyList()
            // Both collections are cleared first so quantities from an earlier cart state do not
            // linger.
            hashMapTest.clear()
            productCartList.clear()
            for (i in resultsStoreList.indices) {
                if (resultsStoreList[i].storeID == storeID) {
                    productCartList.addAll(
                        resultsStoreList[i].products
                    )
                }
            }

            // Matches cart lines to products by ID and keys the result by list index. Example: a
            // cart line with productID 42 and quantity 3, where productList[2].ID is 42, gives
            // hashMapTest[2] = "3".
            for (i in productCartList.indices) {
                for (k in productList.indices) {
                    if (productCartList[i].productID == productList[k].ID) {
                        val getQty =
                            productCartList[i].quantity

                                // Zero quantities get no key, so those rows bind with the Add to
                                // cart button showing.
                                if(getQty > 0)
                                    hashMapTest[k] = getQty.toString()

                    }
                }
            }
        }


        // The marker bit is masked off before choosing a layout. Example: the first row of a
        // 5-item list has type 4 or 1 = 5, and 5 and the inverse of 4 gives 1, so ITEM. Any other
        // result throws TypeNotPresentException.
        return when (viewType and POSITION_0.inv()) {
            ITEM -> {
                val viewItem = inflater.inflate(R.layout.item_product, parent, false)
                CurrentOrderViewHolder(viewItem)

            }
            LOADING -> {
                val viewLoading = inflater.inflate(R.layout.item_progress, parent, false)
                LoadingVH(viewLoading)
            }
            else ->throw TypeNotPresentException("ITEM and LOADING",null)
        }

    }


    /**
     * Only products are counted; no extra row is added for the loading indicator.
     */
    override fun getItemCount(): Int {
        return productList.size
    }

    override fun getItemViewType(position: Int): Int {

        // Example: with 10 products, position 0 returns 4 or 1 = 5, position 3 returns 1, and a
        // position equal to 10 would return LOADING.
        val isPositionMarker = if(position == 0) POSITION_0 else 0
        return (isPositionMarker) or ((if (position == productList.size) LOADING else ITEM))
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The parameter is shadowed by the holder's current adapter position, and every click
        // listener below captures this value.
        val position = viewHolder.adapterPosition
        // getItemViewType is recomputed here and masked the same way as in onCreateViewHolder.
        when (getItemViewType(position) and POSITION_0.inv()) {
            ITEM -> {

                val holder = viewHolder as CurrentOrderViewHolder

                // The lambdas and listeners below capture this local, so each bound row carries
                // its own quantity until the next rebind.
                var qty = 0

                // setProduct runs first so the stock state of the Add to cart button is set before
                // the quantity branch below changes its visibility.
                holder.setProduct(productList[position])
                if (hashMapTest[position] != null) {
                     qty = hashMapTest[position]?.toInt() ?: 0
                }

                // A positive quantity swaps the Add to cart button for the minus, plus and count
                // controls. Otherwise the button shows and the controls hide.
                if (qty > 0) {

                    holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                        .setVisibility(View.INVISIBLE)
                    holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text =
                        qty.toString()

                    // At quantity 1 the minus button shows a dustbin, because the next minus tap
                    // goes to onRemoveCart rather than onModifyCart.
                    if (qty==1){
                        holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
                        )
                    }else{
                        holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setImageDrawable(
                            ContextCompat.getDrawable(context, R.drawable.ic_remove)
                        )
                    }
                } else {

                    holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                        .setVisibility(View.INVISIBLE)
                    holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                        .setVisibility(View.INVISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct)
                        .setVisibility(View.INVISIBLE)
                }


                // Holders are reused, so the heart is reset first; without this a recycled row
                // would keep the previous product's selected heart.
                holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_not_selected)

                // Any wishListId entry with a matching productID marks the heart as selected.
                for (i in wishListId.indices) {
                    if (wishListId[i].productID == productList[position].ID) {
                        holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(
                            R.drawable.ic_heart_selected
                        )
                    }
                }

                // A price of 0.0 is treated like having no discount. The regular price alone is
                // shown, and the savings views are hidden.
                val isMarkdown = productList[position].price == 0.0

                // The discount layout appears only when regular_price is strictly greater than a
                // non-zero price. Equal prices fall into this plain branch.
                if(isMarkdown || !(productList[position].regular_price > productList[position].price))
                {
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setVisibility(View.INVISIBLE)

                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket)
                        .setVisibility(View.INVISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                        .setVisibility(View.INVISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.imgProductDis)
                        .setVisibility(View.INVISIBLE)

                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.black))
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.black))

                    holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                        .setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R"+ Functions.formatNumber(productList[position].regular_price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                }
                else {
                    // Example: regular_price 50.0 and price 40.0 show the price as the main rate,
                    // R50 struck through as the old rate, and Save R followed by
                    // formatNumber(10.0).
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setVisibility(View.VISIBLE)

                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                        .setVisibility(View.VISIBLE)
                    holder.itemView.findViewById<TfTextView>(R.id.imgProductDis)
                        .setVisibility(View.VISIBLE)

                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.lightBlue))
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                        .setTextColor(ContextCompat.getColor(context!!, R.color.lightBlue))
                    // The strike-through flag is ORed into the existing paint flags so other flags
                    // on the view stay as they are.
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                        .setPaintFlags(
                            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                                .getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG
                        )

                    holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text =
                        "R"+ Functions.formatNumber(productList[position].price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text =
                        productList[position].name
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).text =
                        "R"+ Functions.formatNumber(productList[position].regular_price)

                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).text =
                        "Save R"+ Functions.formatNumber(productList[position].regular_price - productList[position].price)
                }

                // The listener receives this as its changeQuantityForProduct argument. When
                // invoked, it bumps the captured qty, stores it under the given position, and
                // redraws every row.
                val incrementQuantityForProduct: (Int) -> Unit = { position ->
                    qty++
                    hashMapTest[position] = qty.toString()
                    notifyDataSetChanged()
                }
                // The quantity is clamped at zero. Reaching zero removes the key, so the next bind
                // shows the Add to cart button again.
                val decrementQuantityForProduct: (Int) -> Unit = { position ->
                    qty--
                    if (qty < 0)
                        qty = 0
                    if (qty == 0) {
                        hashMapTest.remove(position)
                    } else {
                        hashMapTest[position] = qty.toString()
                    }
                    notifyDataSetChanged()
                }

                // The button only shows when qty is 0, so the quantity requested here is normally
                // 1. The listener gets the regular_price, not the discounted price.
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                    .setOnClickListener { view ->
                        Functions.hideKeyPad(context, view)
                        currentSelectedPosition = position
                        (onAddToCart).onModifyCart(
                            productList[position].ID,
                            position,
                            productList[position].name,
                            productList[position].imageURL, productList[position].regular_price,
                            qty + 1,
                            storeID,
                            incrementQuantityForProduct
                        )


                    }


                // Minus asks the listener to remove the line when the quantity would fall to zero,
                // or otherwise to set it one lower. Example: qty 3 calls onModifyCart with 2,
                // while qty 1 calls onRemoveCart.
                holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                    .setOnClickListener { view ->
                        Functions.hideKeyPad(context, view)

                        if (qty <= 1) {
                            (onAddToCart).onRemoveCart(
                                productList[position].ID,
                                position,
                                storeID,
                                productList[position].name,
                                productList[position].imageURL,
                                productList[position].regular_price,
                                decrementQuantityForProduct
                            )
                        } else {
                            (onAddToCart).onModifyCart(
                                productList[position].ID,
                                position,
                                productList[position].name,
                                productList[position].imageURL, productList[position].regular_price,
                                qty - 1,
                                storeID,
                                decrementQuantityForProduct
                            )
                        }

                    }

                // Plus requests qty + 1 with the same increment lambda that the Add to cart button
                // uses.
                holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                    .setOnClickListener { view ->
                        Functions.hideKeyPad(context, view)
                        (onAddToCart).onModifyCart(
                            productList[position].ID,
                            position,
                            productList[position].name,
                            productList[position].imageURL,productList[position].regular_price,
                            qty + 1,
                            storeID,
                            incrementQuantityForProduct
                        )
                    }

                // For a signed-in real user the wishlist action runs on the tap itself. Guests are
                // sent to sign-in.
                holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                    .setOnClickListener { v ->
                        if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                            run<Unit> {
                                    // The current heart state is read back from the view by
                                    // comparing its drawable's constantState with that of each
                                    // heart resource, so the icon itself is the only record of the
                                    // state.
                                    if (holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState ==
                                        context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState
                                    ) {

                                        // Adding goes through ShoppingListDialog. The heart
                                        // changes only after the dialog's item callback fires and
                                        // the refreshed wishlist contains this product.
                                        ShoppingListDialog(
                                            context, productList[position].ID.toString(),
                                            storeID,
                                            object : ShoppingListDialog.OnAddWishItemClick {
                                                override fun onaddwishItemClick(item: Int) {

                                                    // The request carries only the mall ID from
                                                    // PrefUtils, and the response lists the wishlist
                                                    // product IDs for that mall.
                                                    var requestItem = WishlistOnlyProductIDReq()
                                                    val store = PrefUtils.getMallId(context)

                                                    requestItem.mallID = store
                                                    val sessionToken = PrefUtils.getSESSION(context)

                                                    ProductService.getWishlistOnlyProductID(
                                                        sessionToken,
                                                        requestItem,
                                                        object :
                                                            ProductService.OnGetWishlistProductList {
                                                            // A failed fetch leaves the heart unselected and the
                                                            // stored wishlist unchanged.
                                                            override fun onError() {
                                                            }

                                                            override fun onGetWishlistProductList(
                                                                getWishlistProductID: BaseResponse<
                                                                        List<WishlistOnlyProductIDResponse>>
                                                            ) {

                                                                // The saved wishlist, the heart and the favoured
                                                                // event are updated only when the returned IDs
                                                                // include this row's product ID.
                                                                if (getWishlistProductID.details != null && getWishlistProductID.details.isNotEmpty()) {
                                                                    for (i in getWishlistProductID.details.indices) {
                                                                        if (getWishlistProductID.details[i].productID == productList[position].ID) {

                                                                            SharedPrefManager.setWishListId(
                                                                                context, getWishlistProductID.details
                                                                            );
                                                                            holder.itemView.findViewById<AppCompatImageView>(
                                                                                R.id.wishlistProductToggle
                                                                            ).setImageResource(R.drawable.ic_heart_selected)

                                                                            SegmentAnalytics.trackProductFavoured(
                                                                                context,
                                                                                productList[position].ID.toString(), productList[position].name,
                                                                                productList[position].regular_price,
                                                                                storeID
                                                                            );

                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        });
                                                }

                                                override fun onError() {
                                                }
                                            })


                                    } else if (holder.itemView.findViewById<AppCompatImageView>(
                                            R.id.wishlistProductToggle
                                        ).drawable.constantState ==
                                        context.resources.getDrawable(R.drawable.ic_heart_selected).constantState
                                    ) {

                                        // Removal sends the product ID as a string together with
                                        // its vendorID.
                                        var productSetDetails =
                                            ProductDetailReq(
                                                productList[position].ID.toString(),
                                                productList[position].vendorID
                                            )

                                        val sessionToken = PrefUtils.getSESSION(context)

                                        ProductService.removeWishlist(
                                            sessionToken,
                                            productSetDetails,
                                            object :
                                                ProductService.OnRemoveWishlistProductList {
                                                // A failed removal leaves the heart selected.
                                                override fun onError() {
                                                }

                                                override fun onRemoveWishlistProductList(
                                                    removeFromWishlist: BaseResponse<Any>
                                                ) {
                                                    // On success the heart is cleared directly, and then
                                                    // the activity's getWishList() is called.
                                                    holder.itemView.findViewById<AppCompatImageView>(
                                                        R.id.wishlistProductToggle
                                                    ).setImageResource(R.drawable.ic_heart_not_selected)

                                                    context.getWishList()
                                                }
                                            });
                                    }


                                }
                        } else {
                            // Users without a valid session, or who are not real users, get the
                            // sign-in screen with "dashboard" passed to it.
                            SignInActivity.launchActivity(context, "dashboard");
                        }
                    }


                holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView)
                    .setOnClickListener { v ->
                        // mis-clicking prevention, using threshold of 1000 ms
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return@setOnClickListener
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // The product page opens before the analytics work below, so an Insights
                        // failure cannot stop navigation.
                        ProductPageActivity.launchActivity(context, productList[position].ID,productList[position].vendorID,storeID);

                        // The session token is turned into the Insights user token. Every
                        // character other than a letter, digit or space becomes a hyphen, and the
                        // result is cut to 64 characters. Example: "ab_c.d" becomes "ab-c-d".
                        var distinct = PrefUtils.getSESSION(context)

                        val regex = Regex("[^A-Za-z0-9 ]")
                        distinct = distinct.replace(regex, "-")

                        if (distinct.length > 64) {
                            distinct = distinct.substring(0, 64)
                        }

                        // Each Insights call has its own try block, so a failure in the plain
                        // click event does not skip the click-after-search event. Exceptions are
                        // only printed.
                        try {
                            Insights.shared("products").userToken = distinct
                            Insights.shared("products").clicked(
                                "Product clicked",
                                EventObjects.IDs(productList[position].ID.toString())
                            )
                        }
                        catch (ex:Exception){
                            print(ex)
                        }

                        try {
                            Insights.shared("products").userToken = distinct
                            // The query ID comes from the product item, and the zero-based adapter
                            // position is sent as the click position.
                            Insights.shared("products").clickedAfterSearch(
                                "Product clicked",
                                productList[position].queryID,
                                EventObjects.IDs(productList[position].ID.toString()),
                                listOf(position)
                            )
                        }
                        catch (ex:Exception){
                            print(ex)
                        }
                    }

            }

            LOADING -> {

                val loadingVH = viewHolder as LoadingVH

                // The progress bar is hidden when no loading row has been flagged.
                if (!isLoadingAdded) {
                    loadingVH.mProgressBar.setVisibility(View.GONE)
                }
            }
        }
    }


    /**   View Holders   **/

    /* View Holder for product Items */
    inner class CurrentOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Stock state is driven by quantity. A value of zero or less shows the out-of-stock label
         * and disables and greys the Add to cart button. A null quantity counts as in stock.
         */
        fun setProduct(product: ProductItem) {


            if (product.quantity != null && product.quantity!! <= 0) {

                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.apply {
                    visibility = View.VISIBLE
                }

                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.apply {
                    isEnabled = false
                }

                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.apply {
                    background = ContextCompat.getDrawable(this@SearchResultsAdapter.context,R.drawable.greyed_add_to_cart_rectangle)
                }


            } else {

                // Reused holders may still show an earlier out-of-stock state, so this branch
                // restores the label, the enabled state and the normal background.
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.apply {
                    visibility = View.GONE
                }

                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.apply {
                    isEnabled = true
                }
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.apply {
                    background = ContextCompat.getDrawable(this@SearchResultsAdapter.context,R.drawable.btn_todayspecial_rectangle)
                }
            }

        }


    }

    /* View Holder for Loading */
    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        /**
         * The progress bar is looked up once when the holder is built and reused on every bind.
         */
        val mProgressBar: ProgressBar = itemView.findViewById(R.id.loadmore_progress)
        override fun onClick(view: View) {}
    }

    /**   Add and Remove Functions   **/
    fun add(r: ProductItem) {
        // Appends one product and announces only that insert at the new last index.
        productList.add(r)
        notifyItemInserted(productList.size - 1)
    }

    /**
     * Each product is added separately, so a batch of n items produces n insert notifications.
     */
    fun addAll(moveResults: List<ProductItem>) {
        for (result in moveResults) {
            add(result)
        }
    }

    fun clear() {
        // Only the products are cleared; hashMapTest keeps its position keys until the next
        // rebuild in onCreateViewHolder.
        productList.clear()
        notifyDataSetChanged()
    }

    /**
     * The adapter never changes the cart itself; all cart work goes through this listener, and
     * local quantities change only through the lambdas it receives.
     */
    interface OnAddToCart {
        /**
         * Receives the target quantity, either qty + 1 or qty - 1, together with the row position
         * and the lambda that updates the local quantity for that row.
         */
        fun onModifyCart(
            productID: Int,
            position: Int,
            productName: String,
            productImgURL: String,
            price:Double,
            quantity: Int,
            storeID: Int,
            changeQuantityForProduct: (Int) -> Unit
        )

        /**
         * Called when a minus tap would bring the quantity to zero. It receives the decrement
         * lambda, which removes the row's key from hashMapTest.
         */
        fun onRemoveCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String, price: Double,
            decrementQuantityForProduct: (Int) -> Unit
        )
    }
}
