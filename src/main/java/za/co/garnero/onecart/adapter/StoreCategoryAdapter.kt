/*
 * Shows a vertical list of store categories, each row holding a horizontal product list whose
 * adapter depends on the category's type. setCategories builds one child adapter per category into
 * adaptersList, kept index-aligned with categoryWithProductList, and onBindViewHolder attaches the
 * child adapter at the same index. Add and remove callbacks from every child adapter go to
 * addToCartApi or removeFromCartApi. On a 2xx reply these run the child's quantity callback on the
 * UI thread and then refetch the cart through getCartApi. A 401 from any of the three cart calls
 * clears the session, cart and address, opens sign-in and finishes the activity, while a scroll
 * listener and onLastCategoryVisible let the host page in more categories.
 */
package za.co.garnero.onecart.adapter

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SegmentAnalytics
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.reqPojo.AddToCartReqServerless
import za.co.garnero.onecart.model.responseModels.BaseResponseServerless
import za.co.garnero.onecart.model.responseModels.GetCartApiResponse
import za.co.garnero.onecart.model.responseModels.HomeTodaySpecial
import za.co.garnero.onecart.model.responseModels.HomeTopSellers
import za.co.garnero.onecart.model.responseModels.StoreBestSold
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct
import za.co.garnero.onecart.model.responseModels.WishlistOnlyProductIDResponse
import za.co.garnero.onecart.model.responseModels.carts.ModifyCartResponse
import za.co.garnero.onecart.model.serviceController.CartService
import za.co.garnero.onecart.ui.BaseActivity
import za.co.garnero.onecart.ui.SignInActivity

/**
 * wishListId, type, from, categoryId and storeID are handed to each child adapter when it is
 * built. Because storeID is an Int passed by value, a later change through setStoreID_2 reaches
 * only adapters built after that change.
 */
class StoreCategoryAdapter(
    val context: BaseActivity,
    private var wishListId: List<WishlistOnlyProductIDResponse>,
    @Volatile private var categoryWithProductList: List<StoreCategoryWithProduct>,
    val categoryId: String,
    var storeID : Int,
    private val type : Int,
    private val from : String,
    private val onCategoryItemClick: OnCategoryItemClick
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Written only by the default CategoryAdapter add path, so it holds the name of the last
     * product added from a plain category row.
     */
    var productname: String = ""
    /**
     * Arms the load-more trigger. setCategories sets it to true and the scroll listener clears it
     * when it fires onLoadMore, so at most one load-more request goes out per setCategories call.
     */
    var detectScroll: Boolean = true

    //this keeps all adapters
    private val adaptersList = ArrayList<RecyclerView.Adapter<*>>()

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below adaptersList or it would touch an uninitialized list. It builds one adapter for
     * every initial category before the first bind.
     */
    init {
        setCategories(categoryWithProductList, true)
    }

    //set categories, building an adapter for each one
    @Synchronized
    fun setCategories(categories: List<StoreCategoryWithProduct>, reload: Boolean) {
        // Stores a copy, so later changes to the caller's list cannot shift indices out of line
        // with adaptersList.
        this.categoryWithProductList = ArrayList(categories)
        if (reload) {
            // A full reload discards every child adapter and rebuilds them, so each row picks up
            // fresh product lists.
            adaptersList.clear()
            for (i in categoryWithProductList.indices) addAdapter(i)
        } else {
            // Append mode only builds adapters for the new tail. For example, with 5 adapters and
            // an 8-item list it builds indices 5, 6 and 7, and the first five rows keep the
            // adapters built from the earlier list. If the new list is shorter, nothing is
            // removed, but the extra adapters are never bound because binding also checks
            // itemCount.
            for (i in adaptersList.size until categoryWithProductList.size) addAdapter(i)
        }
        // Re-arms load-more once the new page is in place.
        detectScroll = true
        notifyDataSetChanged()
    }

    /**
     * Only records the new id and reports whether it changed; for example, a stored 12 and an
     * argument of 12 returns false. It does not rebuild any child adapter.
     */
    fun setStoreID_2(storeID: Int): Boolean {
        if(this.storeID != storeID){
            this.storeID = storeID
            return true
        }
        return false
    }

    //add scroll listener to load more when the bottom is reached
    @Synchronized
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Removes every scroll listener on this RecyclerView, including ones not added here, so
        // attaching again does not stack duplicate load-more listeners.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The flag is cleared before the check, so the several state changes of one fling
                // (dragging, settling, idle) call onLoadMore only once. When the list is not at
                // the bottom, canScrollVertically(1) is true and the flag is restored unchanged.
                val tempDetect = detectScroll
                detectScroll = false
                if (tempDetect && !recyclerView.canScrollVertically(1)) {
                    onCategoryItemClick.onLoadMore()
                } else {
                    detectScroll = tempDetect
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }

    //create view by inflate
    @Synchronized
    override fun onCreateViewHolder(parent: ViewGroup, position: Int) :
            RecyclerView.ViewHolder {
        // Every row uses the same layout. The viewType argument, named position here, is not used
        // to pick a layout.
        val view: View = LayoutInflater.from(context)
            .inflate(R.layout.item_store_groceries, parent, false)
        val vh = AllStoresVH(view)

        // The horizontal layout manager is set once per holder, and only the child adapter is
        // swapped at bind time.
        view.findViewById<RecyclerView>(R.id.rvCategory).layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

        return vh
    }

    /**
     * Appends one adapter to adaptersList, so it must be called with position equal to
     * adaptersList.size to keep both lists index-aligned, as both loops in setCategories do.
     * categoryType picks the adapter class, and any value other than 1 to 4 falls through to
     * CategoryAdapter.
     */
    private fun addAdapter(position: Int) {
        val categoryWithProduct = categoryWithProductList[position]
        adaptersList.add(
            when (categoryWithProduct.categoryType) {
                COUPON_CATEGORY -> CouponAdapter(
                    context,
                    wishListId,
                    categoryWithProductList[position].product as MutableList<HomeTodaySpecial>,
                    this.type,
                    categoryId,
                    this.storeID,
                    from,
                    object : CouponAdapter.OnAddToCart {
                        override fun onAddToCart(
                            productID: Int,
                            position: Int,
                            storeID: Int,
                            productName: String,
                            productImgURL: String,
                            price: Double,
                            quantity: Int,
                            changeQuantityForProduct: (Int) -> Unit
                        ) {
                            // The coupon callback delivers price before quantity, and here they
                            // are passed by position into addToCartApi's order (price, position,
                            // quantity).
                            addToCartApi(productID, storeID, productName, productImgURL, price, position, quantity, changeQuantityForProduct)
                        }

                        override fun onRemoveCart(
                            productID: Int,
                            position: Int,
                            storeID: Int,
                            productName: String,
                            imageUrl: String,
                            price: Double,
                            vendorID: String,
                            decrementQuantityForProduct: (Int) -> Unit
                        ) {
                            removeFromCartApi(productID, position, productName, imageUrl, price, storeID, vendorID, decrementQuantityForProduct)
                        }
                    }
                )
                SPECIALS_CATEGORY -> TodaySpecialsAdapter(
                    context,
                    wishListId,
                    categoryWithProductList[position].product as MutableList<HomeTodaySpecial>,
                    this.type,
                    this.storeID,
                    this.from,
                    object : TodaySpecialsAdapter.OnAddToCart {
                        // This interface supplies quantity before price, the reverse of the coupon
                        // one, so the arguments are reordered to match addToCartApi.
                        override fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, quantity: Int, price: Double, incrementQuantityForProduct: (Int) -> Unit) {
                           addToCartApi(productID, storeID, productName, productImgURL, price, position, quantity, incrementQuantityForProduct)
                        }

                        override fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, imageUrl: String, price: Double, vendorID: String, decrementQuantityForProduct: (Int) -> Unit) {
                           removeFromCartApi(productID, position, productName, imageUrl, price, storeID, vendorID, decrementQuantityForProduct)
                        }
                    }
                )
                FAVOURITES_CATEGORY -> HomeTopSellersAdapter(
                    context,
                    wishListId,
                    categoryWithProductList[position].product as MutableList<HomeTopSellers>,
                    this.type,
                    this.storeID,
                    from,
                    object : HomeTopSellersAdapter.OnAddToCart {
                        override fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, quantity: Int, price: Double, incrementQuantityForProduct: (Int) -> Unit) {
                            addToCartApi(productID, storeID, productName, productImgURL, price, position, quantity, incrementQuantityForProduct)
                        }

                        override fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, imageUrl: String, price: Double, vendorID: String, decrementQuantityForProduct: (Int) -> Unit) {
                            removeFromCartApi(productID, position, productName, imageUrl, price, storeID, vendorID, decrementQuantityForProduct)
                        }

                    }
                )
                // Unlike the three branches above, this adapter receives categoryId and is not
                // given from.
                TOP_SELLERS_CATEGORY -> StoreTopSellersAdapter(
                    context,
                    wishListId,
                    categoryWithProductList[position].product as MutableList<StoreBestSold>,
                    type,
                    categoryId, storeID,
                    object : StoreTopSellersAdapter.OnAddToCart {
                        override fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, price: Double, quantity: Int, incrementQuantityForProduct: (Int) -> Unit) {
                            addToCartApi(productID, storeID, productName, productImgURL, price, position, quantity, incrementQuantityForProduct)
                        }

                        override fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, imageUrl: String, price: Double, vendorID: String, decrementQuantityForProduct: (Int) -> Unit) {
                            removeFromCartApi(productID, position, productName, imageUrl, price, storeID, vendorID, decrementQuantityForProduct)
                        }
                    }
                )
                else -> CategoryAdapter(
                    context,
                    wishListId,
                    categoryWithProductList[position].product,
                    categoryWithProductList[position].totalproduct,
                    1,
                    categoryId, storeID,
                    object : CategoryAdapter.OnAddToCart {
                        override fun onAddToCart(productID: Int, position: Int, storeID: Int, productName: String, productImgURL: String, price: Double, quantity: Int, incrementQuantityForProduct: (Int) -> Unit) {
                            productname = productName
                            addToCartApi(productID, storeID, productName, productImgURL, price, position, quantity, incrementQuantityForProduct)
                        }

                        override fun onRemoveCart(productID: Int, position: Int, storeID: Int, productName: String, imageUrl: String, price: Double, vendorID: String, decrementQuantityForProduct: (Int) -> Unit) {
                            removeFromCartApi(productID, position, productName, imageUrl, price, storeID, vendorID, decrementQuantityForProduct)
                        }

                        // Ignores its categoryId argument and reports the category at the position
                        // captured when this adapter was built, the same as the See All click.
                        override fun onViewMoreItems(categoryId: String) {
                            onCategoryItemClick.onCategoryItemClick(
                                categoryWithProductList[position],
                                position
                            )
                        }
                    }
                )
            }
        )
    }

    @Synchronized
    override fun getItemViewType(position: Int): Int {
        // Gives every row its own view type, so RecyclerView only recycles a row's holder for that
        // same position.
        return position
    }

    @Synchronized
    override fun getItemCount(): Int {
        // Counts categories, not adapters. The two can differ after a shorter append-mode update.
        return categoryWithProductList.size
    }

    @Synchronized
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {
        // Uses the holder's current adapterPosition instead of pos, and this can be -1
        // (NO_POSITION) while an update is pending.
        val position = holder.adapterPosition
        // Binds only when the index is valid for both the category list and adaptersList.
        // Otherwise it logs and leaves the row unbound.
        if (position >= 0 && position < itemCount && position < adaptersList.size) {
            holder.itemView.findViewById<TfTextView>(R.id.txtCategoryName).text = categoryWithProductList[position].name
            holder.itemView.findViewById<RecyclerView>(R.id.rvCategory).adapter = adaptersList[position]

            // The listener captures this bind's position, and a rebind replaces it.
            holder.itemView.findViewById<TfTextView>(R.id.txtSeeAllStoreCategory).setOnClickListener {
                onCategoryItemClick.onCategoryItemClick(
                    categoryWithProductList[position],
                    position
                )
            }

            // Fires every time the last row is bound, including rebinds, so the host may get
            // repeated calls for the same last category.
            if(position == categoryWithProductList.size - 1){
                onCategoryItemClick.onLastCategoryVisible()
            }
        } else {
            Log.e("[STORE_CAT_ADAPTER]", "Crash avoided, check StoreCategoryAdapter for possible cause, used to be a bug with adaptersList not being generated fully")
        }
    }

    //for VH
    open class AllStoresVH(view: View) : RecyclerView.ViewHolder(view)

    //for loading
    inner class LoadingVH(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        override fun onClick(view: View) {
        }

    }

    /**
     * Host callbacks: a category was opened (See All or view more), the last category was bound,
     * and the list was scrolled to the bottom.
     */
    interface OnCategoryItemClick {
        fun onCategoryItemClick(category: StoreCategoryWithProduct, pos: Int)
        fun onLastCategoryVisible()
        fun onLoadMore()
    }

    private fun removeFromCartApi(
        productID: Int,
        position: Int,
        productName: String,
        imageUrl: String,
        price: Double,
        storeID: Int,
        vendorID: String,
        decrementQuantityForProduct: (Int) -> Unit
    ) {
        // The progress indicator is skipped when the activity is finishing, but closeProgress is
        // still called on every reply.
        if (!context.isFinishing) context.showProgress()
        // The removal is tracked before the request is sent, so it is recorded even when the
        // server call later fails.
        SegmentAnalytics.trackProductRemovedFromCart(context,
            productID.toString(), productName, imageUrl, price, storeID, vendorID)
        val sessionToken = PrefUtils.getSESSION(context)
        CartService.removeFromCartServerless(context, sessionToken, productID.toString(), object : CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                context.closeProgress()
                // On 2xx the child adapter updates its own row at position on the UI thread, and
                // the cart is then refetched for the other listeners.
                if (status in 200..299) {
                    context.runOnUiThread {
                        decrementQuantityForProduct.invoke(position)
                    }
                    getCartApi()
                } else if (status == 401) {
                    Functions.showToast(context, response.message ?: context.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(context, false)
                    SharedPrefManager.setCartData(context, null)
                    PrefUtils.setADDRESS(context, "")
                    SignInActivity.launchActivity(context, "store",false)
                    context.finish()
                } else if (!context.isFinishing) {
                    Functions.showToast(context, response.message ?: "Something went wrong, couldn't remove the item from your cart", MDToast.TYPE_ERROR)
                }
            }

            // On a transport failure it only closes progress and logs. The user sees no message
            // and the quantity does not change.
            override fun onError(t: Throwable) {
                context.closeProgress()
                Log.e("[STORE_CAT_-_CART]", t.message ?: ""); t.printStackTrace()
            }
        })
    }

    /**
     * The request body carries the quantity and storeID, and the product id travels separately as
     * a string. The reply handling mirrors removeFromCartApi.
     */
    private fun addToCartApi(
        productID: Int,
        storeID: Int,
        productName: String,
        productImgURL: String,
        price: Double,
        position: Int,
        quantity: Int,
        incrementQuantityForProduct: (Int) -> Unit
    ) {
        if (!context.isFinishing) context.showProgress()
        val request = AddToCartReqServerless()
        request.quantity = quantity
        request.storeID = storeID
        val sessionToken = PrefUtils.getSESSION(context)
        CartService.addToCartServerless(context, sessionToken, productID.toString(), request, object : CartService.OnModifyCart {
            override fun onSuccess(response: BaseResponseServerless<ModifyCartResponse>, status: Int) {
                context.closeProgress()
                if (status in 200..299) {
                    context.runOnUiThread {
                        incrementQuantityForProduct.invoke(position)
                    }
                    getCartApi()
                } else if (status == 401) {
                    Functions.showToast(context, response.message ?: context.resources.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(context, false)
                    SharedPrefManager.setCartData(context, null)
                    PrefUtils.setADDRESS(context, "")
                    // Unlike the remove and get-cart paths, this one opens sign-in with "home".
                    SignInActivity.launchActivity(context, "home",false)
                    context.finish()
                } else if (!context.isFinishing) {
                    Functions.showToast(context, response.message ?: "Something went wrong, couldn't add the item to your cart", MDToast.TYPE_ERROR)
                }
            }

            // On a transport failure it only closes progress and logs, so the child quantity stays
            // unchanged.
            override fun onError(t: Throwable) {
                context.closeProgress()
                Log.e("[STORE_CAT_+_CART]", t.message ?: "") ; t.printStackTrace()
            }
        })
    }

    /**
     * Refetches the cart after a successful add or remove. The response body is not read here, and
     * any status other than 401 calls realizeChangeListeners so other screens refresh.
     */
    private fun getCartApi() {
        val sessionToken = PrefUtils.getSESSION(context)
        CartService.getCartServerless(context, sessionToken, object : CartService.OnGetCart {
            override fun onGetCart(it: BaseResponseServerless<GetCartApiResponse>, status: Int) {
                if(status in 200..299){
                    // Called on the reply callback as delivered by CartService, with no switch to
                    // the UI thread here.
                    context.realizeChangeListeners()
                }else if (status == 401) {
                    Functions.showToast(context, it.message ?: context.getString(R.string.session_time_out), MDToast.TYPE_ERROR)
                    PrefUtils.setSessionValid(context, false)
                    SharedPrefManager.setCartData(context, null)
                    PrefUtils.setADDRESS(context, "")
                    SignInActivity.launchActivity(context, "store",false)
                    context.finish()
                }else{
                    context.realizeChangeListeners()
                }
            }

            override fun onError() {
                // Not handled
            }
        })
    }

    /**
     * NORMAL_CATEGORY and NONE_VIEW share the value 0. Only values 1 to 4 pick a special adapter
     * in addAdapter.
     */
    companion object {
        const val NORMAL_CATEGORY = 0
        const val NONE_VIEW = 0
        const val COUPON_CATEGORY = 1
        const val FAVOURITES_CATEGORY = 2
        const val SPECIALS_CATEGORY = 3
        const val TOP_SELLERS_CATEGORY = 4
    }
}
