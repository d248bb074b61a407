/*
 * Renders a category's products as RecyclerView rows with cart steppers, wishlist hearts and sale
 * prices, plus an optional trailing cell that links to the rest of the category.
 * refreshCartAndWishlistState reads cart quantities and wishlist IDs from SharedPrefManager and
 * fills a position-to-quantity map. onBindViewHolder reads that map for each row. Cart clicks do
 * not change the map themselves: they hand the listener a target quantity and a lambda, and the
 * row changes only when the listener calls that lambda or the state is refreshed again. Wishlist
 * clicks go through ProductService and set the heart icon from the reply.
 */
package za.co.garnero.onecart.adapter

import android.graphics.Paint
import android.os.SystemClock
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
 * type picks both the layout and whether an extra cell follows the products: 1 uses item_product
 * and adds one slot, while any other value uses item_product_detail with no extra slot.
 * totalProducts is compared with productList.size to get the count shown in that slot. storeID is
 * the store whose cart entries are counted. It is also the fallback for products whose own storeID
 * is not positive.
 */
class CategoryAdapter(
    private val context: BaseActivity,
    private var wishListId: List<WishlistOnlyProductIDResponse>,
    val productList: List<Product>,
    private val totalProducts: Int,
    val type: Int,
    val categoryId: String,
    val storeID: Int,
    var onAddToCart: OnAddToCart
) :
    RecyclerView.Adapter<CategoryAdapter.AllStoresVH>() {
    /**
     * Time of the last accepted product-row tap from SystemClock.elapsedRealtime. It is shared by
     * all rows, so a tap on any row blocks taps on every row for one second.
     */
    private var mLastClickTime: Long = 0
    /**
     * All vendors from the stored cart; only entries whose storeID equals this adapter's storeID
     * are copied into productCartList.
     */
    var resultsStoreList: MutableList<ResultsStore> = ArrayList<ResultsStore>()
    var productCartList: MutableList<ProductCartServerless> = ArrayList<ProductCartServerless>()
    private var currentSelectedPosition = -1
    /**
     * Maps an adapter position to its cart quantity as a string, holding only quantities above
     * zero; a missing key is read as zero. Keys are positions, not product IDs, so they match only
     * while productList keeps its order.
     */
    private val hashMapTest: HashMap<Int, String> = HashMap<Int, String>()

    /**
     * Rebuilds cart and wishlist state from stored preferences; notifyChange is false only when no
     * row has been bound yet, as in init. Example: a cart entry with productID 77 and quantity 3
     * that matches productList[4].ID stores 4 -> "3". An entry with quantity 0 stores nothing, so
     * that row shows the Add button.
     */
    fun refreshCartAndWishlistState(notifyChange: Boolean) {
        // The stored wishlist replaces the current one only when it is non-null; otherwise the
        // list from the constructor or the last refresh stays.
        SharedPrefManager.getWishListId(context)?.let { wishListId = it }
        resultsStoreList =
            SharedPrefManager.getCartData(context)?.vendors?.toMutableList() ?: mutableListOf()
        // Both collections are cleared first, so entries for products taken out of the cart since
        // the last call don't survive.
        hashMapTest.clear()
        productCartList.clear()
        for (store in resultsStoreList.indices) {
            if (resultsStoreList[store].storeID == storeID) {
                productCartList.addAll(resultsStoreList[store].products)
            }
        }
        // Every cart entry is compared with every product, so the cost is cart size times list
        // size. If two cart entries match the same product, the later one's quantity wins.
        for (product in productCartList.indices) {
            for (products in productList.indices) {
                if (productCartList[product].productID == productList[products].ID) {
                    val qty = productCartList[product].quantity

                    if (qty>0) {
                        hashMapTest[products] = qty.toString()
                    }
                }
            }
        }
        if (notifyChange) {
            notifyDataSetChanged()
        }
    }

    /**
     * Placed after the property declarations because Kotlin runs initializers in source order.
     * Above them, hashMapTest and productCartList would not yet be assigned when the refresh runs.
     */
    init {
        refreshCartAndWishlistState(notifyChange = false)
    }

    /**
     * Callbacks to the hosting screen. quantity in onAddToCart is the new total for the product,
     * not a step: add and plus send one more than the current count, and minus sends one less.
     */
    interface OnAddToCart {
        /**
         * The listener gets incrementQuantityForProduct or decrementQuantityForProduct to match
         * the direction of the change. The row's count and buttons update only if the listener
         * calls that lambda with the position.
         */
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            quantity: Int,
            incrementQuantityForProduct: (position: Int) -> Unit
        )

        /**
         * Called when the count would drop from one to zero. vendorID is sent as a string, and the
         * passed lambda clears the map entry so the Add button returns.
         */
        fun onRemoveCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            imageUrl: String,
            price: Double,
            vendorID: String,
            decrementQuantityForProduct: (position: Int) -> Unit
        )

        /**
         * Invoked from the trailing cell with this adapter's categoryId.
         */
        fun onViewMoreItems(categoryId: String)
    }


    /**
     * View-type values are bit flags combined with or: 1 or 2 picks the layout, and 4 marks
     * position 0.
     */
    companion object {
        const val VIEW_1_TYPE = 1
        const val VIEW_2_TYPE = 2
        const val NONE_TYPE = 0
        const val POSITION_0_TYPE = 4

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        val vh: AllStoresVH
        // Only bit 1 is tested. Example: position 0 with type 1 gives 4 or 1 = 5, and 5 and 1 = 1,
        // so item_product is inflated. Position 3 with type 2 gives 2, and 2 and 1 = 0, so
        // item_product_detail is used.
        if (viewType.and(VIEW_1_TYPE) == VIEW_1_TYPE) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_product, parent, false)
            vh = AllStoresVH(view)
        } else {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_product_detail, parent, false)
            vh = AllStoresVH(view)
        }
        return vh
    }

    override fun getItemViewType(position: Int): Int {
        // Position 0 gets its own view type, so RecyclerView pools its holder apart from the rest
        // while the layout choice is unchanged.
        return (if (position == 0) POSITION_0_TYPE else NONE_TYPE) or if ((type != 1)) VIEW_2_TYPE else VIEW_1_TYPE
    }

    /**
     * With type 1 the count includes one slot after the last product, which onBindViewHolder turns
     * into the more-items cell.
     */
    override fun getItemCount(): Int {
        if (type == 1)
            return productList.size + 1
        else
            return productList.size
    }

    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        // adapterPosition from the holder is used instead of pos, and every lookup below,
        // including those in the click lambdas, uses it.
        val position = holder.adapterPosition

        // Stock state is applied only to real products; with type 1 the final slot lies past the
        // end of productList.
        if (position < productList.size) {
            holder.setProduct(productList[position])
        }

        // The last adapter position is drawn as the more-items cell and binding stops here.
        // Example: 10 products, totalProducts 25 and type 1 give 11 items, and position 10 hides
        // the product view and shows 15. If totalProducts is not above the list size, the link
        // stays hidden.
        if (position == itemCount - 1) {
            holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).visibility =
                View.GONE

            if (totalProducts > productList.size) {
                holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                    View.VISIBLE

                holder.itemView.findViewById<TfTextView>(R.id.txtProductCount).setText(
                    (totalProducts - productList.size).toString()
                )
            } else {
                holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                    View.GONE
            }

            holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems)
                .setOnClickListener {
                    onAddToCart.onViewMoreItems(categoryId)
                }
            return
        } else {
            // Holders are recycled, so one that last showed the more-items cell must get its
            // product view back and the link hidden.
            holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView).visibility =
                View.VISIBLE
            holder.itemView.findViewById<LinearLayout>(R.id.linearProductMoreItems).visibility =
                View.GONE
        }
        // A var because the increment and decrement lambdas below capture and change it for this
        // binding.
        var qty = hashMapTest[position]?.toInt() ?: 0

        // A positive count swaps the Add button for the minus, plus and count views.
        if (qty > 0) {
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                .visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                .visibility = View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility = View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).setText(qty.toString())
            // At a count of one the minus button shows the dustbin icon, matching the minus
            // handler below, which calls onRemoveCart when qty is at most one.
            if (qty == 1) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                    .setImageResource(R.drawable.ic_dustbin)
            } else {
                holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                    .setImageResource(R.drawable.ic_remove)
            }
        } else {
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                .visibility = View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
                .visibility = View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).visibility =
                View.INVISIBLE
        }

        // Reset to the empty heart before the scan because a recycled holder may still show a
        // filled one. The wishlist click handler later reads this icon to choose between adding
        // and removing.
        holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
            .setImageResource(R.drawable.ic_heart_not_selected)

        for (i in wishListId.indices) {
            if (wishListId[i].productID == productList.get(position).ID) {
                holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                    .setImageResource(R.drawable.ic_heart_selected)
            }
        }

        // Sale styling applies only when regular_price is strictly above price. Example:
        // regular_price 50 and price 40 show R50 struck through and "Save R" with
        // formatNumber(10).
        if (productList.get(position).regular_price > productList.get(position).price) {
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            // The strike-through flag is or-ed into the current paint flags, so other flags on
            // that view stay set.
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).setPaintFlags(
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).getPaintFlags()
                        or Paint.STRIKE_THRU_TEXT_FLAG
            )

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(productList.get(position).imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                .setText("R" + Functions.formatNumber(productList.get(position).price))
            holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product)
                .setText(productList.get(position).name)
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product)
                .setText("R" + Functions.formatNumber(productList.get(position).regular_price))
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).setText(
                "Save R" + Functions.formatNumber(
                    productList.get(position).regular_price - productList.get(
                        position
                    ).price
                )
            )

        } else {

            // With no sale, the saving views are hidden and the price colour goes back to black,
            // undoing sale styling left on a recycled holder.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Product).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.black))


            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(productList.get(position).imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate_Product)
                .setText("R" + Functions.formatNumber(productList.get(position).price))
            holder.itemView.findViewById<TfTextView>(R.id.txtContent_Product)
                .setText(productList.get(position).name)


        }
        // The current drawable decides the action: its constantState is compared with each heart
        // resource's. The icon set during binding or by a reply is therefore the only record of
        // whether the product is wishlisted.
        holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
            .setOnClickListener {
                // A valid session and a real user are both needed; otherwise the tap opens sign-in
                // with "dashboard" and nothing else changes.
                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                    // If the button state is not added
                    if (holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState == context.resources.getDrawable(
                            R.drawable.ic_heart_not_selected
                        ).constantState
                    ) {
                        // For an empty heart a ShoppingListDialog is built for the product and
                        // store. Its callback, not this tap, starts the wishlist refetch.
                        ShoppingListDialog(context, productList[position].ID.toString(), storeID,
                            object : ShoppingListDialog.OnAddWishItemClick {
                                override fun onaddwishItemClick(item: Int) {
                                    val wishlistOnlyProductIDReq = WishlistOnlyProductIDReq()
                                    wishlistOnlyProductIDReq.mallID = PrefUtils.getMallId(context)
                                    // After the dialog reports an addition, the whole wishlist for
                                    // the mall from PrefUtils.getMallId is fetched again rather
                                    // than added locally. onError leaves the icon and stored list
                                    // unchanged.
                                    ProductService.getWishlistOnlyProductID(
                                        PrefUtils.getSESSION(context),
                                        wishlistOnlyProductIDReq,
                                        object : ProductService.OnGetWishlistProductList {
                                            override fun onError() {
                                            }

                                            override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                if (!it.details.isNullOrEmpty()) {
                                                    for (i in it.details.indices) {
                                                        // The stored list, wishListId and the filled heart
                                                        // change only when the reply contains this product;
                                                        // a reply without it leaves the row as it was.
                                                        if (it.details[i].productID == productList[position].ID) {
                                                            SharedPrefManager.setWishListId(
                                                                context,
                                                                it.details
                                                            )
                                                            wishListId = it.details

                                                            holder.itemView.findViewById<AppCompatImageView>(
                                                                R.id.wishlistProductToggle
                                                            )
                                                                .setImageResource(R.drawable.ic_heart_selected)
                                                            SegmentAnalytics.trackProductFavoured(
                                                                context,
                                                                productList[position].ID.toString(),
                                                                productList[position].name,
                                                                productList[position].price,
                                                                0,
                                                                productList[position].vendorID.toString()
                                                            )
                                                        }
                                                    }
                                                }
                                            }
                                        })

                                }


                                override fun onError() {
                                }


                            })
                    } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).drawable.constantState == context.resources.getDrawable(
                            R.drawable.ic_heart_selected
                        ).constantState
                    ) {
                        // For a filled heart the removal request uses the product's own storeID,
                        // without the fallback to the adapter's storeID used elsewhere.
                        ProductService.removeWishlist(
                            PrefUtils.getSESSION(context),
                            ProductDetailReq(
                                productList[position].ID.toString(),
                                productList[position].storeID
                            ),
                            object : ProductService.OnRemoveWishlistProductList {
                                override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                    // The heart is emptied only on the server reply, and then
                                    // getWishList is called on the hosting activity. This
                                    // adapter's wishListId is not changed here.
                                    holder.itemView.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                                        .setImageResource(R.drawable.ic_heart_not_selected)
                                    context.getWishList()

                                }

                                override fun onError() {
                                }

                            })
                    }
                } else {
                    SignInActivity.launchActivity(
                        context,
                        "dashboard"
                    )
                }
            }
        holder.itemView.findViewById<ConstraintLayout>(R.id.constraintProductView)
            .setOnClickListener {
                // mis-clicking prevention, using threshold of 1000 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                // Only accepted taps update the timestamp, so the one-second window runs from the
                // last tap that navigated. The product page gets productID rather than ID, plus
                // the product's storeID when it is positive and the adapter's otherwise.
                mLastClickTime = SystemClock.elapsedRealtime()
                // Navigate
                ProductPageActivity.launchActivity(
                    context,
                    productList[position].productID,
                    productList[position].vendorID,
                    if (productList[position].storeID > 0) productList[position].storeID else storeID
                )
            }
        // Handed to the listener on add and plus. When called, it raises the captured count by
        // one, stores it under the given position and rebinds all rows, which read the map again.
        // Example: qty 2 becomes 3 and the row shows 3.
        val incrementQuantityForProduct = { position: Int ->
            qty++
            hashMapTest[position] = qty.toString()
            notifyDataSetChanged()
        }

        // Handed over for minus and removal. It lowers the count by one with a floor of zero, and
        // at zero it deletes the map entry so the rebind shows the Add button.
        val decrementQuantityForProduct = { position: Int ->
            qty -= 1
            if (qty < 0) {
                qty = 0
            }
            if (qty == 0) {
                hashMapTest.remove(position)
            } else {
                hashMapTest[position] = qty.toString()
            }
            notifyDataSetChanged()
        }

        // The Add button gets a listener only when the product is not in the cart. Otherwise the
        // listener is cleared, so a recycled holder does not keep the one from its earlier
        // product.
        if (qty <= 0) {
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener {
                //Click on Add to cart
                currentSelectedPosition = position

                // The map is read again at tap time; with no entry the quantity sent is 0 + 1 = 1.
                var quantity: Int? = (hashMapTest[position])?.toInt() ?: 0
                quantity = quantity?.plus(1)
                onAddToCart.onAddToCart(
                    productList[position].ID,
                    position,
                    if (productList.get(position).storeID > 0) productList.get(position).storeID else storeID,
                    productList[position].name,
                    productList[position].imageURL,
                    productList[position].price,
                    quantity!!.toInt(), incrementQuantityForProduct
                )
                // The add is tracked straight after the listener call, without waiting for
                // incrementQuantityForProduct to run.
                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    productList[position].ID.toString(),
                    productList[position].name,
                    productList[position].imageURL,
                    productList[position].price,
                    if (productList.get(position).storeID > 0) productList.get(position).storeID else storeID
                )
            }
        } else {
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)
                .setOnClickListener(null)
        }
        holder.itemView.findViewById<AppCompatImageView>(R.id.decrementProductButton)
            .setOnClickListener {

                // The count from this binding picks removal or a step down. At one or less
                // onRemoveCart is called; otherwise onAddToCart gets the lower total, for example
                // 3 becomes 2, with decrementQuantityForProduct.
                if (qty <= 1) {
                    onAddToCart.onRemoveCart(
                        productList[position].ID,
                        position,
                        if (productList.get(position).storeID > 0) productList.get(position).storeID else storeID,
                        productList[position].name,
                        productList[position].imageURL,
                        productList[position].price,
                        productList[position].vendorID.toString(),
                        decrementQuantityForProduct
                    )
                } else {
                    var quantity: Int? = (hashMapTest[position])?.toInt() ?: 0
                    quantity = quantity?.minus(1)

                    onAddToCart.onAddToCart(
                        productList[position].ID,
                        position,
                        if (productList.get(position).storeID > 0) productList.get(position).storeID else storeID,
                        productList[position].name,
                        productList[position].imageURL,
                        productList[position].price,
                        quantity!!.toInt(), decrementQuantityForProduct
                    )
                }
            }
        holder.itemView.findViewById<AppCompatImageView>(R.id.incrementProductButton)
            .setOnClickListener {
                // Example: a map value of "2" sends a quantity of 3, and the shown count changes
                // only when the listener calls incrementQuantityForProduct.
                var quantity: Int? = (hashMapTest[position])?.toInt() ?: 0
                quantity = quantity?.plus(1)
                onAddToCart.onAddToCart(
                    productList[position].ID,
                    position,
                    if (productList.get(position).storeID > 0) productList.get(position).storeID else storeID,
                    productList[position].name,
                    productList[position].imageURL,
                    productList[position].price,
                    quantity!!.toInt(), incrementQuantityForProduct
                )
            }


    }

    /**
     * The ID is the position itself, so it stays with the slot rather than the product when the
     * list changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * inner so setProduct can reach the adapter's context for drawables.
     */
    inner class AllStoresVH(
        view: View
    ) :
        RecyclerView.ViewHolder(view) {
        fun setProduct(product: Product) {
            // A null quantity counts as in stock. Zero or below shows the out-of-stock label and
            // disables the Add button with a greyed background. The safe calls skip views the
            // inflated layout lacks.
            if (product.quantity != null && product.quantity!! <= 0) {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE

                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                    ContextCompat.getDrawable(context, R.drawable.greyed_add_to_cart_rectangle)
            } else {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE

                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                    ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
            }
        }
    }

}
