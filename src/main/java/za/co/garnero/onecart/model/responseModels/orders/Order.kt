/*
 * Links one order to its booking and its sub-orders; order and booking may be null, and suborders
 * defaults to an empty list.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class Order{

    var orderID: Long = 0
    var bookingID: Long = 0
    var order: OrderInfo? = null
    var booking: OrderBookingInfo? = null
    var suborders: List<SubOrderInfo> = listOf()
}
