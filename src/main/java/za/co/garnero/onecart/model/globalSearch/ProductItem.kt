/*
 * Mutable product entry listed under Vendor; quantity is nullable, and other fields default to
 * zero or empty.
 */
package za.co.garnero.onecart.model.globalSearch

open class ProductItem {
    var ID: Int = 0
    var price: Double = 0.0
    var quantity: Int? = null
    var regular_price: Double = 0.0
    var vendorID: Int = 0
    var name: String = ""
    var imageURL: String = ""
    var description: String = ""
    var queryID: String = ""
}
