/*
 * Pairs a wish-list category's ID and name with a product list that callers can change in place.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class GetWishListCategoryResponse : Serializable {
    var ID: Int = 0
    var categoryName: String = ""
    var products: MutableList<ProductX> = mutableListOf()


}
