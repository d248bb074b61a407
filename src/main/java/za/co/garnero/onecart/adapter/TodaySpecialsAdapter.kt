/*
 * Shows a list of special-offer products as cards and keeps each card's cart quantity, price
 * display and wishlist heart in step with the cart and wishlist saved through SharedPrefManager.
 * When a view holder is created, the adapter rebuilds hashMapTest, a map from row index to cart
 * quantity, from the saved cart. onBindViewHolder reads that map, wires the click handlers and
 * hands OnAddToCart a lambda that updates the map and redraws every row. getItemViewType packs the
 * layout choice and a position-0 flag into one bit-flag value, and onCreateViewHolder unpacks it.
 */
package za.co.garnero.onecart.adapter

import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.item_today_specials.view.*

import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.ShoppingListDialog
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
 * Constructor viewType 1 selects the item_today_specials layout and any other value selects
 * item_detail_today_specials. storeID is the fallback store wherever a product's own storeID is
 * not positive. isFrom must be "FromHome" or "FromStore" to match cart vendors and to attach
 * product-page and wishlist listeners; any other value leaves both undone.
 */
class TodaySpecialsAdapter(val context: BaseActivity,
                           private var wishListId: List<WishlistOnlyProductIDResponse>,
                           val homeTodaySpecialList: List<HomeTodaySpecial>,
                           val viewType: Int,
                           val storeID: Int,
                           private val isFrom: String,
                           var onAddToCart: OnAddToCart) : RecyclerView.Adapter<TodaySpecialsAdapter.AllStoresVH>() {

    /**
     * Vendors from the saved cart, replaced whenever onCreateViewHolder reloads the cart snapshot.
     */
    var resultsStoreList: List<ResultsStore> = emptyList()
    /**
     * Cart products from the vendors that match, flattened into one list and rebuilt from scratch
     * on each reload.
     */
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()

    /**
     * One timestamp shared by the product-page listeners of every row, so the one-second debounce
     * applies across the whole adapter and not per card.
     */
    private var mLastClickTime: Long = 0

    /**
     * Holds the index of the row whose add-to-cart button was last clicked, or -1 before any
     * click.
     */
    private var currentSelectedPosition: Int = -1
    /**
     * Maps a row index (not a product ID) to that row's cart quantity as a decimal string. Only
     * positive quantities are stored, so a missing key means zero and the row shows the plain add
     * button.
     */
    var hashMapTest: HashMap<Int, String> = HashMap()
    /**
     * Lets the first holder ever created load the cart snapshot even when that holder is not for
     * position 0.
     */
    private var quantitiesLoaded = false


    /**
     * setProduct covers only the stock state; all other card content is bound in onBindViewHolder.
     */
    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Keeps the background the button had when inflated, so a recycled holder that was greyed
         * out for an earlier out-of-stock product can be restored.
         */
        private val defaultAddToCartBackground = view.btnAddToCart_TodaySpecial?.background

        /**
         * A null quantity counts as in stock. A quantity of 0 or less shows the out-of-stock label
         * and disables the button with the grey background. Example: quantity 0 greys the button
         * out, and quantity 5 or null restores it.
         */
        fun setProduct(specialProduct: HomeTodaySpecial) {
            if (specialProduct.quantity != null && specialProduct.quantity!! <= 0) {
                itemView.txtOutOfStock?.visibility = View.VISIBLE
                itemView.btnAddToCart_TodaySpecial?.isEnabled = false
                itemView.btnAddToCart_TodaySpecial?.background = ContextCompat.getDrawable(context, R.drawable.greyed_add_to_cart_rectangle)
            } else {
                itemView.txtOutOfStock?.visibility = View.GONE
                itemView.btnAddToCart_TodaySpecial?.isEnabled = true
                itemView.btnAddToCart_TodaySpecial?.background = defaultAddToCartBackground

            }

        }
    }

    /**
     * Reads the bit flags from getItemViewType: the POSITION_0_TYPE bit can trigger the cart
     * reload and the VIEW_1_TYPE bit chooses the layout. If no cart is saved, the reload is
     * skipped and hashMapTest keeps its earlier contents.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {

        // The cart snapshot is rebuilt when the first holder is created and whenever the holder
        // for position 0 is created, so the quantities in hashMapTest reflect the stored cart as
        // of that moment.
        if (((viewType and POSITION_0_TYPE) == POSITION_0_TYPE || !quantitiesLoaded) && SharedPrefManager.getCartData(context) != null) {
            quantitiesLoaded = true

            // A saved cart with null vendors is treated as an empty list.
            resultsStoreList = SharedPrefManager.getCartData(context)?.vendors ?: emptyList()

            // Both collections are cleared so that products removed from the cart since the last
            // reload do not keep their old quantities.
            hashMapTest.clear()
            productCartList.clear()

            // Home lists can mix stores, so every cart vendor whose storeID matches any special is
            // used. A vendor is added once for each special it matches, so products can repeat,
            // but repeats only write the same quantity to the same key again.
            if (isFrom == "FromHome") {
                for (i in resultsStoreList.indices) {
                    for (s in 0 until homeTodaySpecialList.size) {
                        if (resultsStoreList[i].storeID == homeTodaySpecialList[s].storeID) {
                            productCartList.addAll(resultsStoreList[i].products)
                        }
                    }
                }
            }
            else if (isFrom == "FromStore") {
                // On a store page only the vendor for the adapter's own storeID is used.
                for (i in resultsStoreList.indices) {
                    if (resultsStoreList[i].storeID == storeID)
                        productCartList.addAll(resultsStoreList[i].products)
                }
            }

            // Cart productID is matched against the special's ID field, and the result is stored
            // under the special's index. Example: a cart line for product 57 with quantity 3 and a
            // special at index 2 with ID 57 give hashMapTest[2] = "3".
            for (i in productCartList.indices) {
                for (s in 0 until homeTodaySpecialList.size) {
                    if (productCartList[i].productID == homeTodaySpecialList[s].ID) {
                        val quantity = productCartList[i].quantity
                        if (quantity > 0) {
                            hashMapTest[s] = quantity.toString()
                        }
                    }
                }
            }
        }
        // Example: constructor viewType 1 at position 0 gives type 5. 5 and 1 = 1 selects
        // item_today_specials, and 5 and 4 = 4 allows the reload.
        if ((viewType and VIEW_1_TYPE) == VIEW_1_TYPE) {
            val view = LayoutInflater.from(context).inflate(R.layout.item_today_specials, parent, false)
            return AllStoresVH(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.item_detail_today_specials, parent, false)
            return AllStoresVH(view)

        }
    }

    override fun getItemCount(): Int {
        return homeTodaySpecialList.size
    }

    /**
     * Position 0 returns 4|1 = 5 or 4|2 = 6, and every other row returns 1 or 2. Because position
     * 0 has its own type, its holder comes from a separate pool, and creating a holder of that
     * type is what triggers the cart reload.
     */
    override fun getItemViewType(position: Int): Int {
        val pos0 = if (position == 0) POSITION_0_TYPE else NONE_TYPE
        val viewType = if (viewType == 1) VIEW_1_TYPE else VIEW_2_TYPE
        return pos0 or viewType
    }

    /**
     * Each bind resets every visual state (stepper, heart, price views), because a recycled holder
     * still carries whatever the previous product set. The click handlers capture adapterPosition
     * as it is at bind time.
     */
    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {

        val adapterPosition = holder.adapterPosition

        holder.setProduct(homeTodaySpecialList[adapterPosition])

        // qty is shared by this bind's click listeners and its two quantity lambdas.
        // notifyDataSetChanged later rebinds the row and reads qty afresh from hashMapTest.
        var qty: Int = if (hashMapTest[adapterPosition] != null) Integer.parseInt(hashMapTest[adapterPosition]!!) else 0

        // A positive quantity swaps the add button for the stepper. At quantity 1 the decrement
        // control shows a dustbin, because pressing it goes to onRemoveCart rather than lowering
        // the count.
        if (qty > 0) {
            holder.itemView.llAddToCart_TodaySpecial.visibility = View.VISIBLE
            holder.itemView.btnAddToCart_TodaySpecial.visibility = View.GONE
            if (qty == 1) {
                holder.itemView.txtDecrement_TodaySpecial.background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            } else {
                holder.itemView.txtDecrement_TodaySpecial.background = ContextCompat.getDrawable(context, R.drawable.ic_remove)
            }
            holder.itemView.txtQtyTodaySpecial.text = qty.toString()
        } else {
            holder.itemView.llAddToCart_TodaySpecial.visibility = View.GONE
            holder.itemView.btnAddToCart_TodaySpecial.visibility = View.VISIBLE

        }

        // The wishlist is read again from preferences on every bind so that changes made elsewhere
        // appear. The heart is reset to empty first, so a recycled holder cannot keep a filled
        // heart, and it is filled only if some entry's productID equals the special's ID.
        if (SharedPrefManager.getWishListId(context) != null) {
            wishListId = SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
            holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_not_selected)

            for (i in wishListId.indices) {
                if (wishListId[i].productID == homeTodaySpecialList[adapterPosition].ID) {
                    holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_selected)
                }
            }
        } else {
            holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_not_selected)
        }

        // The discount branch runs only when regular_price is above price. Example: regular 49.99
        // and price 39.99 show a struck-through old rate, a blue rate and "Save R" followed by
        // formatNumber of the difference.
        if (homeTodaySpecialList[adapterPosition].regular_price > homeTodaySpecialList[adapterPosition].price) {
            holder.itemView.txtSaveRs.visibility = View.VISIBLE
            holder.itemView.imgSavingsTicket.visibility = View.VISIBLE
            holder.itemView.txtOldRate.visibility = View.VISIBLE
            holder.itemView.imgVendor.visibility = View.GONE
            holder.itemView.imgDis.visibility = View.VISIBLE
            holder.itemView.txtOldRate.paintFlags = holder.itemView.txtOldRate.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            holder.itemView.imgTodaySpecial.setImageURI(homeTodaySpecialList[adapterPosition].imageURL)
            holder.itemView.txtRate.text = "R" + Functions.formatNumber(homeTodaySpecialList[adapterPosition].price)
            holder.itemView.txtRate.setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            holder.itemView.txtSaveRs.setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            holder.itemView.txtContent.text = homeTodaySpecialList[adapterPosition].name
            holder.itemView.txtOldRate.text = "R" + Functions.formatNumber(homeTodaySpecialList[adapterPosition].regular_price)
            holder.itemView.txtSaveRs.text = "Save R" + Functions.formatNumber((homeTodaySpecialList[adapterPosition].regular_price - homeTodaySpecialList[adapterPosition].price))

        } else {
            // INVISIBLE rather than GONE keeps the space these views take in the layout while
            // hiding them.
            holder.itemView.txtSaveRs.visibility = View.INVISIBLE
            holder.itemView.imgSavingsTicket.visibility = View.INVISIBLE
            holder.itemView.txtOldRate.visibility = View.INVISIBLE
            holder.itemView.imgVendor.visibility = View.GONE
            holder.itemView.imgDis.visibility = View.INVISIBLE

            holder.itemView.imgTodaySpecial.setImageURI(homeTodaySpecialList[adapterPosition].imageURL)
            holder.itemView.txtRate.text = "R" + Functions.formatNumber(homeTodaySpecialList[adapterPosition].price)
            holder.itemView.txtContent.text = homeTodaySpecialList[adapterPosition].name
            holder.itemView.txtRate.setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.txtSaveRs.setTextColor(ContextCompat.getColor(context, R.color.black))

        }

        // The store and home branches differ only in the store passed to ShoppingListDialog (the
        // adapter's storeID here, the product's own storeID there) and in the favourite tracking
        // that only the home branch sends.
        if (isFrom == "FromStore") {
            holder.itemView.llProductPage_TodaySpecial.setOnClickListener(View.OnClickListener {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@OnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                // The product's own storeID is used when it is positive; otherwise the adapter's
                // storeID is used.
                ProductPageActivity.launchActivity(context, homeTodaySpecialList[adapterPosition].productID, homeTodaySpecialList[adapterPosition].vendorID, if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID)
            })
            holder.itemView.btnSelect_TodaySpecial.setOnClickListener(View.OnClickListener {
                // Wishlist changes need a valid session and a real user; anyone else is sent to
                // sign-in.
                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {

                    // The current wishlist state is read from the heart image itself by comparing
                    // drawable constant states, so the image set during binding decides whether
                    // this click adds or removes.
                    if (holder.itemView.btnSelect_TodaySpecial.drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                        // Once the dialog reports an add, the mall's wishlist product IDs are
                        // fetched again. The heart is filled only if the server list now contains
                        // this product.
                        ShoppingListDialog(context, homeTodaySpecialList[adapterPosition].ID.toString(), storeID, object : ShoppingListDialog.OnAddWishItemClick {

                            override fun onaddwishItemClick(item: Int) {

                                val req = WishlistOnlyProductIDReq()
                                req.mallID = PrefUtils.getMallId(context)
                                val session = PrefUtils.getSESSION(context)

                                ProductService.getWishlistOnlyProductID(session, req, object : ProductService.OnGetWishlistProductList {
                                    override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                        if (it.details != null && !it.details!!.isEmpty()) {
                                            for (i in it.details!!.indices) {
                                                if (it.details!![i].productID == homeTodaySpecialList[adapterPosition].ID) {
                                                    // The whole server list is saved before the heart
                                                    // changes, so later binds read the updated wishlist
                                                    // from preferences.
                                                    SharedPrefManager.setWishListId(context, it.details!!)
                                                    holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_selected)

                                                }
                                            }
                                        }
                                    }

                                    // An empty error handler leaves the heart unchanged when the
                                    // fetch fails.
                                    override fun onError() {

                                    }
                                })
                            }

                            // An empty handler leaves the heart unchanged if the dialog reports an
                            // error.
                            override fun onError() {

                            }
                        })
                    } else if (holder.itemView.btnSelect_TodaySpecial.drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                        // Removal sends the product ID with the product's own storeID. Only a
                        // successful response empties the heart and calls the activity's
                        // getWishList.
                        val req = ProductDetailReq(homeTodaySpecialList[adapterPosition].ID.toString(), homeTodaySpecialList[adapterPosition].storeID)
                        val session = PrefUtils.getSESSION(context)
                        ProductService.removeWishlist(session, req, object : ProductService.OnRemoveWishlistProductList {
                            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {

                                holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_not_selected)
                                context.getWishList()

                            }

                            // A failed removal changes nothing, so the heart stays filled.
                            override fun onError() {
                            }
                        })
                    }

                } else {
                    SignInActivity.launchActivity(context, "dashboard")
                }
            })
        } else if (isFrom == "FromHome") {

            // Uses the same adapter-wide debounce as the store branch.
            holder.itemView.llProductPage_TodaySpecial.setOnClickListener(View.OnClickListener {
                // Preventing multiple clicks, using threshold of 1 second
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@OnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()

                ProductPageActivity.launchActivity(context, homeTodaySpecialList[adapterPosition].productID, homeTodaySpecialList[adapterPosition].vendorID, if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID)
            })
            holder.itemView.btnSelect_TodaySpecial.setOnClickListener(View.OnClickListener {

                if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                    if (holder.itemView.btnSelect_TodaySpecial.drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                        // On home lists the dialog is given the product's own storeID, because
                        // rows can belong to different stores.
                        ShoppingListDialog(context, homeTodaySpecialList[adapterPosition].ID.toString(), homeTodaySpecialList[adapterPosition].storeID, object : ShoppingListDialog.OnAddWishItemClick {

                            override fun onaddwishItemClick(item: Int) {

                                val req = WishlistOnlyProductIDReq()
                                req.mallID = PrefUtils.getMallId(context)
                                val session = PrefUtils.getSESSION(context)

                                ProductService.getWishlistOnlyProductID(session, req, object : ProductService.OnGetWishlistProductList {
                                    override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                        if (it.details != null && !it.details!!.isEmpty()) {
                                            for (i in it.details!!.indices) {
                                                if (it.details!![i].productID == homeTodaySpecialList[adapterPosition].ID) {
                                                    SharedPrefManager.setWishListId(context, it.details!!)
                                                    holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_selected)

                                                    // Favourite tracking fires only after the refetched
                                                    // list confirms the product was added.
                                                    SegmentAnalytics.trackProductFavoured(context, homeTodaySpecialList[adapterPosition].ID.toString(), homeTodaySpecialList[adapterPosition].name, homeTodaySpecialList[adapterPosition].price, 0, homeTodaySpecialList[adapterPosition].vendorID.toString())

                                                }
                                            }
                                        }
                                    }

                                    // A failed refetch leaves the heart empty and sends no
                                    // tracking event.
                                    override fun onError() {

                                    }
                                })
                            }

                            override fun onError() {

                            }
                        })
                    } else if (holder.itemView.btnSelect_TodaySpecial.drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                        // Same removal request as the store branch: product ID plus the product's
                        // own storeID.
                        val req = ProductDetailReq(homeTodaySpecialList[adapterPosition].ID.toString(), homeTodaySpecialList[adapterPosition].storeID)
                        val session = PrefUtils.getSESSION(context)
                        ProductService.removeWishlist(session, req, object : ProductService.OnRemoveWishlistProductList {
                            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {

                                holder.itemView.btnSelect_TodaySpecial.setImageResource(R.drawable.ic_heart_not_selected)
                                context.getWishList()

                            }

                            // A failed removal keeps the filled heart.
                            override fun onError() {
                            }
                        })
                    }
                } else {
                    SignInActivity.launchActivity(context, "dashboard")
                }
            })
        }

        // Handed to OnAddToCart, which calls it with a row index as the map key. It raises the
        // captured qty by one, stores it under that key, switches the dustbin back to the minus
        // icon and redraws all rows. Example: qty 2 becomes "3" in the map.
        val incrementQuantityForProduct: (Int) -> Unit = {
            qty++
            holder.itemView.txtDecrement_TodaySpecial.background = ContextCompat.getDrawable(context, R.drawable.ic_remove)
            hashMapTest[it] = qty.toString()
            holder.itemView.txtQtyTodaySpecial.text = hashMapTest[it]
            this@TodaySpecialsAdapter.notifyDataSetChanged()
        }

        // Lowers qty but never below 0. At 0 the key is removed, so the row goes back to the add
        // button. At 1 the dustbin icon returns, because the next press will remove the item.
        val decrementQuantityForProduct: (Int) -> Unit = {
            qty--
            if (qty < 0) {
                qty = 0
            }
            if (qty == 0) {
                hashMapTest.remove(it)
                holder.itemView.llAddToCart_TodaySpecial.visibility = View.GONE
                holder.itemView.btnAddToCart_TodaySpecial.visibility = View.VISIBLE

            } else {
                hashMapTest[it] = qty.toString()
                holder.itemView.txtQtyTodaySpecial.text = hashMapTest[it]
                if (qty == 1) {
                    holder.itemView.txtDecrement_TodaySpecial.background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
                }
            }
            this@TodaySpecialsAdapter.notifyDataSetChanged()
        }

        // The add button and the increment control pass the same target quantity: the stored
        // quantity plus one, or 1 if none is stored.
        holder.itemView.btnAddToCart_TodaySpecial.setOnClickListener {

            currentSelectedPosition = adapterPosition

            // The quantity argument is the new total, not a change. Example: hashMapTest holding
            // "2" sends 3. The local count changes only if the implementer calls
            // incrementQuantityForProduct.
            onAddToCart.onAddToCart(homeTodaySpecialList[adapterPosition].ID,
                    adapterPosition,
                    if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID,
                    homeTodaySpecialList[adapterPosition].name,
                    homeTodaySpecialList[adapterPosition].imageURL,
                    if (hashMapTest[adapterPosition] != null) {
                        Integer.parseInt(hashMapTest[adapterPosition]!!) + 1
                    } else {
                        1
                    },
                    homeTodaySpecialList[adapterPosition].price
            , incrementQuantityForProduct)

            // This add-to-cart event is sent as soon as the button is clicked, whether or not the
            // implementer later reports success through the lambda.
            SegmentAnalytics.trackProductAddedToCart (context,
                homeTodaySpecialList[adapterPosition].ID.toString(),
                homeTodaySpecialList[adapterPosition].name,
                homeTodaySpecialList[adapterPosition].imageURL,
                homeTodaySpecialList[adapterPosition].price,
                if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID
            )
        }

        // At a quantity of 1 or less the item is removed through onRemoveCart, which also gets the
        // vendorID. Otherwise onAddToCart is sent the lower total. Example: quantity 3 sends 2.
        holder.itemView.txtDecrement_TodaySpecial.setOnClickListener {
            if (qty <= 1) {
                onAddToCart.onRemoveCart(homeTodaySpecialList[adapterPosition].ID,
                        adapterPosition,
                        if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID,
                        homeTodaySpecialList[adapterPosition].name,
                        homeTodaySpecialList[adapterPosition].imageURL,
                        homeTodaySpecialList[adapterPosition].price,
                        homeTodaySpecialList[adapterPosition].vendorID.toString(),
                        decrementQuantityForProduct)
            } else {
                onAddToCart.onAddToCart(homeTodaySpecialList[adapterPosition].ID,
                        adapterPosition,
                        if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID,
                        homeTodaySpecialList[adapterPosition].name,
                        homeTodaySpecialList[adapterPosition].imageURL,
                        if (hashMapTest[adapterPosition] != null) {
                            Integer.parseInt(hashMapTest[adapterPosition]!!) - 1
                        } else {
                            -1
                        },
                        homeTodaySpecialList[adapterPosition].price, decrementQuantityForProduct)
            }

        }

        // Sends the stored quantity plus one (or 1 if none is stored), and the row updates only
        // through incrementQuantityForProduct.
        holder.itemView.txtIncrement_TodaySpecial.setOnClickListener {
            onAddToCart.onAddToCart(homeTodaySpecialList[adapterPosition].ID,
                    adapterPosition,
                    if (homeTodaySpecialList[adapterPosition].storeID > 0) homeTodaySpecialList[adapterPosition].storeID else storeID,
                    homeTodaySpecialList[adapterPosition].name,
                    homeTodaySpecialList[adapterPosition].imageURL,
                    if (hashMapTest[adapterPosition] != null) {
                        Integer.parseInt(hashMapTest[adapterPosition]!!) + 1
                    } else {
                        1
                    },
                    homeTodaySpecialList[adapterPosition].price, incrementQuantityForProduct)
        }



    }

    /**
     * The implementer changes the cart and then calls the given lambda with the row index. Without
     * that call, hashMapTest and the displayed quantity stay as they are.
     */
    interface OnAddToCart {

        fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String,
                        quantity: Int, price: Double, incrementQuantityForProduct: (Int) -> Unit)

        fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, imageUrl: String, price: Double,
                         vendorID: String, decrementQuantityForProduct: (Int) -> Unit)
    }

    /**
     * Each flag uses its own bit (1, 2, 4), so OR-ing the layout flag with the position flag in
     * getItemViewType can be undone with AND in onCreateViewHolder. NONE_TYPE adds no bit.
     */
    companion object {
        const val NONE_TYPE = 0
        const val VIEW_1_TYPE = 1
        const val VIEW_2_TYPE = 2
        const val POSITION_0_TYPE = 4
    }
}
