/*
 * Describes one sub-order: its status as both a numeric ID and text, an optional mall, a delivery
 * window, and nested shopping and delivery progress that may be null.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class SubOrderInfo {

    var orderID: String = ""
    var orderStatusID: Short = 0
    var orderStatus: String = ""
    var mallID: Int? = null
    var mallName: String? = null
    var deliveryFrom: String = ""
    var deliveryTo: String = ""
    var shopping: SubOrderShoppingInfo? = null
    var delivery: SubOrderDeliveryInfo? = null
    var seenOrderReview: Short = 0
}
