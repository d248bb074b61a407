/*
 * A Serializable promoted product that carries deal data: a discount amount and a percentage
 * beside the price and regular price, plus popularity and priority.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

class PromotedProducts : Serializable {
    var productID: Int = 0
    var vendorID: Int = 0
    var storeID: Int = 0
    var quantity: Int = 0
    /**
     * Text fields default to a single space rather than an empty string, so isEmpty() is false on
     * a fresh instance.
     */
    var name: String = " "
    var dealID: Int = 0
    var slug: String = " "
    var barcode : String =" "
    var description: String = " "
    var imageURL: String = " "
    var amountDiscount: Double = 0.0
    var percentageDiscount: Double = 0.0
    var price: Double = 0.0
    var regularPrice: Double = 0.0
    var isDeal: Int = 0
    var isAlcohol: Int = 0
    var isTobacco: Int = 0
    var popularity = 0
    var priority = 0
}
