/*
 * Serializable deal item holding regular and current price, vendor link, popularity and a nullable
 * quantity.
 */
package za.co.garnero.onecart.model.responseModels.deals

import java.io.Serializable

class DealProduct: Serializable {
    var productID: Int = 0
    var name: String = ""
    var imageURL: String = ""
    var description: String = ""
    var vendorID: Int = 0
    var regularPrice: Double = 0.0
    var price: Double  = 0.0

    var quantity: Int? = null
   var popularity:Int = 0
    /**
     * isDeal, isAlcohol and isTobacco are Int flags defaulting to zero, not Booleans.
     */
    var isDeal: Int = 0
    var isAlcohol:Int = 0
    var isTobacco:Int = 0

}
