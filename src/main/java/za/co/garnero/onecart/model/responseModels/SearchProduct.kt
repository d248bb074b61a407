/*
 * Carries one product found by a search, keeping the selling price and the regular price as
 * separate doubles.
 */
package za.co.garnero.onecart.model.responseModels

open class SearchProduct {
    var ID: Int = 0
    var last: Boolean = false
    var price: Double = 0.0
    var productID: Int = 0
    /**
     * Only quantity is nullable, so an unset quantity stays distinct from zero.
     */
    var quantity: Int? = null
    var regular_price: Double = 0.0
    var vendorID: Int = 0
    var imageURL: String = ""
    var description: String = ""
    var name: String = ""
    var productURL: String = ""
    var queryID: String = ""
}
