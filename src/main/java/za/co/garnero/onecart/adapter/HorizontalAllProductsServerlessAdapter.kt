/*
 * Shows a horizontal row of product cards, each with price, discount badge, stock state, wishlist
 * heart and an add-to-cart quantity stepper. Assigning displayProductList calls onCartChanged.
 * That method reads the saved cart, collects the cart lines of the relevant stores and maps each
 * row position to its cart quantity; onBindViewHolder then draws each card from that map and from
 * the stored wishlist ids. The buttons do not change the cart themselves: they call the
 * OnModifyCart listener with the wanted total and a callback that, when invoked, updates the row's
 * quantity and refreshes the list. The isFrom value, "FromHome" or "FromStore", decides which
 * stores count in onCartChanged and which click handlers are attached.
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
 * The activity serves as context for inflating, drawables and preferences, and its getWishList is
 * called after a wishlist removal. storeID is the fallback store for products whose own storeID is
 * not positive, and in "FromStore" mode it also picks the cart vendor that supplies quantities.
 */
class HorizontalAllProductsServerlessAdapter(val context: BaseActivity,
                                             private var wishListId: List<WishlistOnlyProductIDResponse>, val storeID: Int, private val isFrom: String, var onModifyCart: OnModifyCart) :
        RecyclerView.Adapter<HorizontalAllProductsServerlessAdapter.ProductsVH>() {
    /**
     * Vendors of the saved cart, replaced each time onCartChanged finds cart data, and empty when
     * that cart has no vendors.
     */
    var resultsStoreList: List<ResultsStore> = emptyList()
    /**
     * Flattened cart lines of the vendors that match the current mode; onCartChanged rebuilds it
     * from scratch and is the only place that reads it.
     */
    var productCartList: MutableList<ProductCartServerless> = ArrayList()
    private var currentSelectedPosition: Int = -1
    // Cart quantity keyed by position in displayProductList
   var hashMapTest = HashMap<Int, String>()
    /**
     * Time of the last accepted product-page tap. It is shared by every row, so a tap on any card
     * less than 1000 ms after an accepted tap on any other card is dropped.
     */
    private var mLastClickTime: Long = 0

    /**
     * The setter stores a copy made by toMutableList, so later changes to the caller's list do not
     * reach the adapter. It then recomputes cart quantities and refreshes the view, so assigning a
     * new list is enough to redraw.
     */
    var displayProductList: List<ProductServerless> = ArrayList()
        set(topSellersProductList) {
            field = topSellersProductList.toMutableList()
           onCartChanged()
        }

   /**
    * Rebuilds hashMapTest from the cart saved in shared preferences, then rebinds every row. The
    * cart is read twice, once for the null check and once for use. With no saved cart, the
    * previous map and cart lines stay as they were and only the refresh runs. Call it after the
    * saved cart changes elsewhere, because otherwise only the quantity callbacks update the map.
    */
   fun onCartChanged() {
       if (SharedPrefManager.getCartData(context) != null) {
           val getDefaultSharedPrefsString =
               SharedPrefManager.getCartData(context)
           resultsStoreList =
               getDefaultSharedPrefsString?.vendors ?: emptyList()
           // Both collections are cleared before refilling, so products no longer in the cart lose
           // their quantity.
           hashMapTest.clear()
           productCartList.clear()
           // In "FromHome" mode a vendor counts when any displayed product belongs to its store.
           // Its lines are added once per matching row, so a store with three displayed products
           // adds its lines three times; the lookup below then just writes the same key and value
           // again.
           if (isFrom == "FromHome") {
               for (i in resultsStoreList.indices) {
                   for (j in displayProductList.indices) {
                       if (resultsStoreList[i].storeID == displayProductList[j].storeID) {
                           productCartList.addAll(resultsStoreList[i].products)
                       }
                   }
               }
           } else if (isFrom == "FromStore") {
               // In "FromStore" mode only the vendor whose storeID equals the adapter's storeID
               // contributes, whatever store ids the displayed products carry.
               for (i in resultsStoreList.indices) {
                   if (resultsStoreList[i].storeID==storeID) {
                           productCartList.addAll(resultsStoreList[i].products)
                   }
               }
           }

           // Matches cart lines to rows by productID and stores the quantity under the row index
           // j, not under the product id. Example: a cart line for product 42 with quantity 3, and
           // row 5 showing product 42, gives hashMapTest[5] = "3". Zero or negative quantities are
           // skipped, so a missing key means the row shows the add button. When several cart lines
           // share a productID, the last one read wins.
           for (i in productCartList.indices) {
               for (j in displayProductList.indices) {
                   if (productCartList[i].productID == displayProductList[j].productID) {
                       val quantity = productCartList[i].quantity
                       if (quantity > 0) {
                           hashMapTest.put(j,quantity.toString())
                       }

                   }

               }

       }
       }
       // Rebinds all rows, since any card's quantity may have changed.
       notifyDataSetChanged()
   }


    /**
     * Every row inflates the same card layout, whatever view type getItemViewType reports.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductsVH {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_today_specials, parent, false)
        return ProductsVH(view)
    }

    override fun getItemCount() = displayProductList.size

    /**
     * Draws one card and attaches all its listeners. The position comes from
     * holder.adapterPosition, and the lambdas below capture that value and the local qty at bind
     * time. They stay correct only until the next rebind, which the notifyDataSetChanged calls in
     * the callbacks trigger.
     */
    override fun onBindViewHolder(holder: ProductsVH, pos: Int) {

        val adapterPosition = holder.adapterPosition
        holder.setProduct(displayProductList[adapterPosition])

        // Current cart quantity of this row, or 0 when the row has no entry. It is a var because
        // the quantity callbacks below change it in place and then store it back in hashMapTest.
        var qty=hashMapTest[adapterPosition]?.toInt()?:0
        // With a positive quantity the stepper replaces the add button. The minus key shows a
        // dustbin at exactly 1, since the next tap removes the item, and a minus sign above that.
        if (qty>0) {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.GONE
            if (qty == 1)
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
            else
                holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background =
                    ContextCompat.getDrawable(context, R.drawable.ic_remove)
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = qty.toString()
        } else {
            holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility =
                View.GONE
            holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility =
                View.VISIBLE
        }

        // The heart is first reset to empty and then filled only if the stored wishlist ids
        // contain this row's productID, so a rebound card never keeps a stale filled heart. On
        // each bind the stored list also replaces the wishListId field.
        if (SharedPrefManager.getWishListId(context)!=null) {
            wishListId= SharedPrefManager.getWishListId(context) as MutableList<WishlistOnlyProductIDResponse>
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)
            for (i in wishListId.indices) {
                if (wishListId[i].productID ==displayProductList[adapterPosition].productID)
                    holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                        .setImageResource(R.drawable.ic_heart_selected)
            }
        }else{
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setImageResource(R.drawable.ic_heart_not_selected)
        }
        // A product counts as discounted only when regularPrice is strictly greater than price.
        // Example: regularPrice 25.0 and price 19.99 shows 19.99 in light blue and 25.0 struck
        // through, and the saving text is built by formatNumber from the difference, about 5.01.
        if (displayProductList[adapterPosition].regularPrice > displayProductList[adapterPosition].price) {
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.VISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.VISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.VISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.VISIBLE
            // ORs the strike-through flag into the existing paint flags, so the other flags are
            // kept.
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags =
                holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).paintFlags  or
                        Paint.STRIKE_THRU_TEXT_FLAG

            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(displayProductList[adapterPosition].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R${Functions.formatNumber(displayProductList[adapterPosition].price)}"
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.lightBlue))
            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                displayProductList[adapterPosition].name
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).text =
                "R${Functions.formatNumber(displayProductList[adapterPosition].regularPrice)}"
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).text =
                "Save R${Functions.formatNumber(displayProductList[adapterPosition].regularPrice - displayProductList[adapterPosition].price)}"

        } else {
            // INVISIBLE rather than GONE keeps the space of the saving views in the card layout.
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).visibility = View.INVISIBLE
            holder.itemView.findViewById<AppCompatImageView>(R.id.imgSavingsTicket).visibility =
                View.INVISIBLE
            holder.itemView.findViewById<TfTextView>(R.id.txtOldRate).visibility = View.INVISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgVendor).visibility = View.GONE
            holder.itemView.findViewById<TfTextView>(R.id.imgDis).visibility = View.INVISIBLE
            holder.itemView.findViewById<SimpleDraweeView>(R.id.imgTodaySpecial)
                .setImageURI(displayProductList[adapterPosition].imageURL)
            holder.itemView.findViewById<TfTextView>(R.id.txtRate).text =
                "R${Functions.formatNumber(displayProductList[adapterPosition].price)}"
            holder.itemView.findViewById<TfTextView>(R.id.txtContent).text =
                displayProductList[adapterPosition].name

            holder.itemView.findViewById<TfTextView>(R.id.txtRate).setTextColor(ContextCompat.getColor(context, R.color.black))
            holder.itemView.findViewById<TfTextView>(R.id.txtSaveRs).setTextColor(ContextCompat.getColor(context, R.color.black))
        }

        // The two modes attach nearly the same listeners. They differ in the store given to the
        // shopping-list dialog (the adapter's storeID here, the product's own storeID in
        // "FromHome"), and only "FromHome" sends a favourite event. For any other isFrom value
        // this method attaches no card or heart listeners.
        if (isFrom=="FromStore") {
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial)
                .setOnClickListener {
                    // Debounce on elapsedRealtime, which does not jump when the wall clock
                    // changes; an ignored tap does not move the timestamp forward.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return@setOnClickListener
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    // The store argument falls back to the adapter's storeID when the product's
                    // storeID is 0 or negative. Example: product store 0 with adapter store 12
                    // sends 12.
                    ProductPageActivity.launchActivity(
                        context,
                        displayProductList[adapterPosition].productID,
                        displayProductList[adapterPosition].vendorID,
                        if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID
                       )

                }
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setOnClickListener {
                    // Wishlist actions need a valid session for a real user; anyone else is sent
                    // to the sign-in screen.
                    if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        // The heart's state is read from the image currently shown, by comparing
                        // drawable constant states. This works only while the bind step and the
                        // callbacks set exactly these two drawables.
                        if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                            // The id is captured when the tap happens, so the network callback
                            // compares against it rather than reading the list again.
                            val wishProductID = displayProductList[adapterPosition].productID
                            ShoppingListDialog(
                                context,
                                displayProductList[adapterPosition].productID.toString(),
                                storeID,
                                object : ShoppingListDialog.OnAddWishItemClick {
                                    // After the product is added to a list, all wishlisted product
                                    // ids for the current mall are fetched to confirm the change.
                                    override fun onaddwishItemClick(item: Int) {
                                        val req = WishlistOnlyProductIDReq()
                                        req.mallID = PrefUtils.getMallId(context)
                                        val sessionID = PrefUtils.getSESSION(context)
                                        ProductService.getWishlistOnlyProductID(
                                            sessionID, req, object :
                                                ProductService.OnGetWishlistProductList {
                                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                    // Only when the fetched ids include this product is
                                                    // the whole fetched list saved as the stored
                                                    // wishlist and the heart filled. A null or empty
                                                    // result, or one without the product, changes
                                                    // neither.
                                                    if (it.details != null && !it.details.isEmpty()) {
                                                        for (i in it.details.indices) {
                                                            if ((it.details[i].productID ==
                                                                        wishProductID)
                                                            ) {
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

                                                // Fetch failures are ignored, so the heart stays
                                                // empty.
                                                override fun onError() {

                                                }
                                            })

                                    }

                                    override fun onError() {}

                                },
                            )
                        } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_selected
                            ).constantState
                        ) {
                            // The removal request uses the product's own storeID, with no fallback
                            // to the adapter's storeID.
                            val req = ProductDetailReq(
                                displayProductList[adapterPosition].productID.toString(),
                                displayProductList[adapterPosition].storeID
                            )
                            val sessionID = PrefUtils.getSESSION(context)
                            ProductService.removeWishlist(
                                sessionID,
                                req,
                                object : ProductService.OnRemoveWishlistProductList {
                                    // On success the heart is cleared here and the activity's
                                    // getWishList is called. Failures are ignored and leave the
                                    // heart filled.
                                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                        holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                                            .setImageResource(R.drawable.ic_heart_not_selected)
                                        context.getWishList()
                                    }

                                    override fun onError() {
                                    }
                                },
                            )
                        }

                    } else {
                        SignInActivity.launchActivity(context, "dashboard")
                    }
                }
        }else if (isFrom=="FromHome")
        {
            // Same product-page navigation and shared debounce as in "FromStore" mode.
            holder.itemView.findViewById<LinearLayout>(R.id.llProductPage_TodaySpecial)
                .setOnClickListener {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return@setOnClickListener
                    }
                    mLastClickTime = SystemClock.elapsedRealtime()
                    ProductPageActivity.launchActivity(
                        context,
                        displayProductList[adapterPosition].productID,
                        displayProductList[adapterPosition].vendorID,
                        if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID
                    )

                }
            holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                .setOnClickListener {
                    if (PrefUtils.isSessionValid(context) && PrefUtils.isRealUser(context)) {
                        if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(R.drawable.ic_heart_not_selected).constantState) {
                            // The whole product is captured because the analytics event below also
                            // needs its name, price and vendorID.
                            val wishProduct = displayProductList[adapterPosition]
                            // Unlike "FromStore", the dialog receives the product's own storeID,
                            // with no fallback.
                            ShoppingListDialog(
                                context,
                                displayProductList[adapterPosition].productID.toString(),
                                displayProductList[adapterPosition].storeID,
                                object : ShoppingListDialog.OnAddWishItemClick {
                                    override fun onaddwishItemClick(item: Int) {
                                        val req = WishlistOnlyProductIDReq()
                                        req.mallID = PrefUtils.getMallId(context)
                                        val sessionID = PrefUtils.getSESSION(context)
                                        ProductService.getWishlistOnlyProductID(
                                            sessionID, req, object :
                                                ProductService.OnGetWishlistProductList {
                                                override fun onGetWishlistProductList(it: BaseResponse<List<WishlistOnlyProductIDResponse>>) {
                                                    if (it.details != null && !it.details.isEmpty()) {
                                                        for (i in it.details.indices) {
                                                            if ((it.details[i].productID ==
                                                                        wishProduct.productID)
                                                            ) {
                                                                SharedPrefManager.setWishListId(
                                                                    context,
                                                                    it.details
                                                                )
                                                                holder.itemView.findViewById<AppCompatImageView>(
                                                                    R.id.btnSelect_TodaySpecial
                                                                )
                                                                    .setImageResource(R.drawable.ic_heart_selected)
                                                                // The favourite event is sent only after the fetched
                                                                // wishlist confirms the product.
                                                                SegmentAnalytics.trackProductFavoured(context,
                                                                    wishProduct.productID.toString(),
                                                                    wishProduct.name,
                                                                    wishProduct.price,
                                                                    0,
                                                                    wishProduct.vendorID.toString())
                                                            }
                                                        }
                                                    }
                                                }

                                                override fun onError() {

                                                }
                                            })

                                    }

                                    override fun onError() {}

                                },
                            )
                        } else if (holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial).drawable.constantState == context.resources.getDrawable(
                                R.drawable.ic_heart_selected
                            ).constantState
                        ) {
                            // Same removal flow as in "FromStore" mode, again using the product's
                            // own storeID.
                            val req = ProductDetailReq(
                                displayProductList[adapterPosition].productID.toString(),
                                displayProductList[adapterPosition].storeID
                            )
                            val sessionID = PrefUtils.getSESSION(context)
                            ProductService.removeWishlist(
                                sessionID,
                                req,
                                object : ProductService.OnRemoveWishlistProductList {
                                    override fun onRemoveWishlistProductList(it: BaseResponse<Any>) {
                                        holder.itemView.findViewById<AppCompatImageView>(R.id.btnSelect_TodaySpecial)
                                            .setImageResource(R.drawable.ic_heart_not_selected)
                                        context.getWishList()
                                    }

                                    override fun onError() {
                                    }
                                },
                            )
                        }
                    } else {
                        SignInActivity.launchActivity(
                            context,
                            "dashboard"
                        )
                    }
                }
        }




        // Callback handed to onAddToCart for increases. When called, it raises the captured qty by
        // one, shows the minus sign, stores the new count under the position it receives and
        // rebinds all rows. Example: from the add button qty goes from 0 to 1, hashMapTest gets
        // "1", and the rebind shows the stepper instead of the button.
        val incrementQuantityForProduct: (adapterPosition: Int) -> Unit = {
            qty++
            holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_remove)
            hashMapTest.put(it,qty.toString())
            holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = hashMapTest.get(it)
            notifyDataSetChanged()
        }

        // Callback for decreases and removals. It lowers qty by one, with a floor of 0. At 0 the
        // key is removed so the next bind shows the add button; otherwise it stores the new count
        // and shows the dustbin at 1. Example: qty 2 becomes 1 with a dustbin, and qty 1 becomes
        // 0, so the row returns to the add button.
        val decrementQuantityForProduct: (adapterPosition: Int) -> Unit = {
            qty--
            if (qty < 0) qty = 0

            if (qty == 0) {
                hashMapTest.remove(it)
                holder.itemView.findViewById<LinearLayout>(R.id.llAddToCart_TodaySpecial).visibility = View.GONE
                holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).visibility = View.VISIBLE
            } else {
                hashMapTest.put(it,qty.toString())
                holder.itemView.findViewById<TfTextView>(R.id.txtQtyTodaySpecial).text = hashMapTest.get(it)
                if (qty == 1) {
                    holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).background = ContextCompat.getDrawable(context, R.drawable.ic_dustbin)
                }
            }
            notifyDataSetChanged()
        }

        // The add button asks for the current quantity plus one. Updating the cart and calling the
        // callback are left to the listener. The added-to-cart event is sent as soon as the
        // listener call returns, whatever the outcome.
        holder.itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial).setOnClickListener {

            currentSelectedPosition = adapterPosition
            onModifyCart.onAddToCart(displayProductList[adapterPosition].productID,
                    adapterPosition,
                    if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID,
                    displayProductList[adapterPosition].name,
                    displayProductList[adapterPosition].imageURL,
                    qty+1, displayProductList[adapterPosition].price,incrementQuantityForProduct)
            SegmentAnalytics.trackProductAddedToCart(context,
                    displayProductList[adapterPosition].productID.toString(),
                    displayProductList[adapterPosition].name,
                    displayProductList[adapterPosition].imageURL,
                    displayProductList[adapterPosition].price,
                    if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID
            )
        }

        // At quantity 1 or less, minus removes the item through onRemoveCart. Above that it calls
        // onAddToCart with qty - 1, so that call carries the new total rather than a change.
        // Example: qty 3 sends 2. Both paths pass the decrement callback.
        holder.itemView.findViewById<TfTextView>(R.id.txtDecrement_TodaySpecial).setOnClickListener {
            if (qty<=1)
            onModifyCart.onRemoveCart(displayProductList[adapterPosition].productID,
                    if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID,
                    adapterPosition,
                    displayProductList[adapterPosition].name,
                    displayProductList[adapterPosition].imageURL,
                    displayProductList[adapterPosition].price,decrementQuantityForProduct)
                    else
                        onModifyCart.onAddToCart(displayProductList[adapterPosition].productID,
                                adapterPosition,
                                if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID,
                                displayProductList[adapterPosition].name,
                                displayProductList[adapterPosition].imageURL,
                                qty-1, displayProductList[adapterPosition].price,decrementQuantityForProduct)
        }

        // Plus sends qty + 1 as the new total, for example 3 when the row shows 2. Unlike the add
        // button, it sends no analytics event.
        holder.itemView.findViewById<TfTextView>(R.id.txtIncrement_TodaySpecial).setOnClickListener {
            onModifyCart.onAddToCart(displayProductList[adapterPosition].productID,
                    adapterPosition,
                    if(displayProductList[adapterPosition].storeID>0)displayProductList[adapterPosition].storeID else storeID,
                    displayProductList[adapterPosition].name,
                    displayProductList[adapterPosition].imageURL,
                    qty+1, displayProductList[adapterPosition].price,incrementQuantityForProduct)
        }
    }

    /**
     * Returning the position gives each row its own view type, so RecyclerView reuses a holder
     * only for the same position and does not recycle one from another row.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }


    inner class ProductsVH(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Reflects stock, not cart quantity. A stock quantity of 0 or less shows the out-of-stock
         * label and disables and greys the add button; any positive value restores the normal
         * button. The safe calls skip views that the layout does not contain.
         */
        fun setProduct(product: ProductServerless) {
            if (product.quantity <= 0){
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility=View.VISIBLE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled=false
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background=ContextCompat.getDrawable(context, R.drawable.greyed_add_to_cart_rectangle)
            }else{
                itemView.findViewById<TextView>(R.id.txtOutOfStock)?.visibility=View.GONE
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.isEnabled=true
                itemView.findViewById<TfButton>(R.id.btnAddToCart_TodaySpecial)?.background=ContextCompat.getDrawable(context, R.drawable.btn_todayspecial_rectangle)
            }
        }

    }

    /**
     * Implemented by the host to apply cart changes: onAddToCart receives the new total quantity,
     * and onRemoveCart removes the product. The argument order differs, with position before
     * storeID in onAddToCart and after it in onRemoveCart. Each also receives a callback that
     * updates this adapter's row when called with that row's position.
     */
    interface OnModifyCart {
        fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, quantity: Int, price: Double,  changeQuantityForProduct: (position: Int) -> Unit)
        fun onRemoveCart(productID: Int,  storeID: Int,position: Int, productName: String, productImgURL: String, price: Double,  removeFromCart: (position: Int) -> Unit)
    }


}
