/*
 * Shows a list of HomeTopSellers products as RecyclerView cards in one of two layouts, each card
 * carrying price and savings text, a wishlist heart, a link to the product page and a cart
 * quantity stepper. When the holder for position 0 is created, the adapter reads the saved cart
 * from SharedPrefManager and builds hashMapTest, a map from row index to cart quantity. Each bind
 * reads that map to choose between the add button and the stepper, and reads the saved wishlist
 * IDs to set the heart. Cart changes go through the OnAddToCart callback, and the host runs the
 * supplied lambda to update the map and refresh the list. The isFrom string ("FromTop" or
 * "FromStore") selects how store IDs, vendor images and the cart lookup are handled.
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
import za.co.garnero.onecart.model.responseModels.HomeTopSellers
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * isFrom must be "FromTop" or "FromStore" for prices, click listeners and the cart lookup to be
 * set up; any other value leaves those parts of each card untouched. storeID is the fallback used
 * whenever an item's own storeID is not positive. wishListId is replaced from SharedPrefManager on
 * every bind, so the constructor value matters only until the first bind.
 */
class HomeTopSellersAdapter(val context: BaseActivity,
                            private var wishListId: List<WishlistOnlyProductIDResponse>,
                            val homeTopSellersList: List<HomeTopSellers>,
                            val viewType: Int,
                            val storeID: Int,
                            private val isFrom: String,
                            var onAddToCart: OnAddToCart) : RecyclerView.Adapter<HomeTopSellersAdapter.AllStoresVH>() {

    /**
     * One timestamp is shared by every row, so a tap on any card's product area within 1000 ms of
     * the last accepted tap on any card is ignored.
     */
    private var mLastClickTime: Long = 0
    /**
     * Cart vendors read from SharedPrefManager while the position-0 holder is being created; it is
     * reassigned on each rebuild.
     */
    var resultsStoreList: List<ResultsStore> = ArrayList()

    /**
     * Cart products from the vendors that match this list; it is cleared and refilled on each
     * rebuild before quantities are mapped to rows.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()


    /**
     * The view type is a bit set: VIEW_1_TYPE is 1, VIEW_2_TYPE is 2 and POSITION_0_TYPE is 1 shl
     * 2 = 4, so the position flag never overlaps a layout flag. Position 0 in layout 1 gives 1 or
     * 4 = 5, and RecyclerView treats 5 and 1 as separate holder types.
     */
    companion object {
        const val NONE_TYPE = 0
        const val VIEW_1_TYPE = 1
        const val VIEW_2_TYPE = 2
        const val POSITION_0_TYPE = 1 shl 2
    }

    /**
     * Lets the host apply cart changes. The adapter's lambdas use their Int argument as the
     * hashMapTest key, so the host must pass back the row position it received for the on-screen
     * count to land on the right row.
     */
    interface OnAddToCart {

        /**
         * quantity is the target total, not a delta: the add button and the increment pass qty +
         * 1, and the decrement passes qty - 1 when the quantity is above 1.
         */
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            quantity: Int,
            price: Double,
            incrementQuantityForProduct: (Int) -> Unit)

        /**
         * Called when decrement is tapped while the row's quantity is 1 or less, so the product
         * leaves the cart instead of going to zero.
         */
        fun onRemoveCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            imageUrl: String,
            price: Double,
            vendorID: String,
            decrementQuantityForProduct: (Int) -> Unit)
    }

    /**
     * Records the row whose add button was last tapped.
     */
    private var currentSelectedPosition = -1
    /**
     * Row index to cart quantity, stored as a String. Only rows with a positive quantity get an
     * entry; a missing key reads as quantity 0 in onBindViewHolder.
     */
    var hashMapTest = HashMap<Int, String>()

    /**
     * Inflates the card layout and, for the position-0 type only, rebuilds hashMapTest from the
     * saved cart. Because that rebuild happens here and not in onBindViewHolder, it runs only when
     * RecyclerView creates a new holder for that type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {

        var view: View
        // Kotlin gives the infix and a higher precedence than ==, so this reads (viewType and 4)
        // == 4: 5 and 4 = 4 passes, while 2 and 4 = 0 skips the cart lookup.
        if (viewType and POSITION_0_TYPE == POSITION_0_TYPE) {
            // hashMapTest and productCartList are rebuilt only when saved cart data exists;
            // otherwise both are left as they are.
            if (SharedPrefManager.getCartData(context) != null) {
                // Map list positions to the quantities already in the cart
                resultsStoreList = SharedPrefManager.getCartData(context)?.vendors?.toMutableList() ?: ArrayList()
                // Clearing before refilling stops a second creation of the position-0 holder from
                // adding the same products and quantities twice.
                hashMapTest.clear()
                productCartList.clear()
                // "FromTop" lists can mix stores, so each cart vendor whose storeID matches any
                // listed item's storeID contributes its products. A vendor matched by several
                // items is added several times, but the repeats write the same key and value in
                // the mapping loop below.
                if (isFrom.equals("FromTop")) {
                    for (i in resultsStoreList.indices) {
                        for (j in homeTopSellersList.indices) {
                            if (resultsStoreList[i].storeID == homeTopSellersList[j].storeID) {
                                productCartList.addAll(resultsStoreList[i].products)
                            }
                        }
                    }
                } else if (isFrom.equals("FromStore")) {
                    // "FromStore" lists belong to a single store, so only the cart vendor whose
                    // storeID equals the adapter's storeID is used.
                    for (j in resultsStoreList.indices) {
                        if (resultsStoreList[j].storeID == storeID) {
                            productCartList.addAll(resultsStoreList[j].products)
                        }
                    }
                }
                // Each cart product is matched against the list item's ID, not its productID. For
                // example, a cart product with productID 42 and quantity 3 matching the item at
                // index 2 gives hashMapTest[2] = "3". If the same ID appears at several indices,
                // each of those rows gets the quantity.
                for (i in productCartList.indices) {
                    for (j in homeTopSellersList.indices) {
                        if (productCartList[i].productID.equals(homeTopSellersList[j].ID)) {
                            val quantity = productCartList[i].quantity
                            // A zero quantity gets no entry, so that row shows the add button
                            // rather than a stepper reading 0.
                            if (quantity > 0) {
                                hashMapTest[j] = quantity.toString()
                            }
                        }
                    }
                }
            }
        }
        // The layout flag picks the layout: bit 1 inflates item_today_specials, and anything else
        // inflates item_detail_today_specials.
        return if (viewType and VIEW_1_TYPE == VIEW_1_TYPE) {
            view = LayoutInflater.from(context).inflate(R.layout.item_today_specials, parent, false)
            AllStoresVH(view)
        } else {
            view = LayoutInflater.from(context).inflate(R.layout.item_detail_today_specials, parent, false)
            AllStoresVH(view)
        }
    }

    override fun getItemCount(): Int {
        return homeTopSellersList.size
    }

    /**
     * Builds the bit set decoded in onCreateViewHolder. With the adapter's viewType equal to
     * VIEW_1_TYPE, position 0 gives 4 or 1 = 5 and position 3 gives 1. Any other adapter viewType,
     * including 0, gives 6 at position 0 and 2 elsewhere.
     */
    override fun getItemViewType(position: Int): Int {
        var viewType = NONE_TYPE
        if (position == 0)
            viewType = viewType or POSITION_0_TYPE
        viewType = if (this.viewType != VIEW_1_TYPE) {
            viewType or VIEW_2_TYPE
        } else {
            viewType or VIEW_1_TYPE
        }
        return viewType
    }

    /**
     * Fills one card from homeTopSellersList and hashMapTest, then attaches click listeners. The
     * listeners and the two quantity lambdas capture the local position and qty, so each bind
     * starts a new counter from the map value.
     */
    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {

        // holder.adapterPosition is used in place of pos, and every lookup below indexes by this
        // value.
        val position = holder.adapterPosition
        // The bounds check guards setProduct only; the lines below index homeTopSellersList with
        // position directly.
        if (position < homeTopSellersList.size) {
            holder.setProduct(homeTopSellersList[position])
        }

        // A row with no entry in hashMapTest starts at 0 and shows the add button.
        var qty = hashMapTest[position]?.toInt() ?: 0
        // With a quantity in the cart, the stepper replaces the add button. At exactly 1 the
        // decrement shows a dustbin because the next tap removes the product through onRemoveCart.
        if (qty > 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility = View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility = View.GONE
            if (qty == 1)
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            else {
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_remove)
            }
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = qty.toString()
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility = View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility = View.VISIBLE
        }

        //set wishlist
        if (SharedPrefManager.getWishListId(context) != null) {
            wishListId = SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
            for (i in wishListId.indices) {
                if (wishListId[i].productID == homeTopSellersList[position].ID) {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_selected)
                    break
                } else {
                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_not_selected)
                }
            }
        } else {
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_not_selected)
        }


        // A saving is shown only when regular_price is above price. For example, regular_price
        // 50.0 and price 40.0 show the 40.0 rate in light blue, the 50.0 rate struck through, and
        // "Save R" followed by formatNumber(10.0). "FromTop" cards also show the vendor image.
        if (isFrom.equals("FromTop")) {
            if (homeTopSellersList[position].regular_price > homeTopSellersList[position].price) {
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.VISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.VISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).setImageURI(homeTopSellersList[position].vendorImage)
                // Combining with or keeps the view's existing paint flags and adds strike-through
                // on top of them.
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags = holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial).setImageURI(homeTopSellersList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].price)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                holder.itemView.findViewById<TfTextView>(R.id.txtContent).text = homeTopSellersList[position].name
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].regular_price)
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).text = "Save R" + Functions.formatNumber(homeTopSellersList[position].regular_price - homeTopSellersList[position].price)
            } else {
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.INVISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.INVISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.INVISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.VISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).setImageURI(homeTopSellersList[position].vendorImage)
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial).setImageURI(homeTopSellersList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].price)
                holder.itemView.findViewById<TfTextView>(R.id.txtContent).text = homeTopSellersList[position].name
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.black))
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.black))
            }
        } else if (isFrom.equals("FromStore")) {
             // "FromStore" cards use the same price rules, but they hide the vendor image and show
             // imgDis only when there is a saving.
             if (homeTopSellersList[position].regular_price > homeTopSellersList[position].price) {
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.VISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
                holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags = holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial).setImageURI(homeTopSellersList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].price)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
                holder.itemView.findViewById<TfTextView>(R.id.txtContent).text = homeTopSellersList[position].name
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].regular_price)
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).text = "Save R" + Functions.formatNumber(homeTopSellersList[position].regular_price - homeTopSellersList[position].price)
            } else {
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.INVISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.INVISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.INVISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
                holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.INVISIBLE
                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial).setImageURI(homeTopSellersList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).text = "R" + Functions.formatNumber(homeTopSellersList[position].price)
                holder.itemView.findViewById<TfTextView>(R.id.txtContent).text = homeTopSellersList[position].name
                holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.black))
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.black))
            }
        }

        // The product-page and heart listeners are attached only for "FromStore" and "FromTop"
        // lists.
        if (isFrom.equals("FromStore")) {
            // Opens the product page with the item's productID and vendorID. The store is the
            // item's own storeID when it is positive, otherwise the adapter's: an item storeID of
            // 0 with an adapter storeID of 17 opens store 17.
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial).setOnClickListener {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) return@setOnClickListener
                mLastClickTime = SystemClock.elapsedRealtime()
                ProductPageActivity.launchActivity(context,
                    homeTopSellersList[position].productID,
                    homeTopSellersList[position].vendorID,
                    if (homeTopSellersList[position].storeID>0) homeTopSellersList[position].storeID else storeID)
            }

            // The heart toggles the wishlist. The current state is read from the icon itself by
            // comparing its drawable constantState with the two heart resources, so the icon must
            // be set correctly before the tap.
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setOnClickListener {

                // Only a valid session for a real user can change the wishlist; anyone else is
                // sent to SignInActivity with "dashboard".
                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                    if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {

                        // "FromStore" passes the adapter's storeID to the dialog. After an item is
                        // chosen, the mall's wishlist IDs are fetched again. Only if the response
                        // contains this product are the saved IDs replaced, the heart filled and
                        // the favoured event sent.
                        ShoppingListDialog(context,homeTopSellersList[position].ID.toString() , storeID, object : ShoppingListDialog.OnAddWishItemClick {
                            override fun onaddwishItemClick(item: Int) {
                                val req = WishlistOnlyProductIDReq()
                                req.mallID = PrefUtils.getMallId(context)
                                ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context), req, object : ProductService.OnGetWishlistProductList {
                                    override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                        if (it.details != null && !it.details.isEmpty()) {
                                            for (i in it.details.indices) {
                                                if (it.details[i].productID == homeTopSellersList[position].ID) {
                                                    SharedPrefManager.setWishListId(context, it.details)

                                                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_selected)
                                                    //Added in Wishlist
                                                    SegmentAnalytics.trackProductFavoured(context,
                                                            homeTopSellersList[position].ID.toString(),
                                                            homeTopSellersList[position].name,
                                                            homeTopSellersList[position].price,
                                                            homeTopSellersList[position].storeID,
                                                            homeTopSellersList[position].vendorID.toString())
                                                }
                                            }
                                        }
                                    }

                                    // A failed fetch leaves the heart and the saved IDs unchanged.
                                    override fun onError() {

                                    }

                                })
                            }

                            override fun onError() {

                            }
                        })
                    } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {

                        // Removal sends the item's own storeID without the adapter fallback. On
                        // success, the heart is emptied and the activity's getWishList() is
                        // called.
                        val req = ProductDetailReq(homeTopSellersList[position].ID.toString(), homeTopSellersList[position].storeID)
                        ProductService.removeWishlist(PrefUtils.getSESSION(context), req, object : ProductService.OnRemoveWishlistProductList {
                            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {

                                holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_not_selected)
                                context.getWishList()
                            }

                            // A failed removal leaves the heart filled.
                            override fun onError() {
                            }

                        })

                    }

                } else {
                    SignInActivity.launchActivity(context, "dashboard")
                }
            }

        } else if (isFrom.equals("FromTop")) {
            // Same 1000 ms shared-timestamp guard and store fallback as the "FromStore" branch.
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial).setOnClickListener {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@setOnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                ProductPageActivity.launchActivity(context,
                        homeTopSellersList[position].productID,
                        homeTopSellersList[position].vendorID,
                        if (homeTopSellersList[position].storeID > 0) homeTopSellersList[position].storeID else storeID)
            }

            // Same sign-in check and icon-based toggle as the "FromStore" branch.
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setOnClickListener {

                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                    // Unlike "FromStore", this passes the item's own storeID to the dialog,
                    // because a "FromTop" list can span several stores.
                    ShoppingListDialog(context, homeTopSellersList[position].ID.toString(), homeTopSellersList[position].storeID, object : ShoppingListDialog.OnAddWishItemClick {
                        override fun onaddwishItemClick(item: Int) {
                            val req = WishlistOnlyProductIDReq()
                            req.mallID = PrefUtils.getMallId(context)
                            ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context), req, object : ProductService.OnGetWishlistProductList {
                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                    if (it.details != null && !it.details.isEmpty()) {
                                        for (i in it.details.indices) {
                                            if (it.details[i].productID == homeTopSellersList[position].ID) {
                                                SharedPrefManager.setWishListId(context, it.details)
                                                holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_selected)
                                                //Added in Wishlist
                                                SegmentAnalytics.trackProductFavoured(context,
                                                        homeTopSellersList[position].ID.toString(),
                                                        homeTopSellersList[position].name,
                                                        homeTopSellersList[position].price,
                                                        homeTopSellersList[position].storeID,
                                                        homeTopSellersList[position].vendorID.toString())
                                            }
                                        }
                                    }
                                }

                                override fun onError() {

                                }

                            })
                        }

                        override fun onError() {

                        }
                    })
                } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {

                    // Removal and its refresh work the same way as in the "FromStore" branch.
                    val req = ProductDetailReq(homeTopSellersList[position].ID.toString(), homeTopSellersList[position].storeID)
                    ProductService.removeWishlist(PrefUtils.getSESSION(context), req, object : ProductService.OnRemoveWishlistProductList {
                        override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {

                            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).setImageResource(R.drawable.ic_heart_not_selected)
                            context.getWishList()
                        }

                        override fun onError() {
                        }

                    })

                }

            } else {
                // Users without a valid session or who are not real users go to sign-in instead.
                SignInActivity.launchActivity(context,"dashboard")
            }
            }
        }



        // Passed to the host and run after a successful increase. It raises the captured qty by
        // one, switches the decrement icon away from the dustbin and stores the new count under
        // the given position. notifyDataSetChanged rebinds every row from hashMapTest, so the map
        // holds the lasting state: for example, qty 2 becomes 3 and the map stores "3".
        val incrementQuantityForProduct = { position: Int ->
            qty++
            holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_remove)

            hashMapTest[position] = qty.toString()
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = hashMapTest[position]
            notifyDataSetChanged()
        }

        // Run after a decrease or removal. qty is lowered and clamped at 0. At 0 the map entry is
        // removed and the add button returns. Otherwise the new count is stored, and at 1 the
        // dustbin icon returns: for example, qty 2 becomes 1 and shows the dustbin.
        val decrementQuantityForProduct = { position: Int ->
            qty -= 1
            if (qty < 0) {
                qty = 0
            }
            if (qty == 0) {
                hashMapTest.remove(position)
                holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility = View.GONE
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility = View.VISIBLE
            } else {
                hashMapTest[position] = qty.toString()
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = hashMapTest[position]

                if (qty == 1)
                    holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            }
            notifyDataSetChanged()
        }


        // The add button is visible only while qty is 0, so it normally requests a quantity of 1.
        // The added-to-cart analytics event is sent as soon as the button is tapped, without
        // waiting for the host to confirm.
        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).setOnClickListener {

            currentSelectedPosition = position
            onAddToCart.onAddToCart(
                homeTopSellersList[position].ID,
                position,
                if (homeTopSellersList[position].storeID>0) homeTopSellersList[position].storeID else storeID,
                homeTopSellersList[position].name,
                homeTopSellersList[position].imageURL,
                qty + 1, homeTopSellersList[position].price,
                incrementQuantityForProduct
            )

            //Added in Cart
            SegmentAnalytics.trackProductAddedToCart(context,
                    homeTopSellersList[position].ID.toString(),
                    homeTopSellersList[position].name,
                    homeTopSellersList[position].imageURL,
                    homeTopSellersList[position].price,
                    if (homeTopSellersList[position].storeID > 0) homeTopSellersList[position].storeID else storeID)
        }

        // At a quantity of 1 or less, the host is asked to remove the product. Otherwise it is
        // asked to set qty - 1, so qty 3 requests 2. Both paths hand over the decrement lambda.
        holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).setOnClickListener {
            if (qty <= 1) {
                onAddToCart.onRemoveCart(homeTopSellersList[position].ID,
                    position,
                    if (homeTopSellersList[position].storeID > 0) homeTopSellersList[position].storeID else storeID,
                    homeTopSellersList[position].name,
                    homeTopSellersList[position].imageURL,
                    homeTopSellersList[position].price,
                    homeTopSellersList[position].vendorID.toString(),
                    decrementQuantityForProduct
                )
            } else {
                onAddToCart.onAddToCart(
                    homeTopSellersList[position].ID,
                    position,
                    if (homeTopSellersList[position].storeID > 0) homeTopSellersList[position].storeID else storeID,
                    homeTopSellersList[position].name,
                    homeTopSellersList[position].imageURL,
                    qty - 1, homeTopSellersList[position].price,
                    decrementQuantityForProduct
                )
            }

        }
        // Requests qty + 1 from the host, so a row showing 2 asks for 3. The count on screen
        // changes only when the host runs the increment lambda.
        holder.itemView.findViewById<TfTextView>(R.id.txtIncrement_TodaySpecial).setOnClickListener {

            onAddToCart.onAddToCart(
                homeTopSellersList[position].ID,
                position,
                if (homeTopSellersList[position].storeID > 0) homeTopSellersList[position].storeID else storeID,
                homeTopSellersList[position].name,
                homeTopSellersList[position].imageURL,
                qty + 1, homeTopSellersList[position].price,
                incrementQuantityForProduct
            )
        }

    }


    /**
     * Holds one card; its child views are looked up with findViewById each time they are used.
     */
    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * A null quantity counts as in stock. Zero or below shows the out-of-stock label, disables
         * the add button and greys it out. The safe call on txtOutOfStock allows a layout that
         * lacks that view.
         */
        fun setProduct(product: HomeTopSellers) {
            if(product.quantity!=null && product.quantity!!<=0)
            {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).background = ContextCompat.getDrawable(this@HomeTopSellersAdapter.context,R.drawable.greyed_add_to_cart_rectangle)

            }else{

                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).background = ContextCompat.getDrawable(this@HomeTopSellersAdapter.context,R.drawable.btn_todayspecial_rectangle)

            }
        }

    }


}
