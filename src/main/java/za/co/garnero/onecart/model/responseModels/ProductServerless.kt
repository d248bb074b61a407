/*
 * Describes a product with deal flags, discounts, prices, ids and display text, and can be
 * serialized through java.io.Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class ProductServerless : Serializable {
    /**
     * Here the discounts are Doubles and quantity and dealID are non-null with a default of 0.
     */
    var amountDiscount: Double = 0.0
    var dealID: Int = 0
    var isDeal: Int = 0
    var percentageDiscount: Double = 0.0
    var price: Double = 0.0
    var productID: Int = 0
    var quantity: Int = 0
    var regularPrice: Double = 0.0
    var storeID: Int = 0
    var vendorID: Int = 0
    var name: String = ""
    var barcode: String = ""
    var description: String = ""
    var imageURL: String = ""
}
