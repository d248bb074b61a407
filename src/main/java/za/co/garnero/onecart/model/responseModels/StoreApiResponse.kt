package za.co.garnero.onecart.model.responseModels

open class StoreApiResponse {
    /**
     * Lists default to empty and the detail to a blank object, so callers need no null checks.
     */
    var Store_all_store: List<StoreAllStore> = ArrayList()
    var Store_bestsold: List<StoreBestSold> = ArrayList()
    var Store_category: List<StoreCategory> = ArrayList()
    var Store_favouritelist: List<HomeTopSellers> = ArrayList()
    var Store_category_with_product: List<StoreCategoryWithProduct> = ArrayList()
    var Store_detail: StoreDetail = StoreDetail()
    var Store_deals: List<HomeTodaySpecial> = ArrayList()
}
