/*
 * Shows a list of substitute products for one store and lets the user pick a single substitute,
 * set its quantity and toggle each product's wishlist heart. The selected quantity per row lives
 * in hashMapTest, keyed by row position. hashMapTest is seeded from the stored cart when the first
 * row's holder is created and then updated by the add, increment and decrement buttons. Every
 * quantity change is reported through OnSubstituteCart, and the chosen substitute ID is also
 * written to PrefUtils. Wishlist state is fetched from ProductService on each bind and changed
 * through ShoppingListDialog or removeWishlist.
 */
package za.co.garnero.onecart.adapter

import android.graphics.Paint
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
import za.co.garnero.onecart.model.responseModels.Product
import za.co.garnero.onecart.model.responseModels.ProductCartServerless
import za.co.garnero.onecart.model.responseModels.ResultsStore
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.serviceController.ProductService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * type is never read here, and neither is categoryId. storeID selects which cart vendor's products
 * are matched against productList in onCreateViewHolder.
 */
class SubstituteProductAdapter(
    val context: BaseActivity, val productList: List<Product>, val type: Int, val categoryId: String, val storeID: Int, var onSubstituteCart: OnSubstituteCart

) : RecyclerView.Adapter<SubstituteProductAdapter.AllStoresVH>() {
    /**
     * Vendors copied from the stored cart data, rebuilt whenever the holder for row 0 is created.
     */
    var resultsStoreList: MutableList<ResultsStore?> = ArrayList()
    /**
     * Cart products belonging to vendors whose storeID equals this adapter's storeID, gathered
     * from resultsStoreList.
     */
    var productCartList: MutableList<ProductCartServerless> = mutableListOf()
    /**
     * Written when Add to cart is tapped but not read anywhere in this adapter.
     */
    var currentSelectedPosition = -1
    /**
     * Maps a row position to its selected quantity as a string. A missing key means the row shows
     * the Add button, and any value above zero shows the quantity stepper.
     */
    var hashMapTest: HashMap<Int, String> = HashMap()


    /**
     * Each position gets its own view type, so holders are never reused across rows. A viewType of
     * 0 in onCreateViewHolder therefore means the holder for the first row is being built.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * Item IDs equal positions, matching the per-position view types.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AllStoresVH {
        // The cart is read and the selection restored only while the first row's holder is
        // created. That happens before onBindViewHolder reads hashMapTest for row 0 or later rows.
        if(viewType == 0){
            if (SharedPrefManager.getCartData(context) != null) {
                val cartData = SharedPrefManager.getCartData(context)
                // A null cart or null vendor list yields an empty list, so both loops below do
                // nothing.
                resultsStoreList = (cartData?.vendors?.toMutableList()  ?: mutableListOf()) as MutableList<ResultsStore?>
                // Both collections are cleared before refilling, so repeated holder creation does
                // not duplicate entries.
                hashMapTest.clear()
                productCartList.clear()
                for (i in 0 until resultsStoreList.size) {
                    if (resultsStoreList[i]!!.storeID == storeID){
                        productCartList.addAll(resultsStoreList[i]!!.products!!)
                    }
                }

                for (i in 0 until productCartList.size){
                    for (j in 0 until productList.size) {
                        // Example: a cart product with substituteProductID 17 and
                        // substituteQuantity 2, where productList[3].ID is 17, stores the ID 17 in
                        // prefs and sets hashMapTest[3] to "2". A quantity of 0 stores the ID but
                        // leaves the row unselected.
                        if (productCartList[i].substituteProductID == productList[j].ID) {//to maintain selection
                            PrefUtils.setSubstituteId(context, productCartList[i].substituteProductID!!)
                            if (productCartList[i].substituteQuantity!! > 0) {
                                hashMapTest[j] = productCartList[i].substituteQuantity.toString()
                            }
                        }

                    }
                }
            }
        }



        val view =
            LayoutInflater.from(context).inflate(R.layout.item_substitute, parent, false)
        return AllStoresVH(view)
    }

    override fun getItemCount(): Int {
        return productList.size
    }

    /**
     * Binds a row by setting stock state, quantity controls, the wishlist heart and prices. It
     * then attaches click handlers that update hashMapTest and notify onSubstituteCart.
     */
    override fun onBindViewHolder(holder: AllStoresVH, pos: Int) {
        val position = holder.adapterPosition


        holder.setProduct(productList[position])

        // qty is a local captured by the add, increment and decrement listeners below, so those
        // three handlers share one running count for this bind. A rebind starts again from the
        // value in hashMapTest.
        var qty = hashMapTest[position]?.toInt() ?: 0



        if(qty > 0){
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_Substitute).visibility = View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute).visibility = View.GONE
            // At quantity 1 the decrement control shows a dustbin, because one more tap removes
            // the selection. Above 1 it shows a minus icon.
            if(qty == 1){
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text = "1"
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_Substitute).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            }else{
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text = qty.toString()
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_Substitute).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_remove)
            }
        }else{
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_Substitute).visibility = View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute).visibility = View.VISIBLE
        }

        val req = WishlistOnlyProductIDReq()
        req.mallID = PrefUtils.getMallId(context)

        // The wishlist product IDs for the current mall are requested on every bind. If this row's
        // product ID appears in the response, the whole list is saved via SharedPrefManager and
        // the heart is drawn as selected. Errors are ignored.
        ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context),req, object : ProductService.OnGetWishlistProductList {
            override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                if (it.details != null && !it.details.isEmpty()) {
                    for (j in it.details.indices) {
                        if (it.details[j]!!.productID == productList[position].ID) {
                            SharedPrefManager.setWishListId(
                                context,
                                it.details
                            )
                            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute)
                                .setImageResource(R.drawable.ic_heart_selected)
                        }
                    }
                }

            }

            override fun onError() {
            }

        })


            // A savings layout is shown only when regular_price is above price. Example: regular
            // 50 and price 40 show both rates, strike through the old rate and set the savings
            // text from formatNumber(10). Otherwise the savings views are INVISIBLE, so they keep
            // their space in the layout.
            if(productList[position].regular_price> productList[position].price!!){
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Substitute).visibility = View.VISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Substitute).visibility = View.VISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.VISIBLE

                holder.itemView.findViewById<TfTextView>(R.id.txtRate_Substitute).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.lightBlue
                    ))

                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Substitute).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.lightBlue
                    ))

                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Substitute).paintFlags = holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Substitute).paintFlags or Paint.STRIKE_THRU_TEXT_FLAG


                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(productList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate_Substitute).text = "R" + Functions.formatNumber(productList[position].price!!)
                holder.itemView.findViewById<TfTextView>(R.id.txtContent_Substitute).text = productList[position].name
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Substitute).text = "R" + Functions.formatNumber(productList[position].regular_price)
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Substitute).text = "Save R" + Functions.formatNumber((productList[position].regular_price-productList[position].price!!))

            }else{
                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Substitute).visibility = View.INVISIBLE
                holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility = View.INVISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate_Substitute).visibility = View.INVISIBLE
                holder.itemView.findViewById<TfTextView>(R.id.imgProductDis).visibility = View.INVISIBLE

                holder.itemView.findViewById<TfTextView>(R.id.txtRate_Substitute).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.black
                    ))

                holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs_Substitute).setTextColor(
                    ContextCompat.getColor(context,
                        R.color.black
                    ))

                holder.itemView.findViewById<SimpleDraweeView>(R.id.imgProduct).setImageURI(productList[position].imageURL)
                holder.itemView.findViewById<TfTextView>(R.id.txtRate_Substitute).text = "R" + Functions.formatNumber(productList[position].price!!)
                holder.itemView.findViewById<TfTextView>(R.id.txtContent_Substitute).text = productList[position].name
            }

        // Tapping the heart requires a valid session for a real user; otherwise the sign-in screen
        // opens with "dashboard". The current state is read by comparing the image's constantState
        // with the selected and not-selected heart drawables.
        holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute).setOnClickListener {
            if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {

                if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                    // An unselected heart opens ShoppingListDialog. When an item is added there,
                    // the wishlist is fetched again, and the heart turns selected only if this
                    // product's ID is now in the list. A favoured-product event is also sent to
                    // SegmentAnalytics.
                    ShoppingListDialog(context, productList[position].ID.toString(), storeID, object : ShoppingListDialog.OnAddWishItemClick {
                        override fun onaddwishItemClick(pos: Int) {
                            val req = WishlistOnlyProductIDReq()
                            req.mallID = PrefUtils.getMallId(context)

                            ProductService.getWishlistOnlyProductID(PrefUtils.getSESSION(context),req, object : ProductService.OnGetWishlistProductList {
                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                    if (it.details != null && !it.details.isEmpty()) {
                                        for (j in it.details.indices) {
                                            if (it.details[j]!!.productID == productList[position].ID) {
                                                SharedPrefManager.setWishListId(
                                                    context,
                                                    it.details
                                                )
                                                holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute)
                                                    .setImageResource(R.drawable.ic_heart_selected)
                                                SegmentAnalytics.trackProductFavoured(
                                                    context,
                                                    productList[position].ID.toString(), productList[position].name, productList[position].price!!, 0, productList[position].vendorID.toString() )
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

                } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_selected).constantState) {
                    // A selected heart removes the product from the wishlist using its ID and
                    // storeID. On success the heart is reset and the activity's getWishList
                    // reloads the wishlist. Errors leave the heart unchanged.
                    val req = ProductDetailReq(productList[position].ID.toString(), productList[position].storeID)

                    ProductService.removeWishlist(PrefUtils.getSESSION(context),req, object : ProductService.OnRemoveWishlistProductList {
                        override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_Substitute)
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


        // Only one substitute can be selected, so the map is cleared before this row is set to 1.
        // notifyDataSetChanged rebinds every row, and the others return to the Add button.
        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute).setOnClickListener {
            //..Adding quantity value in hashMapTest to manage selected state
            qty = 1
            currentSelectedPosition = position
            PrefUtils.setSubstituteId(context, productList[position].ID)
            hashMapTest.clear()
            hashMapTest[position] = qty.toString()
            notifyDataSetChanged()
            onSubstituteCart.onSubstituteCartProduct(productList[position].ID, qty, productList[position].name)

        }

        // Quantity never goes below 0. Example: from 2, a tap gives 1, updates the map and label,
        // and switches the icon to the dustbin. A further tap gives 0, removes the row from the
        // map, stores substitute ID 0 and shows the Add button again.
        holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_Substitute).setOnClickListener {
            qty -= 1

            if (qty < 0) {
                qty = 0
            }

            // These defaults stay in place when qty reaches 0, so the listener then receives
            // product ID 0, quantity 0 and an empty name.
            var id = 0
            var name: String = ""


            if (qty == 0) {
                hashMapTest.remove(position)
                name = ""
                PrefUtils.setSubstituteId(context, 0)
                holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_Substitute).visibility = View.GONE
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute).visibility = View.VISIBLE
            } else {
                hashMapTest[position] = qty.toString()
                name = productList[position].name
                id = productList[position].ID
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text = hashMapTest[position]

                if (qty == 1) {
                    holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_Substitute).background =
                        ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
                }
            }
            onSubstituteCart.onSubstituteCartProduct(id, qty, name)

        }

        // Increment has no upper bound here. Once the count exceeds 1 the decrement icon always
        // becomes the minus icon, and the new count is stored in the map, shown in the label and
        // reported to the listener.
        holder.itemView.findViewById<TfTextView>(R.id.txtIncrement_Substitute).setOnClickListener {
            qty += 1

            holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_Substitute).background =
                ContextCompat.getDrawable(context, R.drawable.ic_remove)

            hashMapTest[position] = qty.toString()
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyProduct).text = hashMapTest[position]

            onSubstituteCart.onSubstituteCartProduct(productList[position].ID, qty, productList[position].name)

        }
    }

    /**
     * Holds one inflated item_substitute row. Views are looked up by ID each time they are needed
     * rather than cached.
     */
    inner class AllStoresVH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * A non-null quantity of 0 or less marks the product out of stock, disables Add to cart
         * with a greyed background and returns early. A null or positive quantity hides the
         * out-of-stock label and enables the button.
         */
        fun setProduct(product: Product) {

            if(product.quantity != null) {
                if(product.quantity!! <= 0) {
                    itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.VISIBLE
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute)?.isEnabled = false
                    itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute)?.background = ContextCompat.getDrawable(context, R.drawable.greyed_add_to_cart_rectangle)
                    return
                }
            }

            itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility = View.GONE
            itemView.findViewById<TfButton>(R.id.btnAddToCart_Substitute)?.isEnabled = true
        }
    }

    /**
     * Implemented by the host screen to receive substitute changes. Callers here pass the selected
     * quantity as the second argument, and pass 0 for both the ID and the quantity when a
     * selection is cleared.
     */
    interface OnSubstituteCart{
        fun onSubstituteCartProduct(productID: Int, position: Int, productName: String)
    }

}
