/*
 * Shows deal products in a RecyclerView list and tracks, per product ID, the cart count and
 * wishlist membership that each row draws. The owner supplies products through setProductsData or
 * setProductsDataOld, and cart and wishlist state through setCartAndWishlistData. Each of these
 * calls replaces the old data and refreshes every row. Each bound DealProductVH reads the shared
 * map and set to choose its price, stock, cart and heart views. A cart tap only asks the
 * ClickListener for a new count and hands it a callback, so the local count changes only when that
 * callback runs; a wishlist tap updates the set at once and then tells the listener.
 */
package za.co.garnero.onecart.adapter.deals

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.deals.DealProduct
import za.co.garnero.onecart.model.responseModels.deals.DealProductOld
import za.co.garnero.onecart.ui.BaseActivity

/**
 * The context is used to inflate rows and to resolve colours and drawables. It is also the
 * Activity whose runOnUiThread posts the cart and wishlist refresh.
 */
class DealProductsAdapter(private val context: BaseActivity): RecyclerView.Adapter<DealProductsAdapter.DealProductVH>() {

    private val productList: MutableList<DealProduct> = mutableListOf()
    /**
     * Maps a product ID to its count in the cart. A product missing from the map counts as 0
     * everywhere it is read. Rows change it only through the increment and decrement callbacks.
     */
    private val cartProductMap = mutableMapOf<Int, Int>()
    /**
     * Product IDs on the wishlist. toggleWishlist edits it directly, so the heart reflects a tap
     * before the listener replies.
     */
    private var wishlistProductSet = HashSet<Int>()
    /**
     * While this is null, taps still run but nothing reaches the owner. Cart counts then never
     * change, because only the listener can fire the callbacks.
     */
    private var clickListener: ClickListener? = null

    fun setClickListener(clickListener: ClickListener?) {
        this.clickListener = clickListener
    }

    /**
     * Copies the entries into productList, so later changes to the caller's list do not alter the
     * rows, then redraws every row.
     */
    fun setProductsData(productsList: List<DealProduct>) {
        productList.clear()
        productList.addAll(productsList)
        notifyDataSetChanged()
    }

    /**
     * Builds a DealProduct field by field from each legacy item, reading regular_price into
     * regularPrice and keeping the input order, then redraws.
     */
    fun setProductsDataOld(productsList: List<DealProductOld>) {
        productList.clear()
        val newList = mutableListOf<DealProduct>()
        for (oldProduct in productsList) {
            val newProduct = DealProduct().apply {
                productID = oldProduct.productID
                vendorID = oldProduct.vendorID
                name = oldProduct.name
                description = oldProduct.description
                imageURL = oldProduct.imageURL
                price = oldProduct.price
                regularPrice = oldProduct.regular_price
                quantity = oldProduct.quantity
                popularity = oldProduct.popularity
                isDeal = oldProduct.isDeal
                isAlcohol = 0  // Default value for alcohol attribute
                isTobacco = 0  // Default value for tobacco attribute
            }
            newList.add(newProduct)
        }
        productList.addAll(newList)
        notifyDataSetChanged()
    }

    /**
     * Rebuilds both lookups from scratch, so anything missing from the new data shows as not in
     * the cart and not wishlisted. If a product ID repeats in cartData, the later quantity wins.
     * The redraw is posted to the UI thread even when this method is called from another thread.
     */
    fun setCartAndWishlistData(cartData: List<ProductCartServerless>, wishlistData: List<WishlistOnlyProductIDResponse>) {
        cartProductMap.clear()
        wishlistProductSet.clear()
        for (cartItem in cartData) {
            cartProductMap[cartItem.productID] = cartItem.quantity
        }
        for (wishlistItem in wishlistData) {
            wishlistProductSet.add(wishlistItem.productID)
        }
        context.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    /**
     * Every row uses the item_product layout; there is a single view type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DealProductVH {
        val view = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
        return DealProductVH(view)
    }

    override fun getItemCount(): Int = productList.size

    override fun onBindViewHolder(holder: DealProductVH, position: Int) {
        holder.setProduct(productList[position])
    }

    /**
     * Looks up the row's views once, when the holder is created, and keeps the product bound to
     * it. Clicks act on whichever product was bound last.
     */
    inner class DealProductVH(view: View) : RecyclerView.ViewHolder(view) {
        private val productView: ConstraintLayout = view.findViewById(R.id.constraintProductView)
        private val moreItemsView: LinearLayout = view.findViewById(R.id.linearProductMoreItems)
        private val txtDiscountIcon: TfTextView = view.findViewById(R.id.imgProductDis)
        private val imgProduct: SimpleDraweeView = view.findViewById(R.id.imgProduct)
        private val txtCurrentPrice: TfTextView = view.findViewById(R.id.txtRate_Product)
        private val txtOriginalPrice: TfTextView = view.findViewById(R.id.txtOldRate_Product)
        private val txtProductName: TfTextView = view.findViewById(R.id.txtContent_Product)
        private val imgSavingsTicket: AppCompatImageView = view.findViewById(R.id.imgSavingsTicket)
        private val txtSavings: TfTextView = view.findViewById(R.id.txtSaveRs_Product)
        private val btnAddToCart: TfButton = view.findViewById(R.id.btnAddToCart_Product)
        private val txtQty: TfTextView = view.findViewById(R.id.txtQtyProduct)
        private val btnDecrement: AppCompatImageView = view.findViewById(R.id.decrementProductButton)
        private val btnIncrement: AppCompatImageView = view.findViewById(R.id.incrementProductButton)
        private val btnWishlist: AppCompatImageView = view.findViewById(R.id.wishlistProductToggle)
        /**
         * Typed as nullable and reached only with safe calls, so a layout without this id leaves
         * the stock label alone.
         */
        private val txtOutOfStock: TextView? = view.findViewById(R.id.txtOutOfStock)
        private val txtProductCount: TfTextView = view.findViewById(R.id.txtProductCount)

        private var dealProduct: DealProduct? = null

        /**
         * addToCart hands this to the listener; invoking it raises this row's cart count by one.
         */
        var incrementQuantityForProductCallBack: () -> Unit = {
            incrementItemQty()
        }
        val decrementQuantityForProduct: () -> Unit = {
            decrementItemQty()
        }

        /**
         * The add button and the increment button both route through addToCart, so both ask for
         * the current count plus one.
         */
        init {
            btnAddToCart.setOnClickListener { addToCart() }
            btnDecrement.setOnClickListener { removeFromCart() }
            btnIncrement.setOnClickListener { addToCart() }
            productView.setOnClickListener { clickListener?.onClickProduct(dealProduct!!) }
            btnWishlist.setOnClickListener { toggleWishlist() }
        }

        /**
         * Picks the displayed price and discount, then sets the price, cart, heart and stock
         * views. Each branch sets every view's visibility both ways, because a recycled row keeps
         * whatever state its previous product left.
         */
        fun setProduct(dealProduct: DealProduct) {
            this.dealProduct = dealProduct
            val originalPrice = dealProduct.regularPrice

            // A price of 0 or less counts as no deal price, so the regular price is shown.
            // Example: regular 50.0 and price 40.0 give a current price of 40.0 and a discount of
            // 10.0. A price of 0.0 gives a current price of 50.0 and a discount of 0.
            val currentPrice = if (dealProduct.price > 0.0) dealProduct.price
                else dealProduct.regularPrice
            val discountAmount = originalPrice - currentPrice

            displayStandardData(originalPrice, currentPrice)
            displayCartQuantity()
            displayWishlistIcon()

            // Only a positive discount shows the struck-through old price and the savings. A deal
            // price above the regular price gives a negative amount and falls into the plain
            // branch. INVISIBLE keeps the hidden views' space in the layout.
            if (discountAmount > 0) {
                txtCurrentPrice.setTextColor(
                    ContextCompat.getColor(context, R.color.lightBlue)
                )
                txtOriginalPrice.visibility = View.VISIBLE
                imgSavingsTicket.visibility = View.VISIBLE
                txtSavings.text = "Save R" + Functions.formatNumber(discountAmount)
                txtSavings.visibility = View.VISIBLE
                txtDiscountIcon.visibility = View.VISIBLE
            } else {
                txtCurrentPrice.setTextColor(
                    ContextCompat.getColor(context, R.color.black)
                )
                txtDiscountIcon.visibility = View.INVISIBLE
                txtOriginalPrice.visibility = View.INVISIBLE
                imgSavingsTicket.visibility = View.INVISIBLE
                txtSavings.visibility = View.INVISIBLE
            }

            // A null stock counts as available. Only a stock of 0 or less greys out the add button
            // and disables it.
            if (dealProduct.quantity != null && dealProduct.quantity!! <= 0) {
                txtOutOfStock?.visibility = View.VISIBLE
                btnAddToCart?.isEnabled = false
                btnAddToCart?.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.greyed_add_to_cart_rectangle
                )
            } else {
                txtOutOfStock?.visibility = View.GONE
                btnAddToCart?.isEnabled = true
                btnAddToCart?.background = ContextCompat.getDrawable(
                    context,
                    R.drawable.btn_todayspecial_rectangle
                )
            }
        }

        private fun displayStandardData(originalPrice: Double, currentPrice: Double) {
            txtCurrentPrice.text = "R" + Functions.formatNumber(currentPrice)
            txtOriginalPrice.text = "R" + Functions.formatNumber(originalPrice)
            // ORs in the flag so the existing paint flags are kept; the old price is struck
            // through even while it is hidden.
            txtOriginalPrice.paintFlags = txtOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            txtProductName.text = dealProduct?.name
            imgProduct.setImageURI(dealProduct?.imageURL)
        }

        private fun displayCartQuantity() {
            // A null productID looks up a null key, and the count falls back to 0.
            val quantity = cartProductMap[dealProduct?.productID] ?: 0
            if (quantity > 0) {
                btnAddToCart.visibility = View.INVISIBLE
                txtQty.text = quantity.toString()
                txtQty.visibility = View.VISIBLE
                btnDecrement.visibility = View.VISIBLE
                btnIncrement.visibility = View.VISIBLE

                // At a count of 1 the next decrement empties the item, so the minus button shows a
                // dustbin.
                if (quantity == 1)
                    btnDecrement.setImageResource(R.drawable.ic_dustbin)
                else btnDecrement.setImageResource(R.drawable.ic_remove)
            } else {
                btnAddToCart.visibility = View.VISIBLE
                txtQty.visibility = View.INVISIBLE
                btnDecrement.visibility = View.INVISIBLE
                btnIncrement.visibility = View.INVISIBLE
            }
        }

        private fun displayWishlistIcon() {
            // Shows a filled heart only when a product is bound and its ID is in the set.
            if (dealProduct != null && dealProduct?.let {
                    wishlistProductSet.contains(
                        it.productID
                    )
                } == true) {
                btnWishlist.setImageResource(R.drawable.ic_heart_selected)
            } else {
                btnWishlist.setImageResource(R.drawable.ic_heart_not_selected)
            }
        }

        @Synchronized private fun toggleWishlist() {
            if (dealProduct?.let { wishlistProductSet.contains(it.productID) } == true) {
                wishlistProductSet.remove(dealProduct?.productID)
                clickListener?.onRemoveFromWishlist(dealProduct!!)
            } else if (dealProduct != null) {
                dealProduct?.let { wishlistProductSet.add(it.productID) }
                clickListener?.onAddToWishlist(dealProduct!!)
            }
            displayWishlistIcon()
        }

        /**
         * Only proposes the new count; cartProductMap stays the same until the listener runs the
         * callback. Example: a count of 2 sends newQty 3.
         */
        @Synchronized private fun addToCart() {
            val currentQty = cartProductMap[dealProduct?.productID] ?: 0
            val newQty = currentQty + 1
            clickListener?.onIncrementQuantity(dealProduct!!, newQty, incrementQuantityForProductCallBack)
        }

        @Synchronized private fun removeFromCart() {
            // Clamps at 0, so an item not in the cart sends 0 rather than -1. Example: a count of
            // 1 sends 0, which the listener receives as the request that empties the item.
            val currentQty = (cartProductMap[dealProduct?.productID] ?: 0) - 1
            val newQty = if (currentQty < 0) 0 else currentQty
            clickListener?.onDecrementQuantity(dealProduct!!, newQty, decrementQuantityForProduct)
        }

        /**
         * Runs only when the listener invokes the callback passed to onIncrementQuantity, so the
         * local cart count rises only after the listener reports success. dealProduct.quantity is
         * the stock that setProduct reads to decide out-of-stock, so the cart count stays in
         * cartProductMap only.
         */
        @Synchronized internal fun incrementItemQty() {
            val updatedQty = (cartProductMap[dealProduct?.productID] ?: 0) + 1
            cartProductMap[dealProduct!!.productID] = updatedQty
            displayCartQuantity()
        }

        /**
         * Does nothing when the count is already 0, so a repeated or late callback cannot push the
         * cart count negative. Like incrementItemQty, it leaves the stock in dealProduct.quantity
         * as it is.
         */
        @Synchronized internal fun decrementItemQty() {
            var currentQty = cartProductMap[dealProduct!!.productID] ?: 0
            if (currentQty > 0) {
                currentQty -= 1
                cartProductMap[dealProduct!!.productID] = currentQty
                displayCartQuantity()
            }
        }
    }

    /**
     * The owner implements this to carry out cart and wishlist actions. For the two quantity
     * calls, the row's local count moves only when product_cb is invoked.
     */
    interface ClickListener {
        fun onIncrementQuantity(product: DealProduct, newQuantity: Int, product_cb: () -> Unit)
        fun onDecrementQuantity(product: DealProduct, newQuantity: Int, product_cb: () -> Unit)
        fun onAddToWishlist(product: DealProduct)
        fun onRemoveFromWishlist(product: DealProduct)
        fun onClickProduct(product: DealProduct)
    }
}
