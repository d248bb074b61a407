/*
 * Pairs a checkout ID with an order ID as strings, both empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class NotifyReq {

    var checkoutID: String = ""

    var orderID: String = ""

}
