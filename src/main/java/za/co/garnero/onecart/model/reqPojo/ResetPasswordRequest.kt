/*
 * Email, otp and password fields, all inferred as empty strings.
 */
package za.co.garnero.onecart.model.reqPojo

open class ResetPasswordRequest {

    var email=""

    var otp=""

    var password=""


}
