/*
 * Holds a single email string, which is empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class ForgotPasswordRequest {
    var email: String = ""
}
