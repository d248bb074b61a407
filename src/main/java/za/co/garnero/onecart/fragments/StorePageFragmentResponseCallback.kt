/*
 * Turns the store page API response into the state and views of StorePageFragment. On status "200"
 * it fills the store header and category label. On the first page it also adds Deals, Your
 * Favourites and Top Sellers sections, and on every page it appends categories that have products.
 * It then creates or refreshes StoreCategoryAdapter and recomputes fragment.loadMore, so the
 * fragment's fields act as state shared between successive page calls. Status "201" ends the
 * session and opens sign-in. Other statuses show the server message, and a null body opens an
 * alert dialog. requireView throws if the fragment's view is gone when the callback runs.
 */
package za.co.garnero.onecart.fragments

import android.util.Log
import android.view.View
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import za.co.garnero.onecart.R
import za.co.garnero.onecart.adapter.StoreCategoryAdapter
import za.co.garnero.onecart.custom.MDToast
import za.co.garnero.onecart.custom.TfTextView
import za.co.garnero.onecart.helper.Functions
import za.co.garnero.onecart.helper.PrefUtils
import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.BaseResponse
import za.co.garnero.onecart.model.responseModels.StoreAllStore
import za.co.garnero.onecart.model.responseModels.StoreApiResponse
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct
import za.co.garnero.onecart.model.responseModels.StoreDetail
import za.co.garnero.onecart.ui.SignInActivity

internal class StorePageFragmentResponseCallback(private val fragment: StorePageFragment) :
    Callback<BaseResponse<StoreApiResponse>> {
    /**
     * The status is compared as a string, and a null body or null status goes to the final else
     * branch.
     */
    override fun onResponse(call: Call<BaseResponse<StoreApiResponse>>, response: Response<BaseResponse<StoreApiResponse>>) {
        if (response.body() != null && response.body()!!.status != null) {
            // A "200" with null details is not handled here: it falls to the last else branch and
            // shows the message toast.
            if (response.body()!!.status == "200" && response.body()!!.details != null) {
                // The category list is made visible before any data is processed, so it shows even
                // when no section ends up added.
                fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.VISIBLE

                // This is a nullable lookup, because the full-view layout may not exist in this
                // view tree; it is hidden only when found.
                val vFullView: LinearLayout? = fragment.requireView().findViewById<LinearLayout>(R.id.llFullView)
                if (vFullView != null) {
                    vFullView.setVisibility(View.GONE)
                }
                // Only store_detail is checked for null, yet the loop below walks store_all_store.
                if (response.body()!!.details!!.store_detail != null) {
                    // Each entry is copied into a new StoreDetail, and null text fields become
                    // empty strings. A null entry makes store!! throw.
                    for (store: StoreAllStore? in response.body()!!.details!!.store_all_store) {
                        val storeDetail: StoreDetail? = StoreDetail()
                        storeDetail!!.ID = store!!.ID
                        storeDetail.name = if (store.name != null) store.name.toString() else ""
                        storeDetail.BannerImg = if (store.bannerImg != null) store.bannerImg.toString() else ""
                        storeDetail.imageURL = if (store.imageURL != null) store.imageURL.toString() else ""
                        storeDetail.instorePricing = if (store.instorePricing != null) store.instorePricing.toString() else ""
                        storeDetail.slug = store.slug
                    }
                    (fragment.requireView().findViewById<TfTextView>(R.id.txtStorePagePickPay)).text =
                        response.body()!!.details!!.store_detail!!.name
                    // The header image URI comes from store_detail.imageURL, and SimpleDraweeView
                    // (Fresco) loads it.
                    fragment.requireView().findViewById<SimpleDraweeView>(R.id.imgStorePage)
                        .setImageURI(response.body()!!.details!!.store_detail!!.imageURL)
                } else {
                    (fragment.requireView().findViewById<TfTextView>(R.id.txtStorePagePickPay)).text = ""
                    // Without store details, the title is blanked and a launcher drawable is set
                    // as the image background.
                    fragment.requireView().findViewById<SimpleDraweeView>(R.id.imgStorePage)
                        .setBackgroundResource(R.drawable.ic_launcher_background)
                }
                if (response.body()!!.details!!.store_category != null && response.body()!!.details!!
                        .store_category.isNotEmpty()
                ) {
                    // The size of categoryList caps paging in the loadMore check at the end of the
                    // 200 branch.
                    fragment.categoryList = response.body()!!.details!!.store_category.toMutableList()
                    // In persistent search the label is left unchanged. Otherwise 12 categories
                    // give "Categories (12)".
                    if (!fragment.isPersistentSearch) (fragment.requireView()
                        .findViewById<TfTextView>(R.id.txtCategory)).text =
                        "Categories (" + response.body()!!.details!!.store_category.size + ")"
                } else {
                    (fragment.requireView().findViewById<TfTextView>(R.id.txtCategory)).text = "Categories"
                    (fragment.requireView().findViewById<TfTextView>(R.id.txtCategory)).isClickable = false
                }
                // An empty list marks the first page, so the three fixed sections are added only
                // once and later pages only append categories.
                val vFirstInitialCall: Boolean = fragment.categoryWithProductList.isEmpty()
                if (vFirstInitialCall && response.body()!!.details!!.store_deals != null && response.body()!!
                        .details!!.store_deals.isNotEmpty()
                ) {
                    fragment.couponList = response.body()!!.details!!.store_deals.toMutableList()
                    val storeCategoryWithProduct: StoreCategoryWithProduct = StoreCategoryWithProduct()
                    storeCategoryWithProduct.name = "Deals"
                    storeCategoryWithProduct.product = fragment.couponList
                    storeCategoryWithProduct.totalproduct = storeCategoryWithProduct.product.size
                    // The fixed sections use categoryType 1, 2 and 4, so the page count at the
                    // end, which counts only type 0, leaves them out.
                    storeCategoryWithProduct.categoryType = 1
                    // The fixed sections are appended in this order: Deals, Your Favourites, Top
                    // Sellers. They come before any category.
                    fragment.categoryWithProductList.add(storeCategoryWithProduct)
                }
                if (vFirstInitialCall && response.body()!!.details!!.store_favouritelist != null && response.body()!!.details!!
                        .store_favouritelist.isNotEmpty()
                ) {
                    fragment.storeFavList = response.body()!!.details!!.store_favouritelist.toMutableList()
                    val storeCategoryWithProduct: StoreCategoryWithProduct = StoreCategoryWithProduct()
                    storeCategoryWithProduct.name = "Your Favourites"
                    storeCategoryWithProduct.product = fragment.storeFavList
                    storeCategoryWithProduct.totalproduct = storeCategoryWithProduct.product.size
                    storeCategoryWithProduct.categoryType = 2
                    fragment.categoryWithProductList.add(storeCategoryWithProduct)
                }
                if (vFirstInitialCall && response.body()!!.details!!
                        .store_bestsold != null && response.body()!!.details!!.store_bestsold.isNotEmpty()
                ) {
                    fragment.storeTopSellerList = response.body()!!.details!!.store_bestsold.toMutableList()
                    val storeCategoryWithProduct: StoreCategoryWithProduct = StoreCategoryWithProduct()
                    storeCategoryWithProduct.name = "Top Sellers"
                    storeCategoryWithProduct.product = fragment.storeTopSellerList
                    storeCategoryWithProduct.totalproduct = storeCategoryWithProduct.product.size
                    storeCategoryWithProduct.categoryType = 4
                    fragment.categoryWithProductList.add(storeCategoryWithProduct)
                }
                if (response.body()!!.details!!.store_category_with_product != null && response.body()!!.details!!
                        .store_category_with_product.isNotEmpty()
                ) {
                    // Categories with no products are not shown, but list and tempList below use
                    // the full server count. A page of 5 with one empty category adds 4 rows and
                    // raises list by 5.
                    for (i: Int in 0 until response.body()!!.details!!.store_category_with_product.size) {
                        if (response.body()!!.details!!.store_category_with_product[i].product
                            .isNotEmpty()
                        ) fragment.categoryWithProductList.add(
                            response.body()!!
                                .details!!.store_category_with_product[i]
                        )
                    }
                    // list is a running total of categories received over all pages, for example
                    // 5, then 10.
                    fragment.list = fragment.list + response.body()!!.details!!.store_category_with_product.size
                    // tempList holds only the latest page, and its size decides below whether that
                    // page was full.
                    fragment.tempList = response.body()!!.details!!.store_category_with_product.toMutableList()
                    // A new adapter is built when the RecyclerView has none or the fragment's
                    // adapter is null; otherwise the existing one is updated.
                    if (fragment.requireView()
                            .findViewById<RecyclerView>(R.id.rvStoreCategory).adapter == null || fragment.storeCategoriesAdapter == null
                    ) {
                        // baseActivity and currentStore must be non-null here, or the !! calls
                        // throw.
                        fragment.storeCategoriesAdapter =
                            StoreCategoryAdapter(
                                fragment.baseActivity!!,
                                fragment.wishlistId,
                                fragment.categoryWithProductList,
                                fragment.currentStore?.rootCategoryID.toString(),
                                fragment.currentStore!!.storeID,
                                fragment.type,
                                "FromStore",
                                // Loading more comes from the category click handler; a tapped
                                // category opens its own page.
                                object : StoreCategoryAdapter.OnCategoryItemClick by StoreCategoryClickHandler(fragment) {
                                // Only this method is overridden; every other OnCategoryItemClick
                                // member goes to StoreCategoryClickHandler by Kotlin delegation.
                                override fun onCategoryItemClick(`object`: StoreCategoryWithProduct, position: Int) {
                                // Taps are ignored when the activity is null or finishing, and
                                // navigation happens only when openNewPage returns true.
                                if (fragment.baseActivityInstance != null && !fragment.baseActivityInstance!!
                                        .isFinishing
                                ) {
                                    if (fragment.baseActivityInstance!!.openNewPage()) {
                                        val clickListenerHelper: ClickListenerFragment =
                                            ClickListenerFragment(fragment.baseActivityInstance!!)
                                        // The category page receives the tapped category's name
                                        // and ID, the store, root and main store IDs as strings,
                                        // the sub-store flag, the slug and the category object
                                        // itself.
                                        clickListenerHelper.gotoCategoryPage(
                                            (`object` as StoreCategoryWithProduct).name,
                                            fragment.currentStore!!.storeID.toString(),
                                            fragment.currentStore!!.rootCategoryID.toString(),
                                            `object`.categoryID.toString(),
                                            fragment.currentStore!!.mainStoreID.toString(),
                                            fragment.isSubStore,
                                            fragment.currentStore!!.slug,
                                            clickListenerHelper.INSTANCE,
                                            `object`
                                        )
                                    }
                                }
                                }
                            })
                        // In persistent search the category list stays hidden behind the search
                        // results, though the adapter is still attached below.
                        if (fragment.isPersistentSearch) {
                            fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).visibility = View.GONE
                            fragment.requireView().findViewById<RecyclerView>(R.id.rvSearch).visibility = View.VISIBLE
                        }
                        (fragment.requireView()
                            .findViewById<RecyclerView>(R.id.rvStoreCategory)).adapter = fragment.storeCategoriesAdapter
                    } else {
                        // If a different adapter is attached, the stored category adapter is put
                        // back before the update.
                        if (fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory).adapter !is StoreCategoryAdapter) {
                            (fragment.requireView().findViewById<RecyclerView>(R.id.rvStoreCategory)).adapter = fragment.storeCategoriesAdapter
                        }
                        // The store ID is always updated, even on the first call
                        val refresh: Boolean =
                            vFirstInitialCall or fragment.storeCategoriesAdapter!!.setStoreID_2(fragment.currentStore!!.storeID)
                        (fragment.requireView()
                            .findViewById<RecyclerView>(R.id.rvStoreCategory).adapter as StoreCategoryAdapter).setCategories(
                            fragment.categoryWithProductList, refresh
                        )
                    }
                }

                // The progress indicator is closed here, on the error and empty-body paths, and in
                // onFailure. The 201 branch leaves it open.
                fragment.baseActivityInstance?.closeProgress()
                // More pages are allowed while the last page held 5 categories and fewer
                // categories are loaded than categoryList holds. With 12 categories the first page
                // gives tempList 5, list 5 and count 5, so loadMore is true. A third page of 2
                // sets it false.
                var vLogicalPageCount: Int = 0
                for (i: Int in fragment.categoryWithProductList.indices) {
                    // Only type 0 entries are counted, which leaves out the three fixed sections.
                    if (fragment.categoryWithProductList[i].categoryType == 0) vLogicalPageCount++
                }
                // More pages remain while the last page was full and not every category has been loaded
                fragment.loadMore =
                    (fragment.tempList.size == 5 && fragment.list != fragment.categoryList.size && vLogicalPageCount < fragment.categoryList.size)
            } else if (response.body()!!.status == "201") {
                // On session expiry the session is marked invalid and the cart data and saved
                // address are cleared. Sign-in is then opened with "store" and false, and this
                // activity finishes.
                PrefUtils.setSessionValid(fragment.baseActivityInstance!!, false)
                SharedPrefManager.setCartData(fragment.baseActivityInstance!!, null)
                PrefUtils.setADDRESS(fragment.baseActivityInstance!!, "")
                SignInActivity.Companion.launchActivity(fragment.baseActivityInstance!!, "store", false)
                fragment.baseActivityInstance?.finish()
                // The toast uses the finishing activity as its context, after finish() has been
                // called.
                Functions.showToast(
                    fragment.baseActivityInstance!!,
                    fragment.getString(R.string.session_time_out),
                    MDToast.TYPE_ERROR
                )
            } else {
                // Any other status closes the progress indicator and shows the server's message as
                // an error toast.
                fragment.baseActivityInstance?.closeProgress()
                Functions.showToast(
                    fragment.baseActivityInstance!!,
                    response.body()!!.message, MDToast.TYPE_ERROR
                )
            }
        } else {
            fragment.baseActivityInstance?.closeProgress()
            // The dialog opens only while the activity exists and is not finishing.
            if (fragment.baseActivityInstance != null && !fragment.baseActivityInstance!!.isFinishing
            ) Functions.openAlertDialog(fragment.baseActivityInstance!!)
        }
    }

    /**
     * On a network or conversion failure the progress indicator closes and loadMore is cleared. It
     * stays false until a later "200" response sets it again.
     */
    override fun onFailure(call: Call<BaseResponse<StoreApiResponse>>, t: Throwable) {
        fragment.baseActivityInstance?.closeProgress()
        fragment.loadMore = false
        t.printStackTrace()
        Log.e("StoreApi", "" + Unit)

    }
}
