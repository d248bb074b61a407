/*
 * Data class carrying a coupon's notification type, title and message as mutable strings.
 */
package za.co.garnero.onecart.model.responseModels

data class Coupon(var notificationType : String, var couponTitle :String, var couponMessage : String)
