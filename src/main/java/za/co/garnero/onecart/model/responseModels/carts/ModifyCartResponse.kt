/*
 * Carries the cart totals, per-key delivery and service fee maps, and coupon state after a cart
 * change.
 */
package za.co.garnero.onecart.model.responseModels.carts

class ModifyCartResponse {
    var cartTotal: Double = 0.0
    var cartNetTotal: Double = 0.0
    var deliveryFee: Double = 0.0
    var deliveryFees = mapOf<String,Double>()
    var serviceFee: Double = 0.0
    var serviceFees =  mapOf<String,Double>()
    /**
     * Null unless set, while the other numbers default to zero.
     */
    var deletedRows: Int? = null
    var cartID: Int = 0
    var couponInvalidated: Boolean = false
    var couponCode: String? = ""
    var couponDiscount: Double = 0.0
}
