/*
 * Holds the same fields and defaults as Product in a separate class, and can also be serialized
 * through java.io.Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class ProductPromoted : Serializable {
    var ID: Int = 0
    var price: Double = 0.0
    var productID: Int = 0
    /**
     * Quantity starts as null, so code reading it must allow for that.
     */
    var quantity: Int? = null
    var regular_price: Double = 0.0
    var storeID: Int = 0
    var ts: Double = 0.0
    var vendorID: Int = 0
    var name: String = ""
    var productURL: String = ""
    var imageURL: String = ""
    var description: String = ""
    var instorePricing: String = "false"
}
