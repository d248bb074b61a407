/*
 * Holds order settings whose types come from their defaults (doubles, ints, booleans and strings),
 * plus a nullable mallID.
 */
package za.co.garnero.onecart.model.reqPojo

open class CreateOrderRequestServerless {
    var charityAmount = 0.0
    var charityID = 0
    /**
     * mallID is the only field that starts null, and every boolean flag in this class starts true.
     */
    var mallID: Int? = null
    var timeslot: Long = 0
    var tip = 0
    var hasChat = true
    var allowExpensiveSubs = true
    var isDynamicDeliveries = true
    var deliveryInstruction= ""
    var refundToWallet = true

    var deviceOS = ""
    var deviceID = ""
    var deviceName = ""
    var deviceToken = ""
    var deviceAppVersion = ""
}
