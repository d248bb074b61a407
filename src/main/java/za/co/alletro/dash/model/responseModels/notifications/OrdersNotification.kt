package za.co.alletro.dash.model.responseModels.notifications

/**
 * An order push kept until the orders screen acts on it; event names what happened to the order.
 */
open class OrdersNotification {
    var event: String = ""
    var orderID: String = ""
    var deliveryTaskID: String = ""
}
