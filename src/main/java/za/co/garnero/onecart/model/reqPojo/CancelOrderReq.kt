/*
 * Pairs a numeric cancel reason with an order ID held as a string.
 */
package za.co.garnero.onecart.model.reqPojo

open class CancelOrderReq {
    var cancelReason: Int = 0
    var orderID: String = ""
}
