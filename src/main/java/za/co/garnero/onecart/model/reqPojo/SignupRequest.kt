/*
 * Holds sign-up account and device fields as mutable strings that default to empty; only
 * guestSession is nullable and starts as null.
 */
package za.co.garnero.onecart.model.reqPojo

open class SignupRequest {
    var email: String = ""
    var password: String = ""
    var fname: String = ""
    var sname: String = ""
    var phone: String = ""

    var deviceName: String = ""
    var deviceOS: String = ""
    var deviceToken: String = ""
    var deviceAppVersion: String = ""
    var referrerCode: String = ""
    var otp: String = ""

    var guestSession: String? = null


}
