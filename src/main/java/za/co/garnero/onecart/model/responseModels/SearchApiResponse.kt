/*
 * Holds search results: matching stores, categories and products, plus one store's details, each
 * defaulting to empty.
 */
package za.co.garnero.onecart.model.responseModels

open class SearchApiResponse {
    var Store_all_store: List<StoreAllStore> = ArrayList()
    var search_category: List<StoreCategory> = ArrayList()
    var search_product: List<SearchProduct> = ArrayList()
    var Store_detail: StoreDetail = StoreDetail()
}
