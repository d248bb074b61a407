/*
 * Describes a product with its prices, ids, links and text, and can be serialized through
 * java.io.Serializable, for example to pass between components.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class Product : Serializable {
    var ID: Int = 0
    var price: Double = 0.0
    var productID: Int = 0
    /**
     * Unlike the other numbers, quantity starts as null, so readers must handle its absence.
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
    /**
     * This flag is text, not a Boolean, so callers compare it against the string "false".
     */
    var instorePricing: String = "false"
}
