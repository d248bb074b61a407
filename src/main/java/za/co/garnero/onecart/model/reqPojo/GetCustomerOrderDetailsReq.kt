/*
 * Holds one order ID as a string, whereas CustomerReorderRequest holds it as a Long.
 */
package za.co.garnero.onecart.model.reqPojo

open class GetCustomerOrderDetailsReq {
    var orderID: String = ""
}
