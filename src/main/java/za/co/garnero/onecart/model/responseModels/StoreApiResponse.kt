/*
 * Gathers all the data for a store page: every store, best sellers, categories, favourites,
 * products grouped by category, deals and one store's details.
 */
package za.co.garnero.onecart.model.responseModels

open class StoreApiResponse {
    var store_all_store: List<StoreAllStore> = ArrayList()
    var store_bestsold: List<StoreBestSold> = ArrayList()
    var store_category: List<StoreCategory> = ArrayList()
    /**
     * Favourites reuse HomeTopSellers, and deals reuse HomeTodaySpecial.
     */
    var store_favouritelist: List<HomeTopSellers> = ArrayList()
    var store_category_with_product: List<StoreCategoryWithProduct> = ArrayList()
    var store_detail: StoreDetail = StoreDetail()
    var store_deals: List<HomeTodaySpecial> = ArrayList()
}
