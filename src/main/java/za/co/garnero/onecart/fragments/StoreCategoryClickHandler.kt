/*
 * Routes taps on a store's category strip to the matching screen state of StorePageFragment,
 * reading and writing the fragment's fields and views directly. A tap first cancels any executed
 * request held in mCall or catByProductCall, then switches on the category's type. Type 0 switches
 * to the category view, resets paging and fetches that category's products. Types 1 to 4 show the
 * full view with a two-column grid bound to one of the fragment's ready lists. Every cart action
 * raised by those grid adapters is forwarded to the fragment's addToCartAPI or removeFromCartAPI,
 * with arguments reordered where the signatures differ. The fragment's view must exist when a tap
 * reaches any of the five branches, since each calls requireView.
 */
package za.co.garnero.onecart.fragments

import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.CouponAdapter
import za.co.garnero.onecart.adapter.HomeTopSellersAdapter
import za.co.garnero.onecart.adapter.StoreCategoryAdapter
import za.co.garnero.onecart.adapter.StoreTopSellersAdapter
import za.co.garnero.onecart.adapter.TodaySpecialsAdapter
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct

/**
 * Holds only the fragment. All state it changes, such as subPos, the paging flags, catId and type,
 * lives on the fragment, so one handler can serve any number of clicks.
 */
internal class StoreCategoryClickHandler(private val fragment: StorePageFragment) :
    StoreCategoryAdapter.OnCategoryItemClick {

    override fun onLastCategoryVisible() {
        // Not used
    }

    /**
     * The adapter's load-more request is handed straight to the fragment's getStoreApi. The
     * handler keeps no paging state of its own.
     */
    override fun onLoadMore() {
        fragment.getStoreApi()
    }

    /**
     * Dispatches on categoryType: 0 is a category whose products are fetched by categoryID, 1 is
     * coupons, 2 favourites, 3 today specials and 4 top sellers. Any other value only cancels the
     * pending calls and leaves the views as they were.
     */
    override fun onCategoryItemClick(category: StoreCategoryWithProduct, pos: Int) {
        // categoryID is read once and converted to a string for both catId and the product request
        // in the type 0 branch.
        val catID = category.categoryID

        // An executed call is cancelled, so the request for the previous selection is dropped
        // before the views change. A call that is null or was never executed is left as it is.
        if (fragment.mCall != null && fragment.mCall!!.isExecuted) {
            fragment.mCall!!.cancel()
        }
        if (fragment.catByProductCall != null && fragment.catByProductCall!!.isExecuted) {
            fragment.catByProductCall!!.cancel()
        }
        when (category.categoryType) {
            0 -> {
                // subPos starts at the tapped adapter position and is then replaced by the index
                // in categoryList whose name matches. With no match it stays at pos, and with
                // duplicate names the last match wins: names [A, B, A] and a tap on A give 2.
                fragment.subPos = pos
                val cList = fragment.categoryList
                val cSize = cList.size
                for (i in 0 until cSize) {
                    if (category.name == fragment.categoryList[i].name) {
                        fragment.subPos = i
                    }
                }
                // The category adapter is initialised and emptied before it is attached to rvCate,
                // so the list starts empty for the new category.
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.requireView().findViewById<RecyclerView>(R.id.rvCate).adapter =
                    fragment.catFullViewAdapter
                // Paging is reset to page 1 with both flags cleared, so state from an earlier
                // category or list does not carry over to the new fetch.
                fragment.lastPage = false
                fragment.loading = false
                fragment.currentPage = 1
                fragment.notifyAdapters()
                // The category strip and search list are hidden, so only the category view remains
                // on screen for the products.
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                    View.GONE
                // Only llFullView is checked for null, so this branch tolerates a layout without
                // it. The other views are used directly and must exist.
                if (fragment.requireView().findViewById<LinearLayout>(R.id.llFullView) != null) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                        View.GONE
                }
                fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                    View.VISIBLE
                // catId is stored before getProductByCategorySelect is called, so the fragment
                // already holds the selected id when the request starts.
                fragment.catId = catID.toString()
                fragment.getProductByCategorySelect(catID.toString())
            }
            // The coupon branch takes the same steps as branches 2, 3 and 4: it empties the
            // category adapter, sets type to 2, hides the strip, the search list and the category
            // view, then shows the full view with a title.
            1 -> {
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.notifyAdapters()
                // type is set before the adapter is built, so CouponAdapter receives 2. Branch 0
                // leaves type unchanged.
                fragment.type = 2
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                    View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                    View.GONE
                if (fragment.requireView().findViewById<LinearLayout>(R.id.llFullView) != null) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                        View.VISIBLE
                }
                // txtCategoryName_Store is shown and titled only for the full-view lists. Branch 0
                // does not touch it.
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).text =
                    "Coupons"
                // A two-column grid is set on rvFullView before its adapter, replacing the layout
                // manager the previous list used.
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).layoutManager =
                    GridLayoutManager(fragment.baseActivity, 2)
                // CouponAdapter gets the store's root category id and store id. currentStore and
                // baseActivity must therefore be non-null here, or the !! throws.
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).adapter =
                    CouponAdapter(
                        fragment.baseActivity!!,
                        fragment.wishlistId,
                        fragment.couponList,
                        fragment.type,
                        fragment.currentStore!!.rootCategoryID.toString(),
                        fragment.currentStore!!.storeID,
                        "FromStore",
                        object : CouponAdapter.OnAddToCart {
                            override fun onAddToCart(
                                productID: Int,
                                position: Int,
                                storeID: Int,
                                productName: String,
                                productImgURL: String,
                                price: Double,
                                quantity: Int,
                                changeQuantityForProduct: (quantity: Int) -> Unit
                            ) {
                                // addToCartAPI takes position after price, unlike the callback, so
                                // the arguments are passed in the order the fragment expects.
                                fragment.addToCartAPI(
                                    productID,
                                    storeID,
                                    productName,
                                    productImgURL,
                                    price,
                                    position,
                                    quantity,
                                    changeQuantityForProduct
                                )
                            }

                            override fun onRemoveCart(
                                productID: Int,
                                position: Int,
                                storeID: Int,
                                productName: String,
                                imageUrl: String,
                                price: Double,
                                vendorID: String,
                                decrementQuantityForProduct: (quantity: Int) -> Unit
                            ) {
                                // vendorID from the callback is not passed on. removeFromCartAPI
                                // receives the remaining values in the callback's order.
                                fragment.removeFromCartAPI(
                                    productID,
                                    position,
                                    storeID,
                                    productName,
                                    imageUrl,
                                    price,
                                    decrementQuantityForProduct
                                )
                            }
                        }
                    )
            }
            // Top sellers bind the fragment's storeTopSellerList to StoreTopSellersAdapter. That
            // adapter receives the root category id but no "FromStore" tag.
            4 -> {
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.notifyAdapters()
                fragment.type = 2
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                    View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                    View.GONE
                if (fragment.requireView().findViewById<LinearLayout>(R.id.llFullView) != null) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                        View.VISIBLE
                }
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).text =
                    "Top Sellers"
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).layoutManager =
                    GridLayoutManager(fragment.baseActivity, 2)
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).adapter =
                    StoreTopSellersAdapter(
                        fragment.baseActivity!!,
                        fragment.wishlistId,
                        fragment.storeTopSellerList,
                        fragment.type,
                        fragment.currentStore?.rootCategoryID.toString(),
                        fragment.currentStore!!.storeID,
                        topSellersCart(fragment)
                    )
            }
            // Favourites bind storeFavList to HomeTopSellersAdapter, with "Your Favourites" set as
            // a literal title.
            2 -> {
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.notifyAdapters()
                fragment.type = 2
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                    View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                    View.GONE
                if (fragment.requireView().findViewById<LinearLayout>(R.id.llFullView) != null) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                        View.VISIBLE
                }
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).text =
                    "Your Favourites"
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).layoutManager =
                    GridLayoutManager(fragment.baseActivity, 2)
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).adapter =
                    HomeTopSellersAdapter(
                        fragment.baseActivity!!,
                        fragment.wishlistId,
                        fragment.storeFavList,
                        fragment.type,
                        fragment.currentStore!!.storeID,
                        "FromStore",
                        favouritesCart(fragment)
                    )
            }
            // Today specials take their title from a string resource rather than a literal, and
            // bind storeTodaySpecialList to TodaySpecialsAdapter.
            3 -> {
                fragment.initCatFullViewAdapter()
                fragment.catFullViewAdapter!!.clear()
                fragment.notifyAdapters()
                fragment.type = 2
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility =
                    View.GONE
                fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility =
                    View.GONE
                fragment.requireView().findViewById<LinearLayout>(R.id.llCateView).visibility =
                    View.GONE
                if (fragment.requireView().findViewById<LinearLayout>(R.id.llFullView) != null) {
                    fragment.requireView().findViewById<LinearLayout>(R.id.llFullView).visibility =
                        View.VISIBLE
                }
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).visibility =
                    View.VISIBLE
                fragment.requireView().findViewById<TfTextView>(R.id.txtCategoryName_Store).text =
                    fragment.getString(R.string.today_specials)
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).layoutManager =
                    GridLayoutManager(fragment.baseActivity, 2)
                fragment.requireView().findViewById<RecyclerView>(R.id.rvFullView).adapter =
                    TodaySpecialsAdapter(
                        fragment.baseActivity!!,
                        fragment.wishlistId,
                        fragment.storeTodaySpecialList,
                        fragment.type,
                        fragment.currentStore!!.storeID,
                        "FromStore",
                        todaySpecialsCart(fragment)
                    )
            }
        }
    }

    /**
     * The cart actions of the store's top sellers, favourites and today specials go to the
     * fragment's cart calls, as the coupon list's do.
     */
    private fun topSellersCart(fragment: StorePageFragment): StoreTopSellersAdapter.OnAddToCart = StoreListCart(fragment)

    /**
     * Each helper builds a new StoreListCart typed as the one interface its adapter expects. The
     * instances share nothing but the fragment.
     */
    private fun favouritesCart(fragment: StorePageFragment): HomeTopSellersAdapter.OnAddToCart = StoreListCart(fragment)

    private fun todaySpecialsCart(fragment: StorePageFragment): TodaySpecialsAdapter.OnAddToCart = StoreListCart(fragment)

    /**
     * One class serves three adapter listener interfaces. Its two onAddToCart overloads differ
     * only in the order of the Int quantity and the Double price, so Kotlin chooses between them
     * by argument types.
     */
    private class StoreListCart(private val fragment: StorePageFragment) : StoreTopSellersAdapter.OnAddToCart,
        HomeTopSellersAdapter.OnAddToCart, TodaySpecialsAdapter.OnAddToCart {

        // Forwards to addToCartAPI with position moved after price, in the same order the coupon
        // listener uses.
        override fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            price: Double,
            quantity: Int,
            incrementQuantityForProduct: (Int) -> Unit
        ) {
            fragment.addToCartAPI(
                productID,
                storeID,
                productName,
                productImgURL,
                price,
                position,
                quantity,
                incrementQuantityForProduct
            )
        }

        /** The favourites and today specials lists give quantity before price. */
        override fun onAddToCart(
            productID: Int,
            position: Int,
            storeID: Int,
            productName: String,
            productImgURL: String,
            quantity: Int,
            price: Double,
            incrementQuantityForProduct: (Int) -> Unit
        ) {
            // This call passes price as a Double in sixth place, so it resolves to the price-first
            // overload above rather than to this one, and no recursion occurs.
            onAddToCart(productID, position, storeID, productName, productImgURL, price, quantity, incrementQuantityForProduct)
        }

        // Shared by all three interfaces. vendorID is dropped, and the rest goes to
        // removeFromCartAPI in the same order the coupon listener uses.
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
            fragment.removeFromCartAPI(
                productID,
                position,
                storeID,
                productName,
                imageUrl,
                price,
                decrementQuantityForProduct
            )
        }
    }
}
