/*
 * Holds slot booking fields; isDynamicDeliveries starts as one space, not as an empty string.
 */
package za.co.garnero.onecart.model.reqPojo

open class BookSlotReq {
    var allowExpensiveSubs: Int = 0
    var cartID: Int = 0
    var mallID: Int = 0
    var timeslot: Long = 0
    var isDynamicDeliveries: String =" "
}
