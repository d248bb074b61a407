/*
 * Shows product search results in a RecyclerView with two products side by side in each row. The
 * adapter keeps three pieces of shared state: a flat product list, a map from product ID to cart
 * quantity, and a set of wishlisted product IDs. Each view holder reads this state when it binds
 * and changes it when the user taps. A cart tap does not change the quantity map directly; it goes
 * to the ClickListener with a callback, and the map and buttons change only when the listener
 * calls that callback back. A wishlist tap updates the set and icon at once and then tells the
 * listener.
 */
package za.co.garnero.onecart.adapter.deals

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.app.kotlinbasews.custom.TfButton
import com.facebook.drawee.view.SimpleDraweeView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.SearchProduct
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.ui.BaseActivity

/**
 * The activity is used to inflate rows, look up colours, post refreshes to the UI thread and send
 * analytics events.
 */
class DealSearchAdapter(private val context: BaseActivity) : RecyclerView.Adapter<DealSearchAdapter.SearchProductVH>() {

    /**
     * This is a flat list; row n shows the items at indices 2n and 2n+1.
     */
    private val productList: MutableList<SearchProduct> = mutableListOf()
    /**
     * Maps product ID to cart quantity. A missing key is read as 0, and an entry left at 0 is
     * shown the same as one that is not in the cart.
     */
    private val cartProductMap: MutableMap<Int, Int> = mutableMapOf()
    /**
     * This set is rebuilt by setCartAndWishlistData and edited directly by toggleWishlist.
     */
    private val wishlistProductSet: HashSet<Int> = hashSetOf()
    /**
     * When this is null, cart and card taps do nothing, because the safe call skips the listener
     * and its arguments. Wishlist taps still change the local set and icon, and add-to-cart taps
     * still send analytics.
     */
    private var clickListener: ClickListener? = null

    /**
     * Replaces the whole list and rebinds every row. Cart and wishlist state are left alone, so a
     * new search keeps the known quantities and hearts.
     */
    fun setSearchData(productsList: List<SearchProduct>) {
        productList.clear()
        productList.addAll(productsList)
        notifyDataSetChanged()
    }

    /**
     * Both collections are cleared and rebuilt from scratch. If a product ID appears twice in
     * cartData, the later quantity overwrites the earlier one. The map and set are filled on the
     * calling thread, and only the refresh is sent to the UI thread.
     */
    fun setCartAndWishlistData(cartData: List<ProductCartServerless>, wishlistData: List<WishlistOnlyProductIDResponse>) {
        cartProductMap.clear()
        wishlistProductSet.clear()
        for (product in cartData) {
            cartProductMap[product.productID] = product.quantity
        }
        for (product in wishlistData) {
            wishlistProductSet.add(product.productID)
        }
        context.runOnUiThread {
            notifyDataSetChanged()
        }
    }

    fun setClickListener(clickListener: ClickListener?) {
        this.clickListener = clickListener
    }


    /**
     * Every row uses the same two-card layout, and viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchProductVH {
        val itemView: View = LayoutInflater.from(context).inflate(R.layout.item_product_double, parent, false)
        return SearchProductVH(itemView)
    }

    /**
     * Rounds up so an odd last product still gets a row. For example, 5 products give (5+1)/2 = 3
     * rows, and 0 products give 0 rows.
     */
    override fun getItemCount(): Int {
        return (productList.size + 1) / 2
    }

    /**
     * With 5 products at position 1, 5 > 3 holds, so items 2 and 3 are bound. At position 2, 5 > 5
     * fails, so item 4 is bound alone and the second card is hidden.
     */
    override fun onBindViewHolder(holder: SearchProductVH, position: Int) {
        if (productList.size > (position * 2) + 1) {
            holder.setProduct(productList[(position * 2)], productList[(position * 2) + 1])
        } else {
            holder.setProduct(productList[(position * 2)], null)
        }
    }

    /**
     * Declared inner so it can read and change the adapter's quantity map, wishlist set and
     * listener.
     */
    inner class SearchProductVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Tapping either card sends that card's product to onClickProduct. The second card is made
         * invisible when the row has no second product.
         */
        private val productView: CardView = itemView.findViewById(R.id.cardViewItem)
        private val productView2: CardView = itemView.findViewById(R.id.cardViewItem2)

        // first product
        private val txtDiscountIcon: TfTextView = itemView.findViewById(R.id.imgProductDis)
        private val imgProduct: SimpleDraweeView = itemView.findViewById(R.id.imgProduct)
        private val txtCurrentPrice: TfTextView = itemView.findViewById(R.id.txtRate_Product)
        private val txtOriginalPrice: TfTextView = itemView.findViewById(R.id.txtOldRate_Product)
        private val txtProductName: TfTextView = itemView.findViewById(R.id.txtContent_Product)
        private val imgSavingsTicket: AppCompatImageView = itemView.findViewById(R.id.imgSavingsTicket)
        private val txtSavings: TfTextView = itemView.findViewById(R.id.txtSaveRs_Product)
        private val btnAddToCart: TfButton = itemView.findViewById(R.id.btnAddToCart_Product)
        private val txtQty: TfTextView = itemView.findViewById(R.id.txtQtyProduct)
        private val btnDecrement: AppCompatImageView = itemView.findViewById(R.id.decrementProductButton)
        private val btnIncrement: AppCompatImageView = itemView.findViewById(R.id.incrementProductButton)

        private val btnWishlist: AppCompatImageView = itemView.findViewById(R.id.wishlistProductToggle)

        // second product
        private val txtDiscountIcon2: TfTextView = itemView.findViewById(R.id.imgProductDis2)
        private val imgProduct2: SimpleDraweeView = itemView.findViewById(R.id.imgProduct2)
        private val txtCurrentPrice2: TfTextView = itemView.findViewById(R.id.txtRate_Product2)
        private val txtOriginalPrice2: TfTextView = itemView.findViewById(R.id.txtOldRate_Product2)
        private val txtProductName2: TfTextView = itemView.findViewById(R.id.txtContent_Product2)
        private val imgSavingsTicket2: AppCompatImageView = itemView.findViewById(R.id.imgSavingsTicket2)
        private val txtSavings2: TfTextView = itemView.findViewById(R.id.txtSaveRs_Product2)
        private val btnAddToCart2: TfButton = itemView.findViewById(R.id.btnAddToCart_Product2)
        private val txtQty2: TfTextView = itemView.findViewById(R.id.txtQtyProduct2)
        private val btnDecrement2: AppCompatImageView = itemView.findViewById(R.id.decrementProductButton2)
        private val btnIncrement2: AppCompatImageView = itemView.findViewById(R.id.incrementProductButton2)

        private val btnWishlist2: AppCompatImageView = itemView.findViewById(R.id.wishlistProductToggle2)

        /**
         * These are reassigned on every bind. The click handlers read them when the tap happens,
         * so a recycled holder acts on the product it currently shows.
         */
        private var searchProduct: SearchProduct? = null
        private var searchProduct2: SearchProduct? = null

        /**
         * Listeners are attached once per holder. They read the product fields when a tap happens,
         * not when they are attached.
         */
        init {
            // The analytics event is sent as soon as the tap happens, with 0 as its sixth
            // argument, whatever the listener later does. Plus-button taps call addToCart without
            // sending this event.
            btnAddToCart.setOnClickListener {
                addToCart(searchProduct)
                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    searchProduct!!.productID.toString(),
                    searchProduct!!.name,
                    searchProduct!!.imageURL,
                    searchProduct!!.price,
                    0,
                    searchProduct!!.vendorID.toString())
            }
            btnDecrement.setOnClickListener {
                removeFromCart(searchProduct)
            }
            btnIncrement.setOnClickListener {
                addToCart(searchProduct)
            }

            productView.setOnClickListener {
                clickListener?.onClickProduct(searchProduct!!)
            }

            btnWishlist.setOnClickListener {
                toggleWishlist(searchProduct)
            }

            // second product
            btnAddToCart2.setOnClickListener {
                addToCart(searchProduct2)
                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    searchProduct2!!.productID.toString(),
                    searchProduct2!!.name,
                    searchProduct2!!.imageURL,
                    searchProduct2!!.price,
                    0,
                    searchProduct2!!.vendorID.toString())
            }
            btnDecrement2.setOnClickListener {
                removeFromCart(searchProduct2)
            }
            btnIncrement2.setOnClickListener {
                addToCart(searchProduct2)
            }

            productView2.setOnClickListener {
                clickListener?.onClickProduct(searchProduct2!!)
            }

            btnWishlist2.setOnClickListener {
                toggleWishlist(searchProduct2)
            }
        }

        /**
         * The price is worked out from regular_price, with price used only when it is positive.
         * For example, regular 100 and price 80 show R80 in light blue and "Save R20". Price 0
         * shows the regular price in black. A price above regular gives negative savings and is
         * shown as not discounted.
         */
        fun setProduct(searchProduct: SearchProduct, searchProduct2: SearchProduct?) {
            this.searchProduct = searchProduct

            this.searchProduct2 = searchProduct2

            val originalPrice: Double = searchProduct.regular_price
            val currentPrice: Double = if (searchProduct.price > 0) searchProduct.price else originalPrice
            val savingsValue: Double = originalPrice - currentPrice

            displayStandardData(originalPrice, currentPrice)
            displayCartQuantity()
            displayWishlistIcon()

            // INVISIBLE is used rather than GONE, so both cards keep the same layout size whether
            // or not a discount is shown.
            if (savingsValue > 0) {
                txtDiscountIcon.visibility = View.VISIBLE
                txtCurrentPrice.setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                txtOriginalPrice.visibility = View.VISIBLE
                imgSavingsTicket.visibility = View.VISIBLE
                txtSavings.text = "Save R${Functions.formatNumber(savingsValue)}"
                txtSavings.visibility = View.VISIBLE
            } else {
                txtDiscountIcon.visibility = View.INVISIBLE
                txtCurrentPrice.setTextColor(ContextCompat.getColor(context, R.color.black))
                txtOriginalPrice.visibility = View.INVISIBLE
                imgSavingsTicket.visibility = View.INVISIBLE
                txtSavings.visibility = View.INVISIBLE
            }

            setProduct2()// set second product
        }

        /**
         * Reads the field assigned in setProduct, so it must run after that assignment. The row's
         * second card is hidden when no second product was passed.
         */
        private fun setProduct2(){
            if (searchProduct2 == null){
                productView2.visibility = View.INVISIBLE
                return
            }
            productView2.visibility = View.VISIBLE
            val originalPrice2: Double = searchProduct2!!.regular_price
            val currentPrice2: Double = if (searchProduct2!!.price > 0) searchProduct2!!.price else originalPrice2
            val savingsValue2: Double = originalPrice2 - currentPrice2

            displayStandardData2(originalPrice2, currentPrice2)
            displayCartQuantity2()
            displayWishlistIcon2()

            if (savingsValue2 > 0) {
                txtDiscountIcon2.visibility = View.VISIBLE
                txtCurrentPrice2.setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                txtOriginalPrice2.visibility = View.VISIBLE
                imgSavingsTicket2.visibility = View.VISIBLE
                txtSavings2.text = "Save R${Functions.formatNumber(savingsValue2)}"
                txtSavings2.visibility = View.VISIBLE
            } else {
                txtDiscountIcon2.visibility = View.INVISIBLE
                txtCurrentPrice2.setTextColor(ContextCompat.getColor(context, R.color.black))
                txtOriginalPrice2.visibility = View.INVISIBLE
                imgSavingsTicket2.visibility = View.INVISIBLE
                txtSavings2.visibility = View.INVISIBLE
            }
        }

        private fun displayStandardData(originalPrice: Double, currentPrice: Double) {
            txtCurrentPrice.text = "R${Functions.formatNumber(currentPrice)}"
            txtOriginalPrice.text = "R${Functions.formatNumber(originalPrice)}"
            // The strike-through flag is ORed in and never cleared. The original price text is
            // always filled in, and only its visibility marks a discount.
            txtOriginalPrice.paintFlags = txtOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            txtProductName.text = searchProduct?.name
            imgProduct.setImageURI(searchProduct?.imageURL)
        }

        private fun displayStandardData2(originalPrice: Double, currentPrice: Double) {
            txtCurrentPrice2.text = "R${Functions.formatNumber(currentPrice)}"
            txtOriginalPrice2.text = "R${Functions.formatNumber(originalPrice)}"
            txtOriginalPrice2.paintFlags = txtOriginalPrice2.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            txtProductName2.text = searchProduct2?.name
            imgProduct2.setImageURI(searchProduct2?.imageURL)
        }

        /**
         * A quantity of 0 or a missing ID shows the add button. Any positive quantity shows the
         * stepper instead. At quantity 1 the minus button shows a dustbin, since the next
         * decrement takes the count to 0.
         */
        private fun displayCartQuantity() {
            val mQuantity: Int = cartProductMap[searchProduct?.productID] ?: 0
            if (mQuantity > 0) {
                btnAddToCart.visibility = View.INVISIBLE
                txtQty.text = mQuantity.toString()
                txtQty.visibility = View.VISIBLE
                btnDecrement.visibility = View.VISIBLE
                btnIncrement.visibility = View.VISIBLE
                if (mQuantity == 1) {
                    btnDecrement.setImageResource(R.drawable.ic_dustbin)
                } else {
                    btnDecrement.setImageResource(R.drawable.ic_remove)
                }
            } else {
                btnAddToCart.visibility = View.VISIBLE
                txtQty.visibility = View.INVISIBLE
                btnDecrement.visibility = View.INVISIBLE
                btnIncrement.visibility = View.INVISIBLE
            }
        }

        private fun displayCartQuantity2() {
            val mQuantity2: Int = cartProductMap[searchProduct2?.productID] ?: 0
            if (mQuantity2 > 0) {
                btnAddToCart2.visibility = View.INVISIBLE
                txtQty2.text = mQuantity2.toString()
                txtQty2.visibility = View.VISIBLE
                btnDecrement2.visibility = View.VISIBLE
                btnIncrement2.visibility = View.VISIBLE
                if (mQuantity2 == 1) {
                    btnDecrement2.setImageResource(R.drawable.ic_dustbin)
                } else {
                    btnDecrement2.setImageResource(R.drawable.ic_remove)
                }
            } else {
                btnAddToCart2.visibility = View.VISIBLE
                txtQty2.visibility = View.INVISIBLE
                btnDecrement2.visibility = View.INVISIBLE
                btnIncrement2.visibility = View.INVISIBLE
            }
        }

        /**
         * The icon depends only on whether the bound product's ID is in the set. A null product
         * never matches.
         */
        private fun displayWishlistIcon() {
            if (wishlistProductSet.contains(searchProduct?.productID)) {
                btnWishlist.setImageResource(R.drawable.ic_heart_selected)
            } else {
                btnWishlist.setImageResource(R.drawable.ic_heart_not_selected)
            }
        }

        private fun displayWishlistIcon2() {
            if (wishlistProductSet.contains(searchProduct2?.productID)) {
                btnWishlist2.setImageResource(R.drawable.ic_heart_selected)
            } else {
                btnWishlist2.setImageResource(R.drawable.ic_heart_not_selected)
            }
        }


        /**
         * Synchronized on this holder instance, so calls on other holders are not serialised with
         * it.
         */
        @Synchronized
        private fun toggleWishlist(searchProduct: SearchProduct?) {
            // Set membership is flipped before the listener is told, so the icon changes without
            // waiting for any reply. Both icons are redrawn because the parameter may be either
            // card's product.
            if (wishlistProductSet.contains(searchProduct?.productID)) {
                wishlistProductSet.remove(searchProduct?.productID)
                clickListener?.onRemoveFromWishlist(searchProduct!!)
            } else if (searchProduct != null) {
                wishlistProductSet.add(searchProduct.productID)
                clickListener?.onAddToWishlist(searchProduct)
            }
            displayWishlistIcon()
            displayWishlistIcon2()// need to update icon of both products even if one only is toggled
        }


        @Synchronized
        private fun addToCart(searchProduct: SearchProduct?) {
            val currentQuantity: Int = ((cartProductMap[searchProduct?.productID] ?: 0) + 1)
            clickListener?.onIncrementQuantity(searchProduct!!, currentQuantity, incrementQuantityForProductCallBack)
        }

        @Synchronized
        private fun removeFromCart(searchProduct: SearchProduct?) {
            // Clamped at zero, so a missing entry gives -1, which becomes 0. The removal analytics
            // event is sent on every minus tap, whatever the listener does.
            val decremented: Int = (cartProductMap[searchProduct?.productID] ?: 0) - 1
            val currentQuantity: Int = if (decremented >= 0) decremented else 0
            clickListener?.onDecrementQuantity(searchProduct!!, currentQuantity, decrementQuantityForProduct)
            SegmentAnalytics.trackProductRemovedFromCart(
                context,
                searchProduct!!.productID.toString(),
                searchProduct.name,
                searchProduct.imageURL,
                searchProduct.price,
                0,
                searchProduct.vendorID.toString()
            )
        }

        // updates the first item, the second item, or both
        var incrementQuantityForProductCallBack: (SearchProduct) -> Unit = { searchProduct: SearchProduct -> incrementItemQty(searchProduct) }
        /**
         * Each lambda belongs to this holder. If the holder is rebound before the listener calls
         * it, the map is still updated for the product passed in, while the redraw shows whatever
         * this holder now holds.
         */
        val decrementQuantityForProduct: (SearchProduct) -> Unit = { searchProduct: SearchProduct -> decrementItemQty(searchProduct) }

        @Synchronized
        internal fun incrementItemQty(searchProduct: SearchProduct?) {
            val qtyOfProduct = ((cartProductMap[searchProduct?.productID] ?: 0) + 1)
            searchProduct?.quantity = qtyOfProduct
            cartProductMap[searchProduct!!.productID] = qtyOfProduct
            displayCartQuantity()
            displayCartQuantity2()
        }

        @Synchronized
        internal fun decrementItemQty(searchProduct: SearchProduct?) {
            val qtyOfProduct = cartProductMap[searchProduct?.productID] ?: 0
            if (qtyOfProduct > 0) {
                val newQty = qtyOfProduct - 1
                cartProductMap[searchProduct!!.productID] = newQty
                searchProduct.quantity = newQty
                displayCartQuantity()
                displayCartQuantity2()
            }
        }

    }

    /**
     * The decrement and increment methods receive a function to call with the product once the
     * change is accepted. The adapter's local quantities change only through that call.
     */
    interface ClickListener {
        fun onDecrementQuantity(searchProduct: SearchProduct, qty: Int, decrementQuantityForProduct: (SearchProduct) -> Unit)
        fun onIncrementQuantity(searchProduct: SearchProduct, qty: Int, incrementQuantityForProductCallBack: (SearchProduct) -> Unit)
        fun onClickProduct(searchProduct: SearchProduct)
        fun onAddToWishlist(searchProduct: SearchProduct)
        fun onRemoveFromWishlist(searchProduct: SearchProduct)
    }

}
