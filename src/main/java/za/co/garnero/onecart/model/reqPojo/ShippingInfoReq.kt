/*
 * Shipping details for a booking: address lines, area, coordinates as strings, contact names and
 * phones, and instructions.
 */
package za.co.garnero.onecart.model.reqPojo

open class ShippingInfoReq {

    /**
     * Booking ID is a Long defaulting to zero; every other field defaults to empty.
     */
    var bookingID: Long = 0

    var line1: String = ""

    var line2: String = ""

    var city: String = ""

    var state: String = ""

    var country: String = ""

    var addressType: String = ""

    var latitude: String = ""

    var longitude: String = ""

    var instructions: String = ""

    var fname: String = ""

    var lname: String = ""

    var phone: String = ""

    var altphone: String = ""

    var suburb: String = ""

    var postcode: String = ""

}
