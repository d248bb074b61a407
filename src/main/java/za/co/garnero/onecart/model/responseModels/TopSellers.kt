/*
 * Holds one product listing with its prices, discount figures and date strings as mutable,
 * defaulted properties, and is Serializable.
 */
package za.co.garnero.onecart.model.responseModels

import java.io.Serializable

open class TopSellers : Serializable{

    var vendorID: Int=0
    var storeID: Int=0
    var productID: Int=0
    var name: String=""
    var description: String=""
    var imageURL: String=""
    var barcode: String=""
    var quantity: Int=0
    var actualPrice : Double = 0.0
    var regularPrice : Double = 0.0
    var amountDiscount : Double = 0.0
    var percentageDiscount : Double = 0.0
    var isDeal : Int = 0
    var discountStartDate: String=""
    var discountEndDate: String=""
    /**
     * It is the only nullable field here, so "no deal" is null rather than the zero used
     * elsewhere.
     */
    var dealID: Int? = null
    var categoryIDs: String=""
    var price: Double=0.0
}
