/*
 * Holds an Int mall ID and a Long order ID, both zero by default.
 */
package za.co.garnero.onecart.model.reqPojo

open class CustomerReorderRequest {
    var mallID: Int = 0
    var orderID: Long = 0
}
