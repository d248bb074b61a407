/*
 * Holds a mallID, a cartID, an Int allowEmptyCart that defaults to 0, and a date string.
 */
package za.co.garnero.onecart.model.reqPojo

open class TimeSlotRequest {
    var mallID: Int = 0
    var cartID: String = ""
    var allowEmptyCart: Int = 0
    var date: String = ""
}
