/*
 * Carries a category's fields plus its Product list, and has no subcategory list as StoreCategory
 * does.
 */
package za.co.garnero.onecart.model.responseModels

open class StoreCategoryWithProduct {

    var categoryID: Int = 0
    var name: String = ""
    var parentID: Int = 0
    var slug: String = ""
    var totalproduct: Int = 0
    var product: List<Product> = ArrayList()
    var categoryType: Int = 0
}
