package za.co.garnero.onecart.model.responseModels.deals

import java.io.Serializable

class DealProductOld: Serializable {
    var productID: Int = 0
    var name: String = ""
    /**
     * Property names differ in style from DealProduct, so the two classes are not
     * interchangeable.
     */
    var imageURL: String = ""
    var description: String = ""
    var vendorID: Int = 0
    var regular_price: Double = 0.0
    var price: Double = 0.0

    var quantity: Int? = null
   var popularity:Int = 0
    var isDeal: Int = 0

}
