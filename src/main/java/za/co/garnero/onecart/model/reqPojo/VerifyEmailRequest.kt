/*
 * Holds an email and a deviceOS as strings that both default to empty.
 */
package za.co.garnero.onecart.model.reqPojo

open class VerifyEmailRequest {
    var email: String = ""
    var deviceOS: String = ""
}
