/*
 * Serializable product record with deal pricing; the alcohol, tobacco and deal flags are Ints
 * rather than Booleans, so callers must compare them as numbers.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class DealsProducts:Serializable {
    var amountDiscount = 0.0
    var dealID = 0
    var isAlcohol = 0
    var isDeal = 0
    var isTobacco = 0
    var percentageDiscount = 0.0
    var popularity = 0
    var price = 0.0
    var productID = 0
    var quantity = 0
    var regularPrice = 0.0
    var storeID = 0
    var vendorID = 0
    var barcode: String = ""
    var description: String = ""
    var imageURL: String = ""
    var name: String = ""
    var slug: String = ""
}
