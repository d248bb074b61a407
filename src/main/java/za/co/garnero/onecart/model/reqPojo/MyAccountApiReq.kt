/*
 * Device and app version details sent with an account request, all empty by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class MyAccountApiReq  {

    var appVersion: String = ""

    var deviceName: String = ""

    var deviceOS: String = ""

    var deviceToken: String = ""

}
