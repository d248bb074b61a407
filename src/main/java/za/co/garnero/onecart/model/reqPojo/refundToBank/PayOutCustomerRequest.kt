/*
 * Request with a single session string field, empty until the caller sets it.
 */
package za.co.garnero.onecart.model.reqPojo.refundToBank

class PayOutCustomerRequest {
    var session: String = ""
}
