/*
 * Holds just a status and a message string, both empty by default.
 */
package za.co.garnero.onecart.model.responseModels.refundToBank

open class PayOutCustomerResponse {
    var message : String = ""
    var status  : String = ""
}
