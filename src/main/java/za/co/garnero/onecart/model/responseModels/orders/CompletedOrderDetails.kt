/*
 * Carries the full breakdown of a completed order: its status, per-vendor details, money amounts
 * as Doubles, and delivery data. Every field has a non-null default of an empty string, 0.0 or an
 * empty OrderDetails, except driver and shopper, which start as null.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class CompletedOrderDetails {

    var orderID: String = ""
    var status: String = ""
    var orderDetails: OrderDetails = OrderDetails()
    var subTotal: Double = 0.0
    var deliveryFee: Double = 0.0
    var discount_amount: Double = 0.0
    var tip: Double = 0.0
    var driver: String? = null
    var shopper: String? = null
    var total: Double = 0.0
    var date: String = ""
    var deliveryDate: String = ""
    var deliveryLocation: String = ""
    var credit: Double = 0.0
    var coupon: Double = 0.0
    var food_forward: Double = 0.0
    var quantity: Int = 0
    var serviceFee: Double = 0.0
}
