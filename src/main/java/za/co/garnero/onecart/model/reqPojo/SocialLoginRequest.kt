/*
 * Holds an idToken, device details and a name, all defaulting to empty strings; only guestSession
 * stays null until set.
 */
package za.co.garnero.onecart.model.reqPojo

open class SocialLoginRequest {

    var idToken: String = ""
    var deviceName: String = ""
    var deviceOS: String = ""
    var deviceToken: String = ""
    var deviceAppVersion: String = ""
    var name: String = ""

    var guestSession: String? = null


}
