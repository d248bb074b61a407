/*
 * Describes one date: weekday and isOpen as Ints, date and time strings, and a slot list that
 * starts empty.
 */
package za.co.garnero.onecart.model.responseModels

open class AvailableDateSlotResponse {

    var dayOfWeek: Int = 0

    var isOpen: Int = 0

    var date: String = ""

    var startTime: String = ""

    var endTime: String = ""

    var slots: List<TimeSlotResponse> = listOf()

    var displayDate: String = ""

}
