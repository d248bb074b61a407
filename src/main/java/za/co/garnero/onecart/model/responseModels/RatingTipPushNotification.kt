/*
 * Immutable holder of three required strings that compares by value.
 */
package za.co.garnero.onecart.model.responseModels

data class RatingTipPushNotification(
    val orderID: String,
    val message: String,
    val needsToTip: String,
)
