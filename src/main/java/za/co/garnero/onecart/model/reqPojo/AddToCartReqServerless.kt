package za.co.garnero.onecart.model.reqPojo

/**
 * Quantity and storeID default to 0 when left unset. The substitution choice is sent only when
 * it is set (null fields are left out of the body), so a quantity change keeps the line's choice.
 */
open class AddToCartReqServerless {
    var quantity:Int = 0
    var storeID: Int = 0
    var substitutionOption: String? = null
    var substituteProductID: Int? = null
}
