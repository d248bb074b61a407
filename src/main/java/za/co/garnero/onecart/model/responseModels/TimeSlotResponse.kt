/*
 * Holds a delivery window's text bounds, an availability number and a timestamp.
 */
package za.co.garnero.onecart.model.responseModels

open class TimeSlotResponse {
    var delivery_from: String = ""
    var delivery_to: String = ""
    var time_available: Double = 0.0
    /**
     * These three lists start empty, and nothing here ties their lengths together.
     */
    var mall: List<Int> = ArrayList()
    var mall_time: List<Double> = ArrayList()
    var stream_number: List<Int> = ArrayList()
    var timestamp: Long = 0
}
