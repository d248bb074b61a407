/*
 * Login body with email, password, device details and a nullable guest session that defaults to
 * null.
 */
package za.co.garnero.onecart.model.reqPojo

open class LoginRequest {

    var guestSession: String? = null

    var email: String = ""

    var password: String = ""

    var deviceName: String = ""

    var deviceOS: String = ""

    var deviceToken: String = ""

    var deviceAppVersion: String = ""
}
