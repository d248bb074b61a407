/*
 * Shows a list of products as RecyclerView rows, each with image, name, price, optional savings, a
 * wishlist heart and an add-to-cart button that turns into a quantity stepper. When the holder for
 * the first row is created, the cached cart from SharedPrefManager is read, and the cart quantity
 * of each shown product is stored in hashMapTest under its list position. onBindViewHolder reads
 * that map to choose between the button and the stepper. Cart clicks go to the OnAddToCart
 * listener with a target quantity and an increment or decrement lambda; when called, the lambda
 * updates hashMapTest and refreshes every row. Wishlist clicks go through ShoppingListDialog and
 * ProductService, and the heart image currently shown decides whether to add or remove.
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
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ProductServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * viewType 1 picks the compact layout and any other value picks the detail layout. storeID is the
 * fallback store for products whose own storeID is not positive. isFrom must be "FromHome" or
 * "FromStore" for the row and heart listeners to be set; any other value sets only the cart
 * listeners.
 */
class AllProductsServerlessAdapter(
    val context: BaseActivity,
    private var wishListId: List<WishlistOnlyProductIDResponse>,
    val displayProducts: List<ProductServerless>,
    val viewType: Int,
    val storeID: Int,
    private val isFrom: String,
    var onAddToCart: AllProductsServerlessAdapter.OnAddToCart

) :
    RecyclerView.Adapter<AllProductsServerlessAdapter.AllItemsVH>() {
    /**
     * Vendors from the cached cart data, replaced each time the first-row holder is created.
     */
    var resultsStoreList: List<ResultsStore> = emptyList()
    /**
     * Cart products from the matching stores; cleared and refilled together with resultsStoreList.
     */
    var productCartList: MutableList<ProductCartServerless> = arrayListOf()
    /**
     * Time of the last accepted product-page tap, shared by all rows, so a tap on any row within
     * 1000 ms of it is ignored.
     */
    private var mLastClickTime: Long = 0
    /**
     * Set to the row position on each Add to Cart click.
     */
    private var currentSelectedPosition: Int = -1

    /**
     * Maps an adapter position to that row's cart quantity, stored as a decimal string; a missing
     * key means zero. For example, two units of the product at position 3 are stored as
     * hashMapTest[3] = "2". Because the key is a position, the map only matches rows while
     * displayProducts keeps its order.
     */
    var hashMapTest = HashMap<Int, String>()


    /**
     * Bit flags combined into one view-type value: VIEW_1 = 1, VIEW_2 = 2, POSITION_0 = 4. For
     * example, the first row of the compact layout has type 1 or 4 = 5.
     */
    companion object {
        const val NONE_TYPE = 0
        const val VIEW_1_TYPE = 1 shl 0
        const val VIEW_2_TYPE = 1 shl 1
        const val POSITION_0_TYPE = 1 shl 2
    }


    /**
     * getItemViewType gives only position 0 the POSITION_0 bit, so the cart refresh below runs
     * only when a holder for the first row has to be created, not for every row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllItemsVH {

        if (viewType and POSITION_0_TYPE == POSITION_0_TYPE) {
            // A null cart cache leaves hashMapTest and productCartList as they were.
            if (SharedPrefManager.getCartData(context) != null) {
                resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: emptyList()
                // Both collections are cleared before refilling so a repeated refresh does not
                // pile up entries. Quantities added through the increment lambda are replaced by
                // what the cache holds.
                hashMapTest.clear()
                productCartList.clear()
                // Home lists mix stores, so a vendor's cart products are added once for each shown
                // product from that store. With two shown products from store 7, store 7's cart
                // items go in twice; the duplicates only write the same quantity to the same map
                // keys again.
                if (isFrom == "FromHome") {
                    for (res in 0 until resultsStoreList.size) {
                        for (c in 0 until displayProducts.size) {
                            if (resultsStoreList[res].storeID == displayProducts[c].storeID) {
                                productCartList.addAll(resultsStoreList[res].products)
                            }
                        }
                    }
                } else if (isFrom == "FromStore") {
                    // Store lists take only the vendor whose storeID equals this adapter's
                    // storeID.
                    for (res in 0 until resultsStoreList.size) {
                        if (resultsStoreList[res].storeID == storeID) {
                            productCartList.addAll(resultsStoreList[res].products)
                        }
                    }
                }
                // Matches cart items to shown products by productID and keeps only positive
                // quantities. For example, cart product 42 with quantity 3 and
                // displayProducts[5].productID == 42 gives hashMapTest[5] = "3". If a productID
                // appears at several positions, each of them gets the entry.
                for (l in 0 until productCartList.size) {
                    for (p in 0 until displayProducts.size) {
                        if (productCartList[l].productID == displayProducts[p].productID) {
                            if (productCartList[l].quantity > 0) {
                                hashMapTest[p] = productCartList[l].quantity.toString()

                            }
                        }
                    }
                }
            }
        }

        var vh: AllItemsVH? = null
        // onBindViewHolder looks up several views without a null check, so both layouts must
        // contain every view ID it uses.
        if (viewType and VIEW_1_TYPE == VIEW_1_TYPE) {
            val v: View =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_today_specials, parent, false)
            vh = AllItemsVH(v)
        } else {
            val v: View =
                LayoutInflater.from(context)
                    .inflate(R.layout.item_detail_today_specials, parent, false)
            vh = AllItemsVH(v)
        }
        return vh!!
    }


    /**
     * One row per entry of displayProducts, which this adapter never changes.
     */
    override fun getItemCount(): Int {
        return displayProducts.size

    }


    /**
     * Holds no view references of its own; every bind looks views up again with findViewById.
     */
    inner class AllItemsVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Runs first in onBindViewHolder. The quantity here is the product's own field, not the
         * cart quantity in hashMapTest. The ?. lookups let a layout lack these views without
         * failing. The button's visibility is set afterwards by the stepper logic in
         * onBindViewHolder.
         */
        fun setProduct(specialProduct: ProductServerless) {

            // Products with a quantity of zero or less disable the Add to Cart button and grey it
            // out. The else branch enables the button and puts its normal background back.
            if (specialProduct.quantity <= 0) {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled = false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background =
                    ContextCompat.getDrawable(context, R.drawable.greyed_add_to_cart_rectangle)
            } else {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background =
                    ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
            }

        }

    }

    /**
     * Any viewType other than 1 gets VIEW_2, and position 0 adds the POSITION_0 bit. For example,
     * viewType 2 gives 2 | 4 = 6 at position 0 and 2 at position 3.
     */
    override fun getItemViewType(position: Int): Int {
        var type = NONE_TYPE
        if (viewType == 1) {
            type = type or VIEW_1_TYPE
        } else {
            type = type or VIEW_2_TYPE
        }
        if (position == 0) {
            type = type or POSITION_0_TYPE
        }
        return type
    }

    /**
     * The implementer carries out the cart change. The adapter passes increment or decrement as
     * the last argument and uses that lambda's Int argument as the hashMapTest key, so the lambda
     * must be called with the position received here.
     */
    interface OnAddToCart {
        /**
         * quantity is the target cart quantity: the current map value plus or minus one.
         */
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            quantity: Int,
            price: Double,
            changeQuantityForProduct: (Int) -> Unit
        )

        /**
         * Called instead of onAddToCart when the stepper shows 1 or less, so no quantity is
         * passed.
         */
        fun onRemoveCart(
            productID: Int,
            storeID: Int,
            position: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            decrementQuantityForProduct: (Int) -> Unit
        )
    }

    /**
     * Uses holder.adapterPosition rather than pos, and every listener below captures that value.
     * qty is a local copy made on each bind; the increment and decrement lambdas and the minus
     * button share it.
     */
    override fun onBindViewHolder(holder: AllItemsVH, pos: Int) {
        val position = holder.adapterPosition
        holder.setProduct(displayProducts[position])
        // A missing key gives 0, so the row shows the plain add button.
        var qty = hashMapTest[position]?.toInt() ?: 0


        // qty 1 shows the dustbin icon, because the next minus tap removes the item; higher values
        // show the minus icon. For example, qty 2 gives ic_remove and the text "2".
        if (qty > 0) {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.GONE
            if (qty == 1) {
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            } else {
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_remove)
            }
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                qty.toString()
        } else {
            // Resets the stepper for recycled holders that last showed an item in the cart.
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.VISIBLE
        }

        // Reloads wishListId from preferences on every bind. The heart is reset to not-selected
        // first so a recycled row does not keep another product's state, then set to selected if
        // any stored entry has this productID.
        if (SharedPrefManager.getWishListId(context) != null) {
            wishListId = SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)
            for (w in wishListId.indices) {
                if (wishListId[w].productID == displayProducts[position].productID) {
                    holder.itemView.findViewById<AppCompatImageView>(
                        R.id.btnSelect_TodaySpecial
                    ).setImageResource(R.drawable.ic_heart_selected)
                }
            }
        } else {
            // With no stored wishlist, every heart shows as not selected.
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)
        }


        // A product counts as on sale when regularPrice exceeds price. For example, regularPrice
        // 50.0 and price 35.0 show the rate from 35.0, a struck-through old rate from 50.0 and a
        // "Save R" text from 15.0, each passed through Functions.formatNumber.
        if (displayProducts[position].regularPrice > displayProducts[position].price) {

            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility =
                View.VISIBLE

            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.VISIBLE

            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility =
                View.VISIBLE

            // imgVendor is hidden in both branches.
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility =
                View.GONE

            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.VISIBLE

            // The strike-through flag is OR-ed in, so the view's other paint flags are kept.
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags =
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags or
                        Paint.STRIKE_THRU_TEXT_FLAG

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(displayProducts[position].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R${Functions.formatNumber(displayProducts[position].price)}"

            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.lightBlue
                )
            )

            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs)
                .setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.lightBlue
                    )
                )

            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                displayProducts[position].name
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).text =
                "R${Functions.formatNumber(displayProducts[position].regularPrice)}"
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).text =
                "Save R${Functions.formatNumber((displayProducts[position].regularPrice - displayProducts[position].price))}"
        } else {
            // INVISIBLE, unlike GONE, keeps the space of the savings views. The text colours below
            // are set back to black because a recycled holder may have been a lightBlue sale row.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.INVISIBLE

            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility =
                View.INVISIBLE

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility =
                View.GONE

            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.INVISIBLE


            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(displayProducts[position].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R${Functions.formatNumber(displayProducts[position].price)}"

            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                displayProducts[position].name

            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.black
                )
            )
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs)
                .setTextColor(
                    ContextCompat.getColor(
                        context,
                        R.color.black
                    )
                )

        }


        /**
         * From Store
         */
        if (isFrom == "FromStore") {
            // The page opens with the product's own storeID when it is positive, otherwise with
            // the adapter's. For example, product storeID 0 and adapter storeID 12 open store 12.
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial)
                .setOnClickListener {
                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return@setOnClickListener
                    }
                    // The time is recorded only for accepted taps, so repeated fast taps do not
                    // keep pushing the window forward.
                    mLastClickTime = SystemClock.elapsedRealtime()


                    ProductPageActivity.launchActivity(
                        context,
                        displayProducts[position].productID,
                        displayProducts[position].vendorID,
                        if (displayProducts[position].storeID > 0) {
                            displayProducts[position].storeID
                        } else {
                            storeID
                        }
                    )

                }


            // Guests and invalid sessions are sent to sign-in. Otherwise the heart image's
            // drawable constantState is compared with the two heart resources to pick add or
            // remove, so the image on screen, not wishListId, decides the action.
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setOnClickListener {
                    if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_not_selected
                            ).constantState
                        ) {

                            // In the store list the dialog receives the adapter's storeID. The
                            // heart is not changed when the dialog reports a choice; the callback
                            // first fetches the wishlist product IDs for the mall.
                            ShoppingListDialog(
                                context,
                                displayProducts[position].productID.toString(),
                                storeID,
                                object : ShoppingListDialog.OnAddWishItemClick {
                                    override fun onaddwishItemClick(item: Int) {
                                        val req = WishlistOnlyProductIDReq()
                                        req.mallID = PrefUtils.getMallId(context)
                                        val session = PrefUtils.getSESSION(context)

                                        ProductService.getWishlistOnlyProductID(
                                            session,
                                            req,
                                            object : ProductService.OnGetWishlistProductList {
                                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                    // The heart turns selected, and the fetched list is
                                                    // saved, only if the fetched list contains this
                                                    // productID. An empty or null list leaves both
                                                    // unchanged.
                                                    if (it.details != null && !it.details.isEmpty()) {
                                                        for (w in 0 until it.details.size) {
                                                            if (it.details[w].productID == displayProducts[position].productID) {
                                                                SharedPrefManager.setWishListId(
                                                                    context,
                                                                    it.details
                                                                )
                                                                holder.itemView.findViewById<AppCompatImageView>(
                                                                    R.id.btnSelect_TodaySpecial
                                                                )
                                                                    .setImageResource(R.drawable.ic_heart_selected)

                                                            }
                                                        }
                                                    }

                                                }

                                                // Errors leave the heart and the stored list
                                                // unchanged.
                                                override fun onError() {
                                                }

                                            })
                                    }

                                    override fun onError() {
                                    }
                                })

                        } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_selected
                            ).constantState
                        ) {
                            // The removal request uses the product's own storeID, without the
                            // adapter-storeID fallback used elsewhere.
                            val req = ProductDetailReq(
                                displayProducts[position].productID.toString(),
                                displayProducts[position].storeID
                            )

                            val session = PrefUtils.getSESSION(context)
                            ProductService.removeWishlist(
                                session,
                                req,
                                object : ProductService.OnRemoveWishlistProductList {
                                    // On success the heart is cleared, then the activity's
                                    // getWishList is called.
                                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                        holder.itemView.findViewById<AppCompatImageView>(
                                            R.id.btnSelect_TodaySpecial
                                        )
                                            .setImageResource(R.drawable.ic_heart_not_selected)
                                        context.getWishList()

                                    }

                                    override fun onError() {
                                    }
                                })

                        }
                    } else {
                        // The "dashboard" argument is passed to SignInActivity unchanged.
                        SignInActivity.launchActivity(context, "dashboard")
                    }
                }
        }


        /**
         * From Home
         */
        else if (isFrom == "FromHome") {


            // Works like the store-list branch: the same 1000 ms tap window and the same storeID
            // fallback.
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial)
                .setOnClickListener {

                    // mis-clicking prevention, using threshold of 1000 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return@setOnClickListener
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()

                    ProductPageActivity.launchActivity(
                        context,
                        displayProducts[position].productID,
                        displayProducts[position].vendorID,
                        if (displayProducts[position].storeID > 0) {
                            displayProducts[position].storeID
                        } else {
                            storeID
                        }
                    )

                }


            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setOnClickListener {
                    if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_not_selected
                            ).constantState
                        ) {

                            // Unlike the store-list branch, the dialog here receives the product's
                            // own storeID.
                            ShoppingListDialog(
                                context,
                                displayProducts[position].productID.toString(),
                                displayProducts[position].storeID,
                                object : ShoppingListDialog.OnAddWishItemClick {
                                    override fun onaddwishItemClick(item: Int) {
                                        val req = WishlistOnlyProductIDReq()
                                        req.mallID = PrefUtils.getMallId(context)
                                        val session = PrefUtils.getSESSION(context)

                                        ProductService.getWishlistOnlyProductID(
                                            session,
                                            req,
                                            object : ProductService.OnGetWishlistProductList {
                                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                    if (it.details != null && !it.details.isEmpty()) {
                                                        for (w in 0 until it.details.size) {
                                                            if (it.details[w].productID == displayProducts[position].productID) {
                                                                SharedPrefManager.setWishListId(
                                                                    context,
                                                                    it.details
                                                                )
                                                                holder.itemView.findViewById<AppCompatImageView>(
                                                                    R.id.btnSelect_TodaySpecial
                                                                )
                                                                    .setImageResource(R.drawable.ic_heart_selected)

                                                                // Only the home list reports a favourite to Segment,
                                                                // and only after the fetched wishlist confirms the
                                                                // product.
                                                                SegmentAnalytics.trackProductFavoured(
                                                                    context,
                                                                    displayProducts[position].productID.toString(),
                                                                    displayProducts[position].name,
                                                                    displayProducts[position].price,
                                                                    0,
                                                                    displayProducts[position].vendorID.toString()

                                                                )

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

                        } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_selected
                            ).constantState
                        ) {
                            // As in the store-list branch, removal uses the product's own storeID
                            // and refreshes through context.getWishList() on success.
                            val req = ProductDetailReq(
                                displayProducts[position].productID.toString(),
                                displayProducts[position].storeID
                            )

                            val session = PrefUtils.getSESSION(context)
                            ProductService.removeWishlist(
                                session,
                                req,
                                object : ProductService.OnRemoveWishlistProductList {
                                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                        holder.itemView.findViewById<AppCompatImageView>(
                                            R.id.btnSelect_TodaySpecial
                                        )
                                            .setImageResource(R.drawable.ic_heart_not_selected)
                                        context.getWishList()

                                    }

                                    override fun onError() {
                                    }
                                })

                        }
                    } else {
                        SignInActivity.launchActivity(context, "dashboard")
                    }
                }
        }

        // Raises the shared qty and writes it to hashMapTest under the given position.
        // notifyDataSetChanged then rebinds every row, so the stepper, its icon and its text are
        // recomputed from the map. For example, qty 0 becomes 1, hashMapTest[pos] = "1", and the
        // rebind shows the stepper with the dustbin.
        val increment: (Int) -> Unit =
            {
                qty = qty.inc()
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_remove)
                hashMapTest[it] = qty.toString()
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                    hashMapTest[it]
                notifyDataSetChanged()
            }

        // Lowers qty but never below 0. Reaching 0 removes the map key, so the rebind shows the
        // add button again. For example, qty 1 becomes 0 and the key is removed; qty 3 becomes 2
        // and "2" is stored.
        val decrement: (Int) -> Unit = {
            qty = qty.dec()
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
                hashMapTest[it] = qty.toString()
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text =
                    hashMapTest[it]
                if (qty == 1) {
                    holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                        ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
                }
            }


            notifyDataSetChanged()


        }

        // Requests the map value plus one, which is 1 when the key is missing, and passes
        // increment as the callback. The Segment add-to-cart event is sent right after the
        // listener returns, whether or not increment is ever called.
        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)
            .setOnClickListener {
                currentSelectedPosition = position

                this.onAddToCart.onAddToCart(
                    displayProducts[position].productID,
                    position,
                    if (displayProducts[position].storeID > 0) {
                        displayProducts[position].storeID
                    } else {
                        storeID
                    },
                    displayProducts[position].name,
                    displayProducts[position].imageURL,
                    (hashMapTest[position]?.toInt() ?: 0) + 1,
                    displayProducts[position].price,
                    increment

                )

                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    displayProducts[position].productID.toString(),
                    displayProducts[position].name,
                    displayProducts[position].imageURL,
                    displayProducts[position].price,
                    if (displayProducts[position].storeID > 0) {
                        displayProducts[position].storeID
                    } else {
                        storeID
                    }
                )

            }



        // Tests the bound qty, not the map value. At 1 or less the item is removed through
        // onRemoveCart; otherwise the target is the map value minus one, for example "3" gives 2.
        // Both paths pass decrement as the callback.
        holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial)
            .setOnClickListener {
                if (qty <= 1) {
                    this.onAddToCart.onRemoveCart(
                        displayProducts[position].productID,
                        if (displayProducts[position].storeID > 0) {
                            displayProducts[position].storeID
                        } else {
                            storeID
                        },
                        position,
                        displayProducts[position].name,
                        displayProducts[position].imageURL,
                        displayProducts[position].price,
                        decrement
                    )
                } else {
                    this.onAddToCart.onAddToCart(
                        displayProducts[position].productID,
                        position,
                        if (displayProducts[position].storeID > 0) {
                            displayProducts[position].storeID
                        } else {
                            storeID
                        },
                        displayProducts[position].name,
                        displayProducts[position].imageURL,
                        (hashMapTest[position]?.toInt() ?: 0) - 1,
                        displayProducts[position].price,
                        decrement
                    )
                }

            }


        // Requests the map value plus one, like the Add to Cart button, but sends no analytics
        // event.
        holder.itemView.findViewById<TfTextView>(R.id.txtIncrement_TodaySpecial)
            .setOnClickListener {

                this.onAddToCart.onAddToCart(
                    displayProducts[position].productID,
                    position,
                    if (displayProducts[position].storeID > 0) {
                        displayProducts[position].storeID
                    } else {
                        storeID
                    },
                    displayProducts[position].name,
                    displayProducts[position].imageURL,
                    (hashMapTest[position]?.toInt() ?: 0) + 1,
                    displayProducts[position].price,
                    increment
                )

            }


    }


}
