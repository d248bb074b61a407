/*
 * Feeds a RecyclerView with product rows for one store and category, each showing price, savings,
 * stock, wishlist state and a cart quantity stepper. Cart quantities come from the cached cart
 * through updateQuantityHashMap into hashMapTest, keyed by adapter position. onBindViewHolder
 * reads that map to choose between the add button and the stepper. Taps don't change the cart
 * here: they call OnAddToCart with the requested quantity and a lambda that, when invoked, updates
 * the map and redraws every row. Wishlist taps call ProductService directly and update the heart
 * icon and the cached wishlist IDs, while products arrive through add, addAll and clear.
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
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * Takes the activity itself as context because wishlist removal calls its getWishList. wishlistId
 * starts as the given list but is replaced from the cached wishlist on each product bind.
 */
class CatFullViewAdapter(val context: BaseActivity, var wishlistId: List<WishlistOnlyProductIDResponse>, val categoryId: String, val storeID: Int, var onAddToCart: OnAddToCart) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read only when binding the loading row, where false hides its progress bar. The footer
     * methods change it without notifying the RecyclerView.
     */
    private var isLoadingAdded = false
    /**
     * Time of the last accepted row tap, shared by all rows. A tap on any row within 1000 ms of
     * the previous accepted one is ignored.
     */
    private var mLastClickTime: Long = 0
    private var retryPageLoad = false
    /**
     * A row's adapter position is its index in this list, and the keys of hashMapTest rely on
     * that.
     */
    var productList: MutableList<Product> = ArrayList()
    var resultsStoreList: List<ResultsStore> = listOf()
    /**
     * Holds the cart entries of this store only, rebuilt by updateQuantityHashMap.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    /**
     * Row whose add button was tapped most recently; -1 until the first such tap.
     */
    var currentSelectedPosition: Int = -1
    /**
     * Maps adapter position to cart quantity. Only quantities above zero are stored, so a missing
     * key means the row shows the add button.
     */
    var hashMapTest: HashMap<Int, Int> = HashMap<Int, Int>()
    var context1: Context? = null

    /**
     * True when productList is empty, since itemCount is the list size.
     */
    val isEmpty get() = itemCount == 0

    /**
     * View types are bit flags: ITEM or LOADING combined with POSITION_0 for the first row. For
     * example, row 0 gets 1 or 4 = 5 and other product rows get 1, so row 0 has its own view type
     * and its holders are created apart from the others.
     */
    companion object {
        const val ITEM = 1
        const val LOADING = 2
        const val POSITION_0 = 4
    }

    init {
        context1 = context
    }

    /** Reloads the cart quantities of this store's rows from the cached cart. */
    fun updateQuantityHashMap() {
        // If no cart is cached, the map and lists keep their previous contents.
        if (SharedPrefManager.getCartData(context) != null) {
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: listOf()

            // Cleared before refilling so products removed from the cart don't keep stale
            // quantities.
            hashMapTest.clear()
            productCartList.clear()

            // Every vendor entry with a matching storeID adds its products.
            for (count in resultsStoreList.indices) {
                if (resultsStoreList[count].storeID == storeID)
                    productCartList.addAll(resultsStoreList[count].products)
            }

            // Every position showing a given product gets its quantity. If the product appears in
            // several cart entries, the last one with a quantity above zero wins. Work grows with
            // cart size times list size.
            for (count in productCartList.indices) {
                for (count2 in productList.indices) {
                    if (productCartList[count].productID == productList[count2].ID) {
                        if (productCartList[count].quantity > 0)
                            hashMapTest[count2] = productCartList[count].quantity
                    }
                }
            }
        }
    }

    /**
     * Inflates the product or loading layout chosen by the view type with the POSITION_0 bit
     * masked off.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        var viewHolder: RecyclerView.ViewHolder

        // the first row reloads the cart quantities for this store
        if (viewType and POSITION_0 == POSITION_0) {
            // Runs when a holder is created, not on every bind. Between such creations, quantities
            // change only through the lambdas or another call to updateQuantityHashMap.
            updateQuantityHashMap()
        }

        // Example: 5 and not 4 gives 1, so row 0 still inflates the product layout.
        when (viewType and POSITION_0.inv()) {
            ITEM -> {
                val view = inflater.inflate(R.layout.item_product_detail, parent, false)
                viewHolder = CurrentOrderViewHolder(view)
            }
            LOADING -> {
                val view = inflater.inflate(R.layout.item_progress, parent, false)
                viewHolder = LoadingVH(view)
            }
            else -> throw TypeNotPresentException("ITEM and LOADING", null)
        }
        return viewHolder
    }


    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * Sets the POSITION_0 bit for row 0. LOADING is chosen only when position equals
     * productList.size, one past the last product index.
     */
    override fun getItemViewType(position: Int): Int {
        var first = 0
        if (position == 0) {
            first = POSITION_0
        }

        return if (position == productList.size) {
            first or LOADING
        } else {
            first or ITEM
        }
    }

    override fun onBindViewHolder(holder1: RecyclerView.ViewHolder, pos: Int) {

        // Uses the holder's current adapter position rather than pos. All lookups and click
        // listeners below capture this value.
        val position = holder1.adapterPosition

        when (getItemViewType(position) and POSITION_0.inv()) {

            LOADING -> {
                val vh = holder1 as LoadingVH
                if (!isLoadingAdded) {
                    vh.mProgressBar.visibility = View.GONE
                }
            }

            ITEM -> {
                val holder = holder1 as CurrentOrderViewHolder
                holder.setProduct(productList[position])
                // Local copy captured by the quantity lambdas, which change it together with
                // hashMapTest.
                var quantity = hashMapTest[position] ?: 0

                if (quantity > 0) {
                    holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility = View.INVISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).visibility = View.VISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton).visibility = View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility = View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text = quantity.toString()

                    // At quantity 1 the decrement button shows a dustbin, since tapping it removes
                    // the product from the cart.
                    if (quantity == 1)
                        holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setImageResource(R.drawable.ic_dustbin)
                    else
                        holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setImageResource(R.drawable.ic_remove)

                } else {
                    holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility = View.VISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).visibility = View.INVISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton).visibility = View.INVISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility = View.INVISIBLE
                }

                // Re-reads the cached wishlist on every bind. The icon is reset to not selected
                // first, so a recycled view doesn't keep another product's heart.
                if (SharedPrefManager.getWishListId(context) != null) {
                    wishlistId = SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
                    holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_not_selected)

                    for (count in wishlistId.indices) {
                        if (wishlistId[count].productID == productList[position].ID) {
                            holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_selected)
                        }
                    }
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_not_selected)
                }

                // Discount case. For example, regular_price 50.0 and price 40.0 show the price,
                // the old price struck through and a saving of 10.0, all formatted by
                // Functions.formatNumber, with the price and saving in light blue.
                if (productList[position].regular_price > productList[position].price) {
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility = View.VISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.VISIBLE;holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility = View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.VISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags = holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                    holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text = "R" + Functions.formatNumber(productList[position].price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text = productList[position].name
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).text = "R" + Functions.formatNumber(productList[position].regular_price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).text = "Save R" + Functions.formatNumber(productList[position].regular_price - productList[position].price)
                }
                else {
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility = View.INVISIBLE
                    holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.INVISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility = View.INVISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.INVISIBLE
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).setTextColor(ContextCompat.getColor(context, R.color.black))
                    holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).setTextColor(ContextCompat.getColor(context, R.color.black))
                    holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(productList[position].imageURL)
                    holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product).text = "R" + Functions.formatNumber(productList[position].price)
                    holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product).text = productList[position].name
                }

                // Handed to the callback rather than run here. When invoked with a row position,
                // it raises the captured quantity by one, stores it under that position and
                // redraws all rows through notifyDataSetChanged.
                val incrementQuantityForProduct: (Int) -> Unit = { position ->
                    quantity += 1
                    hashMapTest[position] = quantity
                    notifyDataSetChanged()
                }

                // Same pattern downward, floored at zero. At zero the key is removed, so the row
                // returns to the add button.
                val decrementQuantityForProduct: (Int) -> Unit = { position ->
                    quantity -= 1
                    if (quantity < 0) {
                        quantity = 0
                    }
                    if (quantity == 0)
                        hashMapTest.remove(position)
                    else
                        hashMapTest[position] = quantity
                    notifyDataSetChanged()
                }

                // Requests the map quantity plus one, so 0 becomes 1. Store ID is the product's
                // storeID when positive, otherwise the adapter's storeID.
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener {
                    currentSelectedPosition = position
                    val pNameOrID = productList[position].ID
                    val pStoreID = if(productList[position].storeID > 0) productList[position].storeID else storeID
                    val pName = productList[position].name
                    val pImageURL = productList[position].imageURL
                    val pPrice = productList[position].price
                    val pQuantity = hashMapTest[currentSelectedPosition] ?: 0
                    onAddToCart.onAddToCart(pNameOrID, position, pStoreID, pName, pImageURL, pPrice, pQuantity + 1, incrementQuantityForProduct)

                    // Tracked right after the hand-off to the callback, without waiting for the
                    // cart update.
                    SegmentAnalytics.trackProductAddedToCart(context, productList[position].ID.toString(),
                            productList[position].name, productList[position].imageURL, productList[position].price,
                        if(productList[position].storeID > 0) productList[position].storeID else storeID)
                }

                holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton).setOnClickListener {
                    // At quantity 1 or less the product goes to onRemoveCart; otherwise the next
                    // lower quantity is requested, so 3 becomes 2. Both paths hand over
                    // decrementQuantityForProduct.
                    if (quantity <= 1) {
                        onAddToCart.onRemoveCart(productList[position].ID, position, if(productList[position].storeID > 0) productList[position].storeID else storeID, productList[position].name, productList[position].imageURL, productList[position].price, decrementQuantityForProduct)

                    } else {
                        val pNameOrID = productList[position].ID
                        val pStoreID = if(productList[position].storeID > 0) productList[position].storeID else storeID
                        val pName = productList[position].name
                        val pImageURL = productList[position].imageURL
                        val pPrice = productList[position].price
                        val pQuantity = hashMapTest[position] ?: 0
                        onAddToCart.onAddToCart(pNameOrID, position, pStoreID, pName, pImageURL, pPrice, pQuantity - 1, decrementQuantityForProduct)
                    }
                }

                // Same request as the add button but without recording currentSelectedPosition or
                // sending analytics.
                holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton).setOnClickListener {
                    val pNameOrID = productList[position].ID
                    val pStoreID = if(productList[position].storeID > 0) productList[position].storeID else storeID
                    val pName = productList[position].name
                    val pImageURL = productList[position].imageURL
                    val pPrice = productList[position].price
                    val pQuantity = hashMapTest[position] ?: 0
                    onAddToCart.onAddToCart(pNameOrID, position, pStoreID, pName, pImageURL, pPrice, pQuantity + 1, incrementQuantityForProduct)
                }

                holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setOnClickListener {
                    // Only a valid session of a real user may change the wishlist; anyone else is
                    // sent to SignInActivity with "dashboard".
                    if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        // The wishlist action runs on this tap.
                        run<Unit> {

                            // The current wishlist state is read back from the drawn icon by
                            // comparing drawable constant states with the two heart resources.
                            if (holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {

                                // After the dialog reports a choice, the mall's wishlist product
                                // IDs are fetched. The heart turns selected and the cache is
                                // replaced only if this product is in the response.
                                ShoppingListDialog(context, productList[position].ID.toString(),storeID, object : ShoppingListDialog.OnAddWishItemClick {
                                    override fun onaddwishItemClick(item: Int) {
                                        val wishlistProductIDReq = WishlistOnlyProductIDReq()
                                        wishlistProductIDReq.mallID = PrefUtils.getMallId(context)

                                        ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context), wishlistProductIDReq, object : ProductService.OnGetWishlistProductList {
                                            override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                if (it.details != null && it.details.isNotEmpty()) {
                                                    for (count in it.details.indices) {
                                                        if (it.details[count].productID == productList[position].ID) {
                                                            SharedPrefManager.setWishListId(context, it.details)
                                                            holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_selected)
                                                            SegmentAnalytics.trackProductFavoured(context, productList[position].ID.toString(),
                                                                productList[position].name, productList[position].price,0,productList[position].vendorID.toString())
                                                        }
                                                    }
                                                }
                                            }

                                            // On error the icon and the cached IDs stay as they
                                            // were.
                                            override fun onError() {

                                            }
                                        })
                                    }

                                    override fun onError() {

                                    }
                                })

                            } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                                // Uses the product's own storeID, without the adapter fallback
                                // used for cart calls.
                                val request = ProductDetailReq(productList[position].ID.toString(), productList[position].storeID)

                                ProductService.removeWishlist(PrefUtils.getSESSION(context), request, object : ProductService.OnRemoveWishlistProductList {
                                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                        holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setImageResource(R.drawable.ic_heart_not_selected)
                                        // After removal the activity reloads the wishlist; this
                                        // callback doesn't edit the cached IDs itself.
                                        context.getWishList()
                                    }

                                    override fun onError() {

                                    }
                                })
                            }
                        }
                    } else {
                        SignInActivity.launchActivity(context, "dashboard")
                    }
                }
                holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).setOnClickListener {

                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return@setOnClickListener
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()

                    // Opens the product page with productID, not the ID field used for cart and
                    // wishlist calls.
                    ProductPageActivity.launchActivity(context, productList[position].productID, productList[position].vendorID, if(productList[position].storeID > 0) productList[position].storeID else storeID)
                }
            }
        }
    }

    /**
     * Appends one product and notifies only that insertion at the last index.
     */
    fun add(r: Product) {
        productList.add(r)
        notifyItemInserted(productList.size - 1)
    }

    /**
     * Each product is inserted and notified one at a time.
     */
    fun addAll(moveResults: List<Product>) {
        for (result in moveResults) {
            add(result)
        }
    }

    /**
     * Empties only the product list. hashMapTest keeps its position keys until
     * updateQuantityHashMap runs again.
     */
    fun clear() {
        productList.clear()
        notifyDataSetChanged()
    }

    /**
     * Only sets isLoadingAdded; the loading row's progress bar reads it on its next bind.
     */
    fun addLoadingFooter() {
        isLoadingAdded = true
    }

    fun removeLoadingFooter() {
        isLoadingAdded = false
    }

    /**
     * Receives cart changes from the rows. For onAddToCart, quantity is the requested new total;
     * each lambda updates the row's shown quantity when called with the row position.
     */
    interface OnAddToCart {
        fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, price: Double, quantity: Int, incrementQuantityForProduct: (Int) -> Unit)
        fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, price: Double, decrementQuantityForProduct: (Int) -> Unit)
    }

    /**
     * Holder for the loading row, holding only its progress bar.
     */
    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val mProgressBar: ProgressBar

        init {
            mProgressBar = itemView.findViewById(R.id.loadmore_progress)
        }

        override fun onClick(view: View) {
        }
    }

    inner class CurrentOrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * A null quantity counts as in stock. Zero or below shows the out-of-stock label and
         * disables the add button with another background. Views are looked up with safe calls, so
         * layouts lacking them are skipped.
         */
        fun setProduct(product: Product) {
            if (product.quantity != null && product.quantity!! <= 0) {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.setBackground(ContextCompat.getDrawable(context, R.drawable.pb_rectangle))
            } else {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.setBackground(ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle))
            }
        }
    }
}
