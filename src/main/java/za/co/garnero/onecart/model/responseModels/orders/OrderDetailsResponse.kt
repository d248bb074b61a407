/*
 * Has the same fields as CompletedOrderDetails except that the ID field is spelled orderId rather
 * than orderID, so code that reads fields by name must use each spelling. Amounts default to 0.0,
 * strings to empty, and driver and shopper to null.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class OrderDetailsResponse {

    var orderId: String = ""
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
