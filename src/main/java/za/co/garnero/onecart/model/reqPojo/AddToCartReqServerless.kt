package za.co.garnero.onecart.model.reqPojo

/**
 * Quantity and storeID default to 0 when left unset.
 */
open class AddToCartReqServerless {
    var quantity:Int = 0
    var storeID: Int = 0
}
