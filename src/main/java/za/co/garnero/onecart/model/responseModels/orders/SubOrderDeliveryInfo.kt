/*
 * Tracks a sub-order's pickup and delivery progress together with the driver's name, rating and
 * comment. Every field is nullable and starts as null, so a stage that has not been set reads as
 * null.
 */
package za.co.garnero.onecart.model.responseModels.orders

open class SubOrderDeliveryInfo {

    var pickupStarted: String? = null
    var pickupCompleted: String? = null
    var deliveryTaskID: String? = null
    var deliveryTrackingURL: String? = null
    var deliveryStarted: String? = null
    var deliveryCompleted: String? = null
    var driverName: String? = null
    var driverRating: Double? = null
    var driverComment: String? = null
}
