/*
 * Holds a login result: a flag that starts false plus current and old tokens.
 */
package za.co.garnero.onecart.model.responseModels

open class LoginResponse {
    var isReal: Boolean = false
    var accessToken: String = ""
    var oldAccessToken: String = ""


}
