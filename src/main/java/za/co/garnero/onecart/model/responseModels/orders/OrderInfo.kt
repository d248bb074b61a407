/*
 * Holds an order's pricing, payment, shipping and cancellation data. Most amounts are non-null
 * Doubles that default to 0.0, while shipping, the codes, the instructions and the cancel reason
 * may be null.
 */
package za.co.garnero.onecart.model.responseModels.orders

import za.co.garnero.onecart.model.responseModels.ShippingAddressData

open class OrderInfo {

    var couponCode: String? = null
    var referCode: String? = null
    var deliveryFee: Double = 0.0
    var total: Double = 0.0
    var subTotal: Double = 0.0
    var discountAmount: Double = 0.0
    var foodForward: Double = 0.0
    var tip: Double = 0.0
    var paidTotal: Double = 0.0
    var shipping: ShippingAddressData? = null
    /**
     * Unlike the other amounts, serviceFee is nullable, so callers must handle null separately
     * from zero.
     */
    var serviceFee: Double? = null
    var isPaid: Short = 0
    var deliveryInstructions: String? = null
    var cancelReason: String? = null
    var initialPredictedDistance: Double = 0.0
    var dateCreated: String = ""
    /**
     * These two lists are filled independently, and nothing here keeps their lengths or their
     * order matched.
     */
    var paymentGateways: List<String> = listOf()
    var paymentGatewayIDs: List<Int> = listOf()
    var refundedTotal: Double = 0.0
}
