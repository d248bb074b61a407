/*
 * Order ID, amount as a Double and payment type, defaulting to empty and zero.
 */
package za.co.garnero.onecart.model.reqPojo

open class PaymentReq {

    var orderID: String = ""

    var order_amount: Double = 0.0

    var paymentType: String = ""
}
