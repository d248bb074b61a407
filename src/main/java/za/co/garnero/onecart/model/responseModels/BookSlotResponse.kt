/*
 * Holds a list of Int booking IDs, empty until it is filled.
 */
package za.co.garnero.onecart.model.responseModels

open class BookSlotResponse {

    var bookingID: List<Int> = ArrayList()

}
