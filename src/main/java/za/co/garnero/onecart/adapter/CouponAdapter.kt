/*
 * Shows one store's HomeTodaySpecial items as RecyclerView rows, each with its price or saving, a
 * wishlist heart and cart quantity controls. When a holder is created for the first row, or when
 * the first holder is created, onCreateViewHolder reads the cached cart from SharedPrefManager and
 * fills hashMapTest with each row's quantity. onBindViewHolder then reads that map to show either
 * the Add button or the quantity stepper. Cart changes go to the OnAddToCart callback together
 * with a lambda that, when called with a position, updates hashMapTest and rebinds every row. The
 * wishlist heart state comes from SharedPrefManager and is changed through ProductService calls.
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
import za.co.garnero.onecart.model.responseModels.HomeTodaySpecial
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * viewType 1 picks the compact row layout and any other value picks the detail layout. storeID
 * selects which cached cart vendor supplies quantities, and it stands in for an item's own storeID
 * whenever that is 0 or less.
 */
class CouponAdapter(
    val context: BaseActivity,
    var wishListId: List<WishlistOnlyProductIDResponse>,
    val couponList: List<HomeTodaySpecial>,
    val viewType: Int,
    val CategoryId: String,
    val storeID: Int,
    val IsFrom: String,
    var onAddToCart: OnAddToCart
) : RecyclerView.Adapter<CouponAdapter.AllStoresVH>() {
    /**
     * One timestamp is shared by every row, so a tap on any row's product area within 1000 ms of
     * the last accepted tap is ignored, even if that tap was on a different row.
     */
    private var mLastClickTime: Long = 0
    /**
     * Holds the vendors of the cached cart. It is refreshed only inside onCreateViewHolder, never
     * on bind.
     */
    var resultsStoreList: List<ResultsStore> = listOf()
    /**
     * Collects the cart products of every cached vendor whose storeID equals this adapter's
     * storeID.
     */
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()

    /**
     * Set to the row whose Add button was tapped last.
     */
    var currentSelectedPosition: Int = -1

    /**
     * Maps an adapter position to its cart quantity, stored as a String. Only quantities above 0
     * are stored, so a missing key means the row is not in the cart.
     */
    var hashMapTest: HashMap<Int, String> = HashMap()
    /**
     * Ensures the very first holder creation loads quantities even when the first holder created
     * is not for position 0.
     */
    private var quantitiesLoaded = false
    override fun onCreateViewHolder(parent: ViewGroup, vt: Int): AllStoresVH {
        // The quantities are rebuilt when the first holder is created and whenever a holder is
        // created for a view type carrying the position-0 bit, not on every bind.
        if (vt and POSITION_0_TYPE == POSITION_0_TYPE || !quantitiesLoaded)// the first item reloads the cart quantities of this store
        {
            // After this, only holders created for the position-0 view type trigger another
            // reload.
            quantitiesLoaded = true
            // When no cart is cached, the reload is skipped and hashMapTest keeps whatever it
            // already held.
            if (SharedPrefManager.getCartData(context) != null) {
                resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: listOf()
                // Both collections are cleared before refilling, so products removed from the cart
                // since the last reload do not keep their old quantity.
                hashMapTest.clear()
                productCartList.clear()
                // If more than one vendor entry shares storeID, the products of all of them are
                // added.
                for (store in resultsStoreList.indices) {
                    if (resultsStoreList[store].storeID == storeID) {
                        productCartList.addAll(resultsStoreList[store].products)
                    }
                }

                // Cart productID is matched against the coupon's ID field. For example, a cart
                // line for product 55 with quantity 3 and a coupon with ID 55 at position 2 give
                // hashMapTest[2] = "3". Duplicate coupon IDs each get the quantity, and a later
                // duplicate cart line overwrites an earlier one.
                for (carts in productCartList.indices) {
                    for (couponPosition in couponList.indices) {
                        if (productCartList[carts].productID == couponList[couponPosition].ID) {
                            val quantity = productCartList[carts].quantity
                            if (quantity > 0) {
                                hashMapTest.put(couponPosition, quantity.toString())
                            }
                        }
                    }
                }
            }
        }
        // The type is a bit set. viewType 1 at position 0 gives 4 or 1 = 5, and 5 and 1 = 1, so
        // the compact layout is used. viewType 2 gives 6, and 6 and 1 = 0, so the detail layout is
        // used.
        if (vt and VIEW_1_TYPE == VIEW_1_TYPE) {
            val layoutView: View = LayoutInflater.from(context)
                .inflate(R.layout.item_today_specials, parent, false)
            return AllStoresVH(layoutView)
        } else {
            val layoutView: View = LayoutInflater.from(context)
                .inflate(R.layout.item_detail_today_specials, parent, false)
            return AllStoresVH(layoutView)
        }
    }

    override fun getItemCount(): Int {
        return couponList.size
    }

    /**
     * Position 0 gets its own type so it gets a separate holder, which is what triggers the
     * quantity reload above. For example, position 3 with viewType 1 returns 1, while position 0
     * returns 5.
     */
    override fun getItemViewType(position: Int): Int {
        // bit 4 marks the first item, bits 1/2 select the layout

        return (if (position == 0) POSITION_0_TYPE else 0) or (if (viewType == 1) VIEW_1_TYPE else VIEW_2_TYPE)
    }


    /**
     * Uses holder.adapterPosition rather than pos, and every listener below captures that value
     * from bind time. qty is a local var shared by the two quantity lambdas and the click
     * listeners set up in this bind.
     */
    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        val adapterPosition = holder.adapterPosition
        holder.setProduct(couponList[adapterPosition])

        // A row with no map entry counts as quantity 0 and shows the Add button.
        var qty = hashMapTest.get(adapterPosition)?.toInt() ?: 0
        if (qty > 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.GONE
            // At quantity 1 the minus control shows a dustbin, because the next decrement takes
            // the item out of the cart.
            if (qty == 1)
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial)
                    .background = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_dustbin
                )
            else
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial)
                    .background = ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_remove
                )

            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                qty.toString()
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.VISIBLE
        }

        // The stored wishlist is read again on every bind. The heart is reset to empty first, so a
        // recycled view does not keep a filled heart from an earlier item.
        if (SharedPrefManager.getWishListId(context) != null) {
            wishListId = SharedPrefManager.getWishListId(context)!!
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)

            for (i in wishListId.indices) {
                if (wishListId[i].productID == couponList[adapterPosition].ID) {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                        .setImageResource(R.drawable.ic_heart_selected)
                }
            }
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)
        }
        // Discounted item: show the old price and the saving
        if (couponList[adapterPosition].regular_price > couponList[adapterPosition].price) {
            // Every visibility, text and colour is set in both branches, because a recycled view
            // may still carry the other branch's state.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.VISIBLE
            // The vendor image is hidden in both branches.
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.VISIBLE
            // The strike-through flag is ORed into the existing paint flags, so other flags on the
            // view are kept.
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).setPaintFlags(holder.itemView.findViewById<TfTextView>(
                R.id.txtOldRate
            ).getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(couponList[adapterPosition].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R" + Functions.formatNumber(couponList[adapterPosition].price)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.lightBlue
                )
            )
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.lightBlue
                )
            )

            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                couponList[adapterPosition].name
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).text =
                "R" + Functions.formatNumber(couponList[adapterPosition].regular_price)
            // Saving is regular minus sale price. For example, regular 50 and price 40 give "Save
            // R" followed by formatNumber(10).
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).text =
                ("Save R" + Functions.formatNumber(
                    (couponList[adapterPosition].regular_price - couponList[adapterPosition].price)
                ))
        } else {

            // INVISIBLE, unlike GONE, keeps the space of the hidden savings views, so these rows
            // keep the same layout as discounted rows.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.INVISIBLE

            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.INVISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.INVISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(couponList[adapterPosition].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R" + Functions.formatNumber(couponList[adapterPosition].price)
            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                couponList[adapterPosition].name

            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
        }
        // Opens the product page for this row, subject to the shared 1000 ms tap guard.
        holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial)
            .setOnClickListener {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // For example, an item storeID of 0 or less falls back to the adapter's storeID,
                // while an item storeID of 7 is used as is.
                val storeIdData =
                    if (couponList[adapterPosition].storeID > 0) {
                        couponList[adapterPosition].storeID
                    } else {
                        storeID
                    }
                ProductPageActivity.launchActivity(
                    context, couponList[adapterPosition]
                        .productID, couponList[adapterPosition].vendorID, storeIdData
                )
            }

        // Only a valid session of a real user may change the wishlist, and any other user is sent
        // to sign-in. The current state is read from the heart's drawable by comparing
        // constantState with the two heart resources.
        holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
            .setOnClickListener {
                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                    if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState
                        == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState
                    ) {
                        // The dialog's item callback does not set the heart directly. It fetches
                        // the wishlist product IDs for the current mall again, and only if this
                        // coupon's ID is among them does it store the list and fill the heart.
                        ShoppingListDialog(context, couponList[adapterPosition]
                            .ID.toString(), storeID, object : ShoppingListDialog.OnAddWishItemClick {
                            override fun onaddwishItemClick(item: Int) {
                                val WishlistOnlyProductIDReq = WishlistOnlyProductIDReq()
                                WishlistOnlyProductIDReq.mallID = PrefUtils.getMallId(context)
                                ProductService.getWishlistOnlyProductID(
                                    PrefUtils.getSESSION(
                                        context
                                    ),
                                    WishlistOnlyProductIDReq,
                                    object :
                                        ProductService.OnGetWishlistProductList {
                                        override fun onGetWishlistProductList(response: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                            // A null or empty response leaves the heart and the
                                            // stored wishlist unchanged.
                                            if (response.details != null && response.details.isNotEmpty()) {
                                                for (i in response.details.indices) {
                                                    if (response.details[i].productID == couponList[adapterPosition]
                                                            .ID
                                                    ) {
                                                        // The whole returned list replaces the stored
                                                        // wishlist, and this runs once for each matching
                                                        // entry.
                                                        SharedPrefManager.setWishListId(
                                                            context,
                                                            response.details
                                                        )
                                                        holder.itemView.findViewById<AppCompatImageView>(
                                                            R.id.btnSelect_TodaySpecial
                                                        ).setImageResource(R.drawable.ic_heart_selected)

                                                        // The favourite event is only tracked once the
                                                        // server list confirms the product.
                                                        SegmentAnalytics.trackProductFavoured(
                                                            context,
                                                            couponList[adapterPosition]
                                                                .ID.toString(),
                                                            couponList[adapterPosition]
                                                                .name,
                                                            couponList[adapterPosition]
                                                                .price,
                                                            0,
                                                            couponList[adapterPosition]
                                                                .vendorID.toString()
                                                        )
                                                    }
                                                }
                                            }
                                        }

                                        override fun onError() {}
                                    })
                            }

                            override fun onError() {
                            }

                        })
                    } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                            R.drawable.ic_heart_selected
                        ).constantState
                    ) {
                        // The removal request uses the item's own storeID, with no fallback to the
                        // adapter's storeID.
                        val pdreq = ProductDetailReq(
                            couponList[adapterPosition].ID.toString(),
                            couponList[adapterPosition].storeID
                        )
                        ProductService.removeWishlist(
                            PrefUtils.getSESSION(
                                context
                            ), pdreq, object :
                                ProductService.OnRemoveWishlistProductList {
                                // Only a successful removal empties the heart. The activity is
                                // then asked to reload the wishlist.
                                override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                                        .setImageResource(R.drawable.ic_heart_not_selected)
                                    context.getWishList()

                                }

                                override fun onError() {
                                }

                            })
                    }
                } else {
                    // Users who are not signed in are sent to sign-in, with "dashboard" passed as
                    // the launch argument.
                    SignInActivity.launchActivity(context, "dashboard")
                }
            }


        // Raises the shared qty by one and stores it under the key the caller passes in, then
        // calls notifyDataSetChanged so every row rebinds from hashMapTest. For example, qty 2
        // becomes 3 and hashMapTest[key] becomes "3".
        val incrementQuantityForProduct: (Int) -> Unit = {
            qty++
            holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial)
                .background = ContextCompat.getDrawable(
                context,
                R.drawable.ic_remove
            )
            hashMapTest.put(it, qty.toString())
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                hashMapTest.get(it)

            notifyDataSetChanged()
        }
        // Lowers qty and clamps it at 0. At 0 the map entry is removed, so rebinding shows the Add
        // button. At 1 the dustbin icon is set. For example, qty 1 becomes 0 and the key is
        // dropped.
        val decrementQuantityForProduct: (Int) -> Unit = {
            qty--

            if (qty < 0) {
                qty = 0
            }
            if (qty == 0) {
                hashMapTest.remove(it)
                holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                    View.GONE
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                    View.VISIBLE
            } else {
                hashMapTest.put(it, qty.toString())
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                    hashMapTest.get(it)
                if (qty == 1)
                    holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_dustbin
                        )
            }
            notifyDataSetChanged()
        }


        // Asks the callback for quantity qty + 1, which is 1 when the row is not yet in the cart,
        // and hands it the increment lambda to call once the change is made.
        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)
            .setOnClickListener {
                currentSelectedPosition = adapterPosition

                val storeIdData =
                    if (couponList[adapterPosition].storeID > 0) {
                        couponList[adapterPosition].storeID
                    } else {
                        storeID
                    }

                onAddToCart.onAddToCart(
                    couponList[adapterPosition].ID,
                    adapterPosition,
                    storeIdData,
                    couponList[adapterPosition].name,
                    couponList[adapterPosition].imageURL,
                    couponList[adapterPosition].price,
                    qty + 1,
                    incrementQuantityForProduct
                )
                // This repeats the same store fallback so the analytics event gets the same
                // storeID as the cart call.
                val storeIdDataSegment =
                    if (couponList[adapterPosition].storeID > 0) {
                        couponList[adapterPosition].storeID
                    } else {
                        storeID
                    }

                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    couponList[adapterPosition].ID.toString(),
                    couponList[adapterPosition].name,
                    couponList[adapterPosition].imageURL,
                    couponList[adapterPosition].price,
                    storeIdDataSegment
                )
            }

        // At quantity 1 or below the item is removed through onRemoveCart. Otherwise the callback
        // is asked for qty - 1. For example, qty 3 requests 2, and both paths hand over the
        // decrement lambda.
        holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial)
            .setOnClickListener {
                if (qty <= 1) {

                    val storeIdData =
                        if (couponList[adapterPosition].storeID > 0) {
                            couponList[adapterPosition].storeID
                        } else {
                            storeID
                        }
                    onAddToCart.onRemoveCart(
                        couponList[adapterPosition].ID,
                        adapterPosition,
                        storeIdData,
                        couponList[adapterPosition].name,
                        couponList[adapterPosition].imageURL,
                        couponList[adapterPosition].price,
                        couponList[adapterPosition].vendorID.toString(),
                        decrementQuantityForProduct
                    )
                } else {
                    val storeIdData =
                        if (couponList[adapterPosition].storeID > 0) {
                            couponList[adapterPosition].storeID
                        } else {
                            storeID
                        }
                    onAddToCart.onAddToCart(
                        couponList[adapterPosition].ID,
                        adapterPosition,
                        storeIdData,
                        couponList[adapterPosition].name,
                        couponList[adapterPosition].imageURL,
                        couponList[adapterPosition].price,
                        qty - 1,
                        decrementQuantityForProduct
                    )
                }

            }

        // Requests one more than the current quantity and passes the increment lambda.
        holder.itemView.findViewById<TfTextView>(R.id.txtIncrement_TodaySpecial)
            .setOnClickListener {

                val storeIdData =
                    if (couponList[adapterPosition].storeID > 0) {
                        couponList[adapterPosition].storeID
                    } else {
                        storeID
                    }
                onAddToCart.onAddToCart(
                    couponList[adapterPosition].ID,
                    adapterPosition,
                    storeIdData,
                    couponList[adapterPosition].name,
                    couponList[adapterPosition].imageURL,
                    couponList[adapterPosition].price,
                    qty + 1,
                    incrementQuantityForProduct
                )
            }

    }

    /**
     * setProduct toggles the out-of-stock state. The safe calls let a row layout lack these views
     * without failing.
     */
    inner class AllStoresVH(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun setProduct(product: HomeTodaySpecial) {
            // A null quantity counts as in stock. Only a known quantity of 0 or less greys out and
            // disables the Add button.
            if (product.quantity != null && product.quantity!! <= 0) {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background =
                    ContextCompat.getDrawable(
                        context,
                        R.drawable.greyed_add_to_cart_rectangle
                    )

            } else {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background =
                    ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
            }

        }
    }


    /**
     * 1 and 2 select the layout and 4 marks position 0. They use separate bits, so ORing a layout
     * bit with the position bit keeps both readable.
     */
    companion object {
        const val VIEW_1_TYPE = 1
        const val VIEW_2_TYPE = 2
        const val POSITION_0_TYPE = 4
        const val NONE_TYPE = 0
    }

    /**
     * The implementer carries out the cart change. The lambda it receives updates this adapter's
     * quantity map and views for the position it is given.
     */
    interface OnAddToCart {
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            quantity: Int,
            changeQuantityForProduct: (Int) -> Unit
        )

        fun onRemoveCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            imageUrl: String,
            price: Double,
            vendorID: String,
            decrementQuantityForProduct: (Int) -> Unit
        )
    }

}
