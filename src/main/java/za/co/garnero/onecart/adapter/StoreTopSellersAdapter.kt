/*
 * Binds a list of store products to RecyclerView rows. Each row shows the image, name and price
 * with discount markup, the stock state, a wishlist heart and an add-to-cart stepper. Cart counts
 * are kept per row position in hashMapTest: they are rebuilt from the saved cart when the holder
 * for position 0 is created, and every bind reads them. The adapter does not change the cart
 * itself. Taps call the host's OnAddToCart with a target quantity and a callback, and the callback
 * updates hashMapTest and redraws every row. Wishlist taps go through ShoppingListDialog or
 * ProductService and update the saved wishlist IDs, which each bind reads back to choose the heart
 * icon.
 */
package za.co.garnero.onecart.adapter

import android.graphics.Paint
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.StoreBestSold
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.ProductPageActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * A type of 1 picks the item_product layout and any other value picks item_product_detail. storeID
 * names the store whose saved cart entries are loaded, and it is the fallback store for products
 * whose own storeID is 0 or less.
 */
class StoreTopSellersAdapter(
    val context: BaseActivity,
    private var wishListId: List<WishlistOnlyProductIDResponse>,
    val storeTopSellerList: List<StoreBestSold>,
    private val type: Int,
    val categoryId: String,
    val storeID: Int, var onAddToCart: OnAddToCart
) : RecyclerView.Adapter<StoreTopSellersAdapter.StoreBestSoldVH>() {
    /**
     * Time of the last accepted row tap, shared by all rows, so a tap on any row within 1000 ms of
     * the previous accepted tap is dropped.
     */
    private var mLastClickTime: Long = 0
    /**
     * Vendor entries of the saved cart, replaced on each reload in onCreateViewHolder.
     */
    var resultsStoreList: List<ResultsStore> = ArrayList()
    /**
     * Products of every saved vendor entry whose storeID equals this adapter's storeID. It is
     * cleared before each reload so entries do not pile up across reloads.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    private var currentSelectedPosition = -1
    /**
     * Cart count per adapter position, kept as a decimal string. Only counts above zero are
     * stored, so a missing key means the row shows the Add button.
     */
    var hashMapTest: HashMap<Int, String> = HashMap()

    /**
     * Implemented by the host to change the cart. The adapter passes the quantity it wants and a
     * callback; the host can call the callback with the row position so the adapter's counts and
     * rows follow the change.
     */
    interface OnAddToCart {
        // quantity is the new target count: the current count plus one on add or increment, or
        // minus one on a decrement from above 1.
        fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            quantity: Int,
            incrementQuantityForProduct: (Int) -> Unit
        )

        // Used instead of onAddToCart when the decrement button is tapped at a count of 1 or less.
        // It also carries the product's vendorID as text.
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

    /**
     * Holder shared by both layouts; it caches no views, so every bind looks them up by ID.
     */
    inner class StoreBestSoldVH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Sets stock state from the product's own quantity field, which is separate from the cart
         * count. Null or above zero leaves the Add button enabled with the normal background. Zero
         * or below shows the out-of-stock label and disables the button with the greyed
         * background. Each branch sets all three properties, so a recycled row does not keep the
         * previous product's state.
         */
        fun setProduct(storeBestSold: StoreBestSold) {
            if (storeBestSold.quantity != null) {
                if (storeBestSold.quantity!! <= 0) {
                    itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = false
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.greyed_add_to_cart_rectangle
                        )
                } else {
                    itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                        ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
                }
            } else {
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.isEnabled = true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_Product)?.background =
                    ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
            }

        }
    }

    /**
     * Picks the layout from bit 0 of the view type, and when bit 2 is set it rebuilds hashMapTest
     * before making the holder. The rebuild runs only when RecyclerView creates a holder for
     * position 0, not on each bind. Position 0 has a view type of its own, so its holder is not
     * taken from the pool used by other rows.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreBestSoldVH {
        // The first row reloads the per-product cart quantities from the saved cart
        if (viewType and POSITION_0_TYPE == POSITION_0_TYPE) {
            // Without a saved cart, the previous counts in hashMapTest stay as they are.
            if (SharedPrefManager.getCartData(context) != null) {
                resultsStoreList = SharedPrefManager.getCartData(context)?.vendors?.toMutableList()
                    ?: ArrayList()
                // Both are cleared first so that products gone from the saved cart lose their
                // counts.
                hashMapTest.clear()
                productCartList.clear()
                for (i in resultsStoreList.indices) {
                    if (resultsStoreList[i].storeID == storeID) {
                        productCartList.addAll(resultsStoreList[i].products)
                    }
                }
                // Matches cart products to rows by ID. If two rows share an ID, both get the
                // count; if the cart holds one ID twice, the later entry wins. Example: cart
                // product 88 with quantity 2 and row 3 with ID 88 give hashMapTest[3] = "2".
                for (i in productCartList.indices) {
                    for (j in storeTopSellerList.indices) {
                        if (productCartList[i].productID == storeTopSellerList[j].ID) {
                            if (productCartList[i].quantity > 0) {
                                hashMapTest[j] = productCartList[i].quantity.toString()
                            }
                        }
                    }
                }
            }
        }
        // Example: view type 5 and 1 is 1, giving item_product; view type 6 and 1 is 0, giving
        // item_product_detail.
        return when (viewType and 1) {
            VIEW_1_TYPE -> {
                return StoreBestSoldVH(
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_product, parent, false)
                )
            }
            else -> {
                return StoreBestSoldVH(
                    LayoutInflater.from(context)
                        .inflate(R.layout.item_product_detail, parent, false)
                )
            }
        }
    }

    /**
     * Packs two flags into one value: 4 marks position 0, and the low bits give the layout, 1 when
     * type is 1 and 2 otherwise. Example: position 0 with type 1 gives 4 or 1 = 5; position 7 with
     * type 3 gives 0 or 2 = 2.
     */
    override fun getItemViewType(position: Int): Int {
        return (if (position == 0) POSITION_0_TYPE else NONE_TYPE) or
                if (type != 1) VIEW_2_TYPE else VIEW_1_TYPE
    }

    override fun getItemCount(): Int {
        return storeTopSellerList.size
    }

    /**
     * Fills a row and wires its listeners. All lookups use the holder's adapterPosition rather
     * than pos, and the listeners capture that index and the local quantity.
     */
    override fun onBindViewHolder(holderX: StoreBestSoldVH, pos: Int) {
        val product = holderX.itemView
        val index = holderX.adapterPosition
        if (index < storeTopSellerList.size) {

            holderX.setProduct(storeTopSellerList[index])
        }
        // Cart count for this row from hashMapTest. The lambdas below capture and change this same
        // variable.
        var quantity = 0
        val actualAddon = hashMapTest[index]
        if (actualAddon == null) {
            quantity = 0
        } else {
            quantity = actualAddon.toInt()
        }

        // A count above zero swaps the Add button for the stepper. Using INVISIBLE rather than
        // GONE keeps each view's space in the layout.
        if (quantity > 0) {
            product.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility =
                View.INVISIBLE
            product.findViewById<AppCompatImageView>(R.id.decrementProductButton).visibility =
                View.VISIBLE
            product.findViewById<AppCompatImageView>(R.id.incrementProductButton).visibility =
                View.VISIBLE
            product.findViewById<TfTextView>(R.id.txtQtyProduct).visibility =
                View.VISIBLE
            product.findViewById<TfTextView>(R.id.txtQtyProduct).text =
                quantity.toString()

            // At a count of 1 the minus button shows a dustbin, because the next tap on it goes to
            // onRemoveCart.
            if (quantity == 1) {
                product.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                    .setImageResource(
                        R.drawable.ic_dustbin
                    )
            } else {
                product.findViewById<AppCompatImageView>(R.id.decrementProductButton)
                    .setImageResource(
                        R.drawable.ic_remove
                    )
            }
        } else {
            product.findViewById<TfButton>(R.id.btnAddToCart_Product).visibility = View.VISIBLE
            product.findViewById<AppCompatImageView>(R.id.decrementProductButton).visibility =
                View.INVISIBLE
            product.findViewById<AppCompatImageView>(R.id.incrementProductButton).visibility =
                View.INVISIBLE
            product.findViewById<TfTextView>(R.id.txtQtyProduct).visibility =
                View.INVISIBLE
        }

        // The heart is first reset to not-selected so a recycled row does not keep the previous
        // product's state. It is then set to selected if any saved wishlist ID equals this
        // product's ID.
        if (SharedPrefManager.getWishListId(context) != null) {
            wishListId = SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
            product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                .setImageResource(
                    R.drawable.ic_heart_not_selected
                )
            for (i in wishListId.indices) {
                if (wishListId[i].productID == storeTopSellerList[index].ID) {
                    product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                        .setImageResource(
                            R.drawable.ic_heart_selected
                        )
                }
            }
        } else {
            product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                .setImageResource(
                    R.drawable.ic_heart_not_selected
                )
        }

        //check if reg price > price

        if (storeTopSellerList[index].regular_price > storeTopSellerList[index].price) {

            // Example: a regular_price of 50.0 and a price of 40.0 show both prices, strike
            // through the old one, and build the saving text from 10.0 via Functions.formatNumber.
            product.findViewById<TfTextView>(R.id.txtSaveRs_Product).setVisibility(View.VISIBLE);
            product.findViewById<AppCompatImageView>(R.id.imgSavingsTicket)
                .setVisibility(View.VISIBLE);
            product.findViewById<TfTextView>(R.id.txtOldRate_Product)
                .setVisibility(View.VISIBLE);
            product.findViewById<TfTextView>(R.id.imgProductDis).setVisibility(View.VISIBLE);
            product.findViewById<TfTextView>(R.id.txtRate_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.lightBlue));
            product.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.lightBlue));
            product.findViewById<TfTextView>(R.id.txtOldRate_Product)
                .setPaintFlags(
                    product.findViewById<TfTextView>(R.id.txtOldRate_Product)
                        .getPaintFlags() or Paint.STRIKE_THRU_TEXT_FLAG
                );

            product.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(storeTopSellerList[index].imageURL);
            product.findViewById<TfTextView>(R.id.txtRate_Product)
                .setText(
                    "R" + Functions.formatNumber(storeTopSellerList[index].price)
                );

            product.findViewById<TfTextView>(R.id.txtContent_Product)
                .setText(storeTopSellerList[index].name);

            product.findViewById<TfTextView>(R.id.txtOldRate_Product)
                .setText(
                    "R" + Functions.formatNumber(storeTopSellerList[index].regular_price)
                );

            product.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                .setText(
                    "Save R" + Functions.formatNumber(
                        (storeTopSellerList[index].regular_price - storeTopSellerList[index].price)
                    )
                );
        } else {

            // Without a discount, the saving, ticket, old price and discount views are hidden and
            // the price and saving texts go back to black.
            product.findViewById<TfTextView>(R.id.txtSaveRs_Product).setVisibility(View.INVISIBLE);
            product.findViewById<AppCompatImageView>(R.id.imgSavingsTicket)
                .setVisibility(View.INVISIBLE);
            product.findViewById<TfTextView>(R.id.txtOldRate_Product)
                .setVisibility(View.INVISIBLE);
            product.findViewById<TfTextView>(R.id.imgProductDis).setVisibility(View.INVISIBLE);

            //No Discount
            product.findViewById<TfTextView>(R.id.txtRate_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.black));
            product.findViewById<TfTextView>(R.id.txtSaveRs_Product)
                .setTextColor(ContextCompat.getColor(context, R.color.black));

            product.findViewById<SimpleDraweeView>(R.id.imgProduct)
                .setImageURI(storeTopSellerList[index].imageURL);
            product.findViewById<TfTextView>(R.id.txtRate_Product)
                .setText(
                    "R" + Functions.formatNumber(storeTopSellerList[index].price)
                );

            product.findViewById<TfTextView>(R.id.txtContent_Product)
                .setText(storeTopSellerList[index].name);
        }

        // The heart's current drawable decides the action, by comparing its constantState with
        // that of each heart resource. If it matches neither, the tap does nothing.
        product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle).setOnClickListener {
            // The elvis operator binds tighter than &&, so a null session check counts as false. A
            // user without a valid session or without the real-user flag goes to sign-in instead.
            if ((PrefUtils.isSessionValid(context)) ?: false && PrefUtils.isRealUser(context)) {

                if (product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                        .drawable.constantState == context.getResources()
                        .getDrawable(R.drawable.ic_heart_not_selected).constantState
                ) {
                    // Adding goes through ShoppingListDialog. Only after its callback does the
                    // adapter fetch the wishlist IDs for the current mall, and the heart turns
                    // selected only if that list now contains this product.
                    ShoppingListDialog(
                        context,
                        storeTopSellerList[index].ID.toString(),
                        storeID,
                        object : ShoppingListDialog.OnAddWishItemClick {
                            override fun onaddwishItemClick(pos: Int) {
                                val req = WishlistOnlyProductIDReq()
                                req.mallID = PrefUtils.getMallId(context);
                                ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context),
                                    req,
                                    object : ProductService.OnGetWishlistProductList {
                                        override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                            if ((it.details != null) && (!it.details.isEmpty())) {
                                                for (i in it.details.indices) {
                                                    if (it.details[i].productID == storeTopSellerList[index].ID) {
                                                        // The whole returned list is saved so that later
                                                        // binds of every row see the new wishlist state.
                                                        SharedPrefManager.setWishListId(
                                                            context,
                                                            it.details
                                                        );
                                                        product.findViewById<AppCompatImageView>(
                                                            R.id.wishlistProductToggle
                                                        )
                                                            .setImageResource(
                                                                R.drawable.ic_heart_selected
                                                            );
                                                        SegmentAnalytics.trackProductFavoured(
                                                            context,
                                                            storeTopSellerList[index].ID.toString(),
                                                            storeTopSellerList[index].name,
                                                            storeTopSellerList[index].price,
                                                            0,
                                                            storeTopSellerList[index].vendorID.toString()
                                                        );
                                                    }
                                                }
                                            }
                                        }

                                        override fun onError() {

                                        }
                                    });
                            }

                            override fun onError() {

                            }
                        }
                    );

                } else if (product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                        .drawable.constantState == context.getResources()
                        .getDrawable(R.drawable.ic_heart_selected).constantState
                ) {
                    // Removal sends the product's own storeID. On success it resets the heart and
                    // calls the activity's getWishList; errors leave the heart unchanged.
                    ProductService.removeWishlist(PrefUtils.getSESSION(context),
                        ProductDetailReq(
                            storeTopSellerList[index].ID.toString(),
                            storeTopSellerList[index].storeID
                        ),
                        object : ProductService.OnRemoveWishlistProductList {
                            override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                product.findViewById<AppCompatImageView>(R.id.wishlistProductToggle)
                                    .setImageResource(
                                        R.drawable.ic_heart_not_selected
                                    );
                                context.getWishList();
                            }

                            override fun onError() {

                            }
                        })
                }
            } else {
                SignInActivity.launchActivity(context, "dashboard");
            }
        }

        // Opens the product page with the product's productID and vendorID. The store is the
        // product's storeID if it is above zero, else this adapter's storeID; for example, 0 and
        // 12 give 12.
        product.findViewById<ConstraintLayout>(R.id.constraintProductView).setOnClickListener(
            View.OnClickListener {
                // Taps within 1000 ms of the last accepted row tap are ignored, so a double tap
                // opens only one page.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return@OnClickListener
                }
                mLastClickTime = SystemClock.elapsedRealtime()
                ProductPageActivity.launchActivity(
                    context,
                    storeTopSellerList[index].productID,
                    storeTopSellerList[index].vendorID,
                    if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID
                );
            }
        );

        // Meant to be called by the host after an add. It adds one to the captured count and
        // stores the result under the Int it receives. notifyDataSetChanged then rebinds every
        // row, so each row reads hashMapTest again.
        val productQtyCallback: (Int) -> Unit = {
            quantity += 1
            hashMapTest[it] = quantity.toString()
            notifyDataSetChanged()
        }
        // Meant to be called after a decrement or a removal. The count is clamped at zero, and the
        // key is dropped at zero so the row returns to the Add button.
        val productQtyCallbackRemove: (Int) -> Unit = {
            quantity -= 1
            if (quantity < 0) {
                quantity = 0
            }
            if (quantity == 0) {
                hashMapTest.remove(it)
            } else
                hashMapTest[it] = quantity.toString()
            notifyDataSetChanged()
        }

        // The Add button gets a listener only while the count is zero or below. Otherwise the
        // button is hidden and its listener is cleared, so a recycled holder cannot fire the old
        // product's add.
        if (quantity <= 0) {
            product.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener {
                currentSelectedPosition = index
                // The requested quantity is the stored count plus one, so a row with no entry asks
                // for 1. The add is sent to analytics right after this call, whatever the host
                // does with it.
                onAddToCart.onAddToCart(
                    storeTopSellerList[index].ID,
                    index,
                    if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID,
                    storeTopSellerList[index].name,
                    storeTopSellerList[index].imageURL,
                    storeTopSellerList[index].price,
                    (if (hashMapTest[index] == null) 0 else hashMapTest[index]!!.toInt()) + 1,
                    productQtyCallback
                )
                SegmentAnalytics.trackProductAddedToCart(
                    context,
                    storeTopSellerList[index].ID.toString(),
                    storeTopSellerList[index].name,
                    storeTopSellerList[index].imageURL,
                    storeTopSellerList[index].price,
                    if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID
                )

            }
        } else
            product.findViewById<TfButton>(R.id.btnAddToCart_Product).setOnClickListener(null)

        // Example: a count of 3 asks onAddToCart for 2, while a count of 1 calls onRemoveCart.
        // Both pass productQtyCallbackRemove.
        product.findViewById<AppCompatImageView>(R.id.decrementProductButton)
            .setOnClickListener {
                if (quantity > 1)
                    onAddToCart.onAddToCart(
                        storeTopSellerList[index].ID,
                        index,
                        if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID,
                        storeTopSellerList[index].name,
                        storeTopSellerList[index].imageURL,
                        storeTopSellerList[index].price,
                        (if (hashMapTest[index] == null) 0 else hashMapTest[index]!!.toInt()) - 1,
                        productQtyCallbackRemove
                    )
                else
                    onAddToCart.onRemoveCart(
                        storeTopSellerList[index].ID,
                        index,
                        if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID,
                        storeTopSellerList[index].name,
                        storeTopSellerList[index].imageURL,
                        storeTopSellerList[index].price,
                        storeTopSellerList[index].vendorID.toString(), productQtyCallbackRemove
                    )

            }

        // Asks for the stored count plus one, so 2 becomes 3, and passes productQtyCallback.
        product.findViewById<AppCompatImageView>(R.id.incrementProductButton)
            .setOnClickListener {
                onAddToCart.onAddToCart(
                    storeTopSellerList[index].ID,
                    index,
                    if (storeTopSellerList[index].storeID > 0) storeTopSellerList[index].storeID else storeID,
                    storeTopSellerList[index].name,
                    storeTopSellerList[index].imageURL,
                    storeTopSellerList[index].price,
                    (if (hashMapTest[index] == null) 0 else hashMapTest[index]!!.toInt()) + 1,
                    productQtyCallback
                )
            }
    }

    /**
     * Bit flags for getItemViewType. Bits 0 and 1 (values 1 and 2) choose the layout and bit 2
     * (value 4) marks position 0, so the values can be ORed together and tested separately.
     */
    companion object {
        const val VIEW_1_TYPE = 1
        const val VIEW_2_TYPE = 2
        const val NONE_TYPE = 0
        const val POSITION_0_TYPE = 4
    }
}
