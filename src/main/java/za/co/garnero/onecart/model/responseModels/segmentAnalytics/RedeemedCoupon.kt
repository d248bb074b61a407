/*
 * Open model pairing a coupon string with its discount, defaulting to empty and zero.
 */
package za.co.garnero.onecart.model.responseModels.segmentAnalytics

open class RedeemedCoupon{
    var discount: Double = 0.0
    var coupon: String = ""
}
