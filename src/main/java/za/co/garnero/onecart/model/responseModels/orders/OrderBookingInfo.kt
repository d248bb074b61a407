/*
 * Holds a booking's ID, its cart ID, and its timeslot start and end as strings.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class OrderBookingInfo {

    var bookingID: Long = 0
    var cartID: Long = 0
    var timeslotStart: String = ""
    var timeslotEnd: String = ""
}
