/*
 * Gathers the values for creating an order as mutable defaults: booking, driver and shopper IDs,
 * device and client details, a referral code, a tip and a food-forward amount.
 */
package za.co.garnero.onecart.model.reqPojo

open class CreateOrderReq {
    var bookingID: String = ""
    var device_id: String = ""
    var device_name: String = ""
    var device_token: String = ""
    var driverID: String = ""
    var ipaddress: String = ""
    var shopperID: String = ""
    var user_agent: String = ""
    var referCode: String = ""
    var foodForward: Double = 0.0
    var tip: Int = 0
    var delivery_instruction: String = ""
    /**
     * Starts at 1, which makes it the only field here that does not default to zero or empty.
     */
    var refund_to_wallet: Int = 1
    var device_app_version: String = ""
    var deviceOS: String = ""

}
