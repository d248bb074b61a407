package za.co.garnero.onecart.fragments

import za.co.garnero.onecart.helper.SharedPrefManager
import za.co.garnero.onecart.model.responseModels.StoreCategoryWithProduct
import za.co.garnero.onecart.model.responseModels.StoreServerless
import za.co.garnero.onecart.ui.BaseActivity

/**
 * Opens the page of a category tapped on a store page. Like the "viewCategory" deep link, that page
 * is a store page of the same store whose root category is the tapped one, so it lists the
 * category's own subcategories and products; it is added on top of the page tapped from.
 */
class ClickListenerFragment(private val baseActivity: BaseActivity) {

    /**
     * This helper itself, for callers that hand back the helper opening the page.
     */
    @JvmField
    val INSTANCE: ClickListenerFragment = this

    /**
     * Store and category IDs come as strings, as the store page holds them; one that is not a
     * number leaves the page on the store's root category. A sub-store's category opens in its
     * main store when mainStoreID is known.
     */
    fun gotoCategoryPage(
        name: String,
        storeID: String,
        rootCategoryID: String,
        categoryID: String,
        mainStoreID: String,
        isSubStore: Boolean,
        slug: String,
        opener: ClickListenerFragment,
        category: StoreCategoryWithProduct
    ) {
        val pageStoreID = (if (isSubStore) mainStoreID.toIntOrNull()?.takeIf { it > 0 } else null)
            ?: storeID.toIntOrNull() ?: 0
        val pageCategoryID = category.categoryID.takeIf { it > 0 }
            ?: categoryID.toIntOrNull()
            ?: rootCategoryID.toIntOrNull() ?: 0

        // The store's banner, logo and pricing come from the cached mall home when the store is
        // there; otherwise the page shows the category name until the store API answers.
        val cachedStore = SharedPrefManager.getMallHome(opener.baseActivity)
            ?.flatMap { it.stores }
            ?.firstOrNull { it.storeID == pageStoreID }
        val categoryStore = StoreServerless()
        if (cachedStore != null) {
            categoryStore.name = cachedStore.name
            categoryStore.subtitle = cachedStore.subtitle
            categoryStore.vendorID = cachedStore.vendorID
            categoryStore.locationID = cachedStore.locationID
            categoryStore.latitude = cachedStore.latitude
            categoryStore.longitude = cachedStore.longitude
            categoryStore.mallID = cachedStore.mallID
            categoryStore.imageURL = cachedStore.imageURL
            categoryStore.bannerImg = cachedStore.bannerImg
            categoryStore.instorePricing = cachedStore.instorePricing
        } else {
            categoryStore.name = name
        }
        categoryStore.storeID = pageStoreID
        categoryStore.slug = slug
        categoryStore.rootCategoryID = pageCategoryID

        opener.baseActivity.pushAddFragments(
            StorePageFragment.getInstance(opener.baseActivity, categoryStore),
            true,
            true
        )
    }
}
